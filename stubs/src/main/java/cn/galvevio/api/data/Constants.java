// Stand-in for the platform library's data constants (outside code): only the members this project calls.
package cn.galvevio.api.data;

public class Constants {

    /** A database call slower than this (ms) is logged as slow. */
    public static final long OP_DB_TIMEOUT = 200L;
}
