-- Stand-in file meta service (FileMetaServer): extension of each uploaded file id. Re-runnable.
CREATE DATABASE IF NOT EXISTS platform DEFAULT CHARACTER SET utf8mb4;
CREATE TABLE IF NOT EXISTS platform.file_meta (
    fid BIGINT NOT NULL PRIMARY KEY,
    extension VARCHAR(16) NOT NULL
);
