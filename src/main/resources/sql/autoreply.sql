-- Fan-service auto-reply (003 AutoReplyCheckServiceImpl). Re-runnable.
CREATE DATABASE IF NOT EXISTS dm_autoreply DEFAULT CHARACTER SET utf8mb4;

-- one row per user with the fan service: switches (0/1), mode (1 = application mode), status
CREATE TABLE IF NOT EXISTS dm_autoreply.autoreply_user (
    uid BIGINT NOT NULL PRIMARY KEY,
    fans_service TINYINT NOT NULL DEFAULT 0,
    reply_switch TINYINT NOT NULL DEFAULT 1,
    menu_switch TINYINT NOT NULL DEFAULT 0,
    mode INT NOT NULL DEFAULT 0,
    status VARCHAR(32) NULL
);

-- reply rules: reply_type as ReplyType (1 follow, 2 DM keyword, ...); keyword for DM replies
CREATE TABLE IF NOT EXISTS dm_autoreply.autoreply_rule (
    rid BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    uid BIGINT NOT NULL,
    reply_type INT NOT NULL,
    keyword VARCHAR(64) NULL,
    need_group TINYINT NOT NULL DEFAULT 0,
    action TINYINT NOT NULL DEFAULT 0,
    KEY idx_uid_type (uid, reply_type)
);

-- what a rule answers: type 1 text, 2 articles (data = JSON), 3 image, 4 voice (data = file ids)
CREATE TABLE IF NOT EXISTS dm_autoreply.autoreply_content (
    cid BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    rid BIGINT NOT NULL,
    type INT NOT NULL,
    text VARCHAR(1024) NULL,
    data TEXT NULL,
    KEY idx_rid (rid)
);

-- the keyword conversations: is_reply 1 for a reply, 0 for the user's message
CREATE TABLE IF NOT EXISTS dm_autoreply.autoreply_history (
    owner_uid BIGINT NOT NULL,
    other_uid BIGINT NOT NULL,
    dm_id BIGINT NOT NULL,
    is_reply TINYINT NOT NULL DEFAULT 0,
    reply_type INT NOT NULL,
    ctime TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (owner_uid, other_uid, dm_id),
    KEY idx_owner_dm (owner_uid, dm_id)
);
