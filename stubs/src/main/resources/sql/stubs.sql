-- Stand-ins of the platform services (users, follow graph, blacklist, strong ties, page roles, remind counts,
-- group chats and their push settings, apps and sign-in tokens, short URLs). Rows are the input the stand-ins
-- answer from. Safe to load twice.
CREATE DATABASE IF NOT EXISTS platform DEFAULT CHARACTER SET utf8mb4;
USE platform;

-- users; state 1 marks an invalid (closed) account; verified_type -1 = not verified
CREATE TABLE IF NOT EXISTS users (
  uid               BIGINT       NOT NULL PRIMARY KEY,
  screen_name       VARCHAR(64)  NOT NULL,
  description       VARCHAR(255) NOT NULL DEFAULT '',
  gender            CHAR(1)      NOT NULL DEFAULT 'n',
  location          VARCHAR(64)  NOT NULL DEFAULT '',
  profile_image_url VARCHAR(255) NOT NULL DEFAULT '',
  verified_type     INT          NOT NULL DEFAULT -1,
  level             INT          NOT NULL DEFAULT 1,
  user_type         INT          NOT NULL DEFAULT 0,
  ulevel            INT          NOT NULL DEFAULT 0,
  privacy           INT          NOT NULL DEFAULT 0,
  state             TINYINT      NOT NULL DEFAULT 0,
  statuses_count    INT          NOT NULL DEFAULT 0,
  favourites_count  INT          NOT NULL DEFAULT 0,
  created_at        DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
  UNIQUE KEY uk_screen_name (screen_name)
);

-- named integer attributes of a user (e.g. "value")
CREATE TABLE IF NOT EXISTS user_attrs (
  uid   BIGINT      NOT NULL,
  name  VARCHAR(64) NOT NULL,
  value INT         NOT NULL,
  PRIMARY KEY (uid, name)
);

-- uid follows touid since ctime (epoch ms); remark is the name uid gave touid
CREATE TABLE IF NOT EXISTS follows (
  uid    BIGINT      NOT NULL,
  touid  BIGINT      NOT NULL,
  remark VARCHAR(64) NOT NULL DEFAULT '',
  ctime  BIGINT      NOT NULL,
  PRIMARY KEY (uid, touid),
  KEY idx_touid_ctime (touid, ctime, uid)
);

-- uid has put touid on the blacklist
CREATE TABLE IF NOT EXISTS blacklist (
  uid   BIGINT NOT NULL,
  touid BIGINT NOT NULL,
  ctime BIGINT NOT NULL,
  PRIMARY KEY (uid, touid)
);

-- strong ties of uid, by type name (e.g. "close")
CREATE TABLE IF NOT EXISTS strong_ties (
  uid      BIGINT      NOT NULL,
  touid    BIGINT      NOT NULL,
  tie_type VARCHAR(16) NOT NULL,
  PRIMARY KEY (uid, tie_type, touid)
);

-- page roles: role is 'owner' or 'manager'
CREATE TABLE IF NOT EXISTS page_roles (
  page_id BIGINT     NOT NULL,
  uid     BIGINT     NOT NULL,
  role    VARCHAR(8) NOT NULL,
  PRIMARY KEY (page_id, uid, role)
);

-- remind service: unread count per user and key (e.g. "msgbox"), message box privacy value
CREATE TABLE IF NOT EXISTS remind_unread (
  uid   BIGINT      NOT NULL,
  name  VARCHAR(32) NOT NULL,
  count BIGINT      NOT NULL DEFAULT 0,
  PRIMARY KEY (uid, name)
);
CREATE TABLE IF NOT EXISTS remind_privacy (
  uid   BIGINT NOT NULL PRIMARY KEY,
  value BIGINT NOT NULL
);

-- group chats, their members and messages (times in epoch ms); type 321 = ordinary message
CREATE TABLE IF NOT EXISTS group_chats (
  gid        BIGINT      NOT NULL PRIMARY KEY,
  name       VARCHAR(64) NOT NULL,
  owner      BIGINT      NOT NULL,
  max_member INT         NOT NULL DEFAULT 100,
  ts         BIGINT      NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS group_chat_members (
  gid         BIGINT  NOT NULL,
  uid         BIGINT  NOT NULL,
  join_time   BIGINT  NOT NULL,
  unread      INT     NOT NULL DEFAULT 0,
  add_session TINYINT NOT NULL DEFAULT 1,
  PRIMARY KEY (gid, uid),
  KEY idx_uid (uid)
);
CREATE TABLE IF NOT EXISTS group_chat_messages (
  id        BIGINT       NOT NULL PRIMARY KEY,
  gid       BIGINT       NOT NULL,
  uid       BIGINT       NOT NULL,
  type      INT          NOT NULL DEFAULT 321,
  subtype   INT          NOT NULL DEFAULT 0,
  content   TEXT,
  fids      VARCHAR(255) NOT NULL DEFAULT '',
  ip        VARCHAR(40)  NOT NULL DEFAULT '',
  appid     INT          NOT NULL DEFAULT 0,
  latitude  VARCHAR(20),
  longitude VARCHAR(20),
  time      BIGINT       NOT NULL,
  KEY idx_gid_id (gid, id)
);
-- push switch state of a group for a user and client type ('PC' or 'MOBILE')
CREATE TABLE IF NOT EXISTS dg_push_settings (
  uid         BIGINT     NOT NULL,
  gid         BIGINT     NOT NULL,
  client_type VARCHAR(8) NOT NULL,
  state       INT        NOT NULL,
  PRIMARY KEY (uid, gid, client_type)
);

-- apps (post sources) and sign-in tokens
CREATE TABLE IF NOT EXISTS apps (
  app_id  INT          NOT NULL PRIMARY KEY,
  app_key VARCHAR(32)  NOT NULL,
  name    VARCHAR(64)  NOT NULL,
  url     VARCHAR(255) NOT NULL DEFAULT ''
);
CREATE TABLE IF NOT EXISTS access_tokens (
  token  VARCHAR(64) NOT NULL PRIMARY KEY,
  uid    BIGINT      NOT NULL,
  app_id INT         NOT NULL
);

-- calls allowed per user and IP within one hour, by limit kind
CREATE TABLE IF NOT EXISTS rate_limits (
  kind     VARCHAR(16) NOT NULL PRIMARY KEY,
  per_hour INT         NOT NULL
);

-- short URL service: the code of a short URL is the Base62 of its id
CREATE TABLE IF NOT EXISTS short_urls (
  id       BIGINT        NOT NULL AUTO_INCREMENT PRIMARY KEY,
  url_long VARCHAR(2048) NOT NULL,
  url_hash CHAR(40)      NOT NULL,
  UNIQUE KEY uk_hash (url_hash)
);

-- sample rows so the README's example works
INSERT IGNORE INTO apps (app_id, app_key, name, url) VALUES
  (1, '1000000001', 'web', ''),
  (5553, '1000005553', 'keyword reply', '');
INSERT IGNORE INTO users (uid, screen_name, description, level) VALUES
  (1001, 'alice', 'sample user', 2),
  (1002, 'bob', 'sample user', 2),
  (1003, 'carol', 'sample user', 2),
  (1004, 'msg_plugin', 'sample message plugin account (dm.plugin.uids)', 2);
INSERT IGNORE INTO access_tokens (token, uid, app_id) VALUES
  ('token-1001', 1001, 1),
  ('token-1002', 1002, 1),
  ('token-1003', 1003, 1);
INSERT IGNORE INTO follows (uid, touid, remark, ctime) VALUES
  (1001, 1002, '', 1700000000000),
  (1002, 1001, '', 1700000000000),
  (1003, 1001, '', 1700000000000);
INSERT IGNORE INTO rate_limits (kind, per_hour) VALUES ('USER_IP', 10000);
