-- Stand-in of the uid look-up services by phone number (PhoneUidServer): the numbers of the stand-ins' users.
-- kind 'bound' = the account's bound mobile (answered by /getmultiuid), 'login' = used as a login name
-- (answered by /api/bamisso.php). Safe to load twice.
CREATE DATABASE IF NOT EXISTS platform DEFAULT CHARACTER SET utf8mb4;
USE platform;

CREATE TABLE IF NOT EXISTS user_phones (
  phone VARCHAR(20) NOT NULL,
  kind  VARCHAR(8)  NOT NULL,
  uid   BIGINT      NOT NULL,
  PRIMARY KEY (phone, kind)
);

-- sample rows so the README's example works
INSERT IGNORE INTO user_phones (phone, kind, uid) VALUES
  ('13800001002', 'bound', 1002),
  ('13800001003', 'login', 1003);
