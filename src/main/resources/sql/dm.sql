-- Schema of the DM data layer (MariaDB). Re-runnable. Loaded by scripts/services.sh.
-- Shards follow the hash strategies in dm-storage.xml with the counts in dm.properties:
--   TableHashShareStrategy (dm, pub box, keyword box, msg center): db = prefix + (hash % dbCount + 1), table = hash / dbCount + 1
--     dm.db.count=2, dm.split.count=4  ->  databases <prefix>1, <prefix>2, each with tables _1, _2
--   ContactHashShareStrategy: db = prefix + hash % dbCount, table = hash / dbCount (both from 0)
--     user_contact_base: 1 database (literal name), contact.base.split.count=2 -> tables _0, _1
--     user_contact_list: contact.list.db.count=2, contact.list.split.count=4 -> user_contact_list_0/_1, tables _0, _1
-- Changing a count in dm.properties needs the matching tables here. Each further shard copies the first one's table (CREATE TABLE ... LIKE).

CREATE DATABASE IF NOT EXISTS dm_idx1 DEFAULT CHARACTER SET utf8mb4;
-- one row per message per owner; type 0 = received, 1 = sent
CREATE TABLE IF NOT EXISTS dm_idx1.relation_1 (
  owneruid BIGINT NOT NULL,
  otheruid BIGINT NOT NULL,
  type     TINYINT NOT NULL,
  ctime    DATETIME NOT NULL,
  msgid    BIGINT NOT NULL,
  PRIMARY KEY (owneruid, msgid, type),
  KEY idx_owner_type_msg (owneruid, type, msgid),
  KEY idx_owner_other_msg (owneruid, otheruid, msgid)
);
-- one row per (owner, other) pair, pointing at the latest message (on duplicate key update)
CREATE TABLE IF NOT EXISTS dm_idx1.msg_contact_1 (
  owneruid BIGINT NOT NULL,
  otheruid BIGINT NOT NULL,
  type     TINYINT NOT NULL,
  ctime    DATETIME NOT NULL,
  msgid    BIGINT NOT NULL,
  PRIMARY KEY (owneruid, otheruid),
  KEY idx_owner_msg (owneruid, msgid)
);
-- DM friend operations; time in epoch ms (on duplicate key update)
CREATE TABLE IF NOT EXISTS dm_idx1.dm_friendsOpera_1 (
  owneruid   BIGINT NOT NULL,
  otheruid   BIGINT NOT NULL,
  friendType TINYINT NOT NULL,
  operaType  TINYINT NOT NULL,
  time       BIGINT NOT NULL,
  PRIMARY KEY (owneruid, otheruid, friendType),
  KEY idx_owner_time (owneruid, time)
);
-- message content, routed by msgid (insert ignore)
CREATE TABLE IF NOT EXISTS dm_idx1.message_1 (
  msgid       BIGINT NOT NULL PRIMARY KEY,
  senderid    BIGINT NOT NULL,
  recipientid BIGINT NOT NULL,
  msg_content TEXT,
  ctime       DATETIME NOT NULL,
  appid       BIGINT NOT NULL DEFAULT 0,
  ip          BIGINT NOT NULL DEFAULT 0,
  props       TEXT
);
CREATE TABLE IF NOT EXISTS dm_idx1.relation_2 LIKE dm_idx1.relation_1;
CREATE TABLE IF NOT EXISTS dm_idx1.msg_contact_2 LIKE dm_idx1.msg_contact_1;
CREATE TABLE IF NOT EXISTS dm_idx1.dm_friendsOpera_2 LIKE dm_idx1.dm_friendsOpera_1;
CREATE TABLE IF NOT EXISTS dm_idx1.message_2 LIKE dm_idx1.message_1;

CREATE DATABASE IF NOT EXISTS dm_idx2 DEFAULT CHARACTER SET utf8mb4;
CREATE TABLE IF NOT EXISTS dm_idx2.relation_1 LIKE dm_idx1.relation_1;
CREATE TABLE IF NOT EXISTS dm_idx2.msg_contact_1 LIKE dm_idx1.msg_contact_1;
CREATE TABLE IF NOT EXISTS dm_idx2.dm_friendsOpera_1 LIKE dm_idx1.dm_friendsOpera_1;
CREATE TABLE IF NOT EXISTS dm_idx2.message_1 LIKE dm_idx1.message_1;
CREATE TABLE IF NOT EXISTS dm_idx2.relation_2 LIKE dm_idx1.relation_1;
CREATE TABLE IF NOT EXISTS dm_idx2.msg_contact_2 LIKE dm_idx1.msg_contact_1;
CREATE TABLE IF NOT EXISTS dm_idx2.dm_friendsOpera_2 LIKE dm_idx1.dm_friendsOpera_1;
CREATE TABLE IF NOT EXISTS dm_idx2.message_2 LIKE dm_idx1.message_1;

CREATE DATABASE IF NOT EXISTS dm_pub1 DEFAULT CHARACTER SET utf8mb4;
CREATE TABLE IF NOT EXISTS dm_pub1.relation_1 LIKE dm_idx1.relation_1;
CREATE TABLE IF NOT EXISTS dm_pub1.msg_contact_1 LIKE dm_idx1.msg_contact_1;
CREATE TABLE IF NOT EXISTS dm_pub1.dm_friendsOpera_1 LIKE dm_idx1.dm_friendsOpera_1;
CREATE TABLE IF NOT EXISTS dm_pub1.message_1 LIKE dm_idx1.message_1;
CREATE TABLE IF NOT EXISTS dm_pub1.relation_2 LIKE dm_idx1.relation_1;
CREATE TABLE IF NOT EXISTS dm_pub1.msg_contact_2 LIKE dm_idx1.msg_contact_1;
CREATE TABLE IF NOT EXISTS dm_pub1.dm_friendsOpera_2 LIKE dm_idx1.dm_friendsOpera_1;
CREATE TABLE IF NOT EXISTS dm_pub1.message_2 LIKE dm_idx1.message_1;

CREATE DATABASE IF NOT EXISTS dm_pub2 DEFAULT CHARACTER SET utf8mb4;
CREATE TABLE IF NOT EXISTS dm_pub2.relation_1 LIKE dm_idx1.relation_1;
CREATE TABLE IF NOT EXISTS dm_pub2.msg_contact_1 LIKE dm_idx1.msg_contact_1;
CREATE TABLE IF NOT EXISTS dm_pub2.dm_friendsOpera_1 LIKE dm_idx1.dm_friendsOpera_1;
CREATE TABLE IF NOT EXISTS dm_pub2.message_1 LIKE dm_idx1.message_1;
CREATE TABLE IF NOT EXISTS dm_pub2.relation_2 LIKE dm_idx1.relation_1;
CREATE TABLE IF NOT EXISTS dm_pub2.msg_contact_2 LIKE dm_idx1.msg_contact_1;
CREATE TABLE IF NOT EXISTS dm_pub2.dm_friendsOpera_2 LIKE dm_idx1.dm_friendsOpera_1;
CREATE TABLE IF NOT EXISTS dm_pub2.message_2 LIKE dm_idx1.message_1;

CREATE DATABASE IF NOT EXISTS dm_keyword1 DEFAULT CHARACTER SET utf8mb4;
CREATE TABLE IF NOT EXISTS dm_keyword1.relation_1 LIKE dm_idx1.relation_1;
CREATE TABLE IF NOT EXISTS dm_keyword1.msg_contact_1 LIKE dm_idx1.msg_contact_1;
CREATE TABLE IF NOT EXISTS dm_keyword1.dm_friendsOpera_1 LIKE dm_idx1.dm_friendsOpera_1;
CREATE TABLE IF NOT EXISTS dm_keyword1.message_1 LIKE dm_idx1.message_1;
CREATE TABLE IF NOT EXISTS dm_keyword1.relation_2 LIKE dm_idx1.relation_1;
CREATE TABLE IF NOT EXISTS dm_keyword1.msg_contact_2 LIKE dm_idx1.msg_contact_1;
CREATE TABLE IF NOT EXISTS dm_keyword1.dm_friendsOpera_2 LIKE dm_idx1.dm_friendsOpera_1;
CREATE TABLE IF NOT EXISTS dm_keyword1.message_2 LIKE dm_idx1.message_1;

CREATE DATABASE IF NOT EXISTS dm_keyword2 DEFAULT CHARACTER SET utf8mb4;
CREATE TABLE IF NOT EXISTS dm_keyword2.relation_1 LIKE dm_idx1.relation_1;
CREATE TABLE IF NOT EXISTS dm_keyword2.msg_contact_1 LIKE dm_idx1.msg_contact_1;
CREATE TABLE IF NOT EXISTS dm_keyword2.dm_friendsOpera_1 LIKE dm_idx1.dm_friendsOpera_1;
CREATE TABLE IF NOT EXISTS dm_keyword2.message_1 LIKE dm_idx1.message_1;
CREATE TABLE IF NOT EXISTS dm_keyword2.relation_2 LIKE dm_idx1.relation_1;
CREATE TABLE IF NOT EXISTS dm_keyword2.msg_contact_2 LIKE dm_idx1.msg_contact_1;
CREATE TABLE IF NOT EXISTS dm_keyword2.dm_friendsOpera_2 LIKE dm_idx1.dm_friendsOpera_1;
CREATE TABLE IF NOT EXISTS dm_keyword2.message_2 LIKE dm_idx1.message_1;

CREATE DATABASE IF NOT EXISTS msg_center1 DEFAULT CHARACTER SET utf8mb4;
CREATE TABLE IF NOT EXISTS msg_center1.msg_list_1 (
  id         BIGINT NOT NULL PRIMARY KEY,
  uid        BIGINT NOT NULL,
  fromuid    BIGINT NOT NULL,
  type       INT NOT NULL,
  created_at DATETIME(3) NOT NULL,
  remark     TEXT,
  KEY idx_uid_type_created (uid, type, created_at),
  KEY idx_uid_from_type (uid, fromuid, type)
);
-- plugin props per (uid, plugin type) (on duplicate key update)
CREATE TABLE IF NOT EXISTS msg_center1.msg_plugin_1 (
  uid   BIGINT NOT NULL,
  type  TINYINT NOT NULL,
  props TEXT,
  PRIMARY KEY (uid, type)
);
CREATE TABLE IF NOT EXISTS msg_center1.msg_list_2 (
  id         BIGINT NOT NULL PRIMARY KEY,
  uid        BIGINT NOT NULL,
  fromuid    BIGINT NOT NULL,
  type       INT NOT NULL,
  created_at DATETIME(3) NOT NULL,
  remark     TEXT,
  KEY idx_uid_type_created (uid, type, created_at),
  KEY idx_uid_from_type (uid, fromuid, type)
);
CREATE TABLE IF NOT EXISTS msg_center1.msg_plugin_2 LIKE msg_center1.msg_plugin_1;

CREATE DATABASE IF NOT EXISTS msg_center2 DEFAULT CHARACTER SET utf8mb4;
CREATE TABLE IF NOT EXISTS msg_center2.msg_list_1 (
  id         BIGINT NOT NULL PRIMARY KEY,
  uid        BIGINT NOT NULL,
  fromuid    BIGINT NOT NULL,
  type       INT NOT NULL,
  created_at DATETIME(3) NOT NULL,
  remark     TEXT,
  KEY idx_uid_type_created (uid, type, created_at),
  KEY idx_uid_from_type (uid, fromuid, type)
);
CREATE TABLE IF NOT EXISTS msg_center2.msg_plugin_1 LIKE msg_center1.msg_plugin_1;
CREATE TABLE IF NOT EXISTS msg_center2.msg_list_2 (
  id         BIGINT NOT NULL PRIMARY KEY,
  uid        BIGINT NOT NULL,
  fromuid    BIGINT NOT NULL,
  type       INT NOT NULL,
  created_at DATETIME(3) NOT NULL,
  remark     TEXT,
  KEY idx_uid_type_created (uid, type, created_at),
  KEY idx_uid_from_type (uid, fromuid, type)
);
CREATE TABLE IF NOT EXISTS msg_center2.msg_plugin_2 LIKE msg_center1.msg_plugin_1;

CREATE DATABASE IF NOT EXISTS user_contact_base DEFAULT CHARACTER SET utf8mb4;
CREATE TABLE IF NOT EXISTS user_contact_base.contact_auth_0 (
  uid  BIGINT NOT NULL PRIMARY KEY,
  type TINYINT NOT NULL
);
CREATE TABLE IF NOT EXISTS user_contact_base.contact_info_0 (
  uid       BIGINT NOT NULL PRIMARY KEY,
  tel_count INT NOT NULL DEFAULT 0,
  uid_count INT NOT NULL DEFAULT 0,
  source    INT NOT NULL DEFAULT 0,
  time      DATETIME NOT NULL
);
CREATE TABLE IF NOT EXISTS user_contact_base.contact_auth_1 (
  uid  BIGINT NOT NULL PRIMARY KEY,
  type TINYINT NOT NULL
);
CREATE TABLE IF NOT EXISTS user_contact_base.contact_info_1 (
  uid       BIGINT NOT NULL PRIMARY KEY,
  tel_count INT NOT NULL DEFAULT 0,
  uid_count INT NOT NULL DEFAULT 0,
  source    INT NOT NULL DEFAULT 0,
  time      DATETIME NOT NULL
);

CREATE DATABASE IF NOT EXISTS user_contact_list_0 DEFAULT CHARACTER SET utf8mb4;
-- tel = first 24 chars of the phone number's MD5 (on duplicate key update; batch insert falls back on duplicates)
CREATE TABLE IF NOT EXISTS user_contact_list_0.contact_list_0 (
  uid       BIGINT NOT NULL,
  tel       CHAR(24) NOT NULL,
  weibo_uid BIGINT NOT NULL DEFAULT 0,
  time      DATETIME NOT NULL,
  PRIMARY KEY (uid, tel)
);
CREATE TABLE IF NOT EXISTS user_contact_list_0.contact_list_1 LIKE user_contact_list_0.contact_list_0;

CREATE DATABASE IF NOT EXISTS user_contact_list_1 DEFAULT CHARACTER SET utf8mb4;
CREATE TABLE IF NOT EXISTS user_contact_list_1.contact_list_0 LIKE user_contact_list_0.contact_list_0;
CREATE TABLE IF NOT EXISTS user_contact_list_1.contact_list_1 LIKE user_contact_list_0.contact_list_0;

-- mid <-> DM id (uuid), one table per direction (Mid2UUIDStorage)
CREATE DATABASE IF NOT EXISTS dm_mapping DEFAULT CHARACTER SET utf8mb4;
CREATE TABLE IF NOT EXISTS dm_mapping.mid2uuid (
  mid  BIGINT NOT NULL PRIMARY KEY,
  uuid BIGINT NOT NULL
);
CREATE TABLE IF NOT EXISTS dm_mapping.uuid2mid (
  uuid BIGINT NOT NULL PRIMARY KEY,
  mid  BIGINT NOT NULL
);
