package cn.galvevio.dm.constant;

/**
 * API family a servlet belongs to, used as the log prefix: v4, back office, or dry run.
 */
public enum VersionName {
    v4, bg, vp
}
