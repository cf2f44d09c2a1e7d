// Stand-in support (outside code): the MariaDB "platform" schema the platform services' stand-ins answer from.
package cn.galvevio.api.stub;

import java.util.Collection;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Base of the platform services' stand-ins: a JdbcTemplate on the "platform" schema
 * (stubs/src/main/resources/sql/stubs.sql) and helpers for "in (...)" lists.
 */
public abstract class PlatformJdbc {

    protected JdbcTemplate jdbcTemplate;

    public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /** "?,?,?" for n values. */
    protected static String marks(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.toString();
    }

    /** The owner followed by the values, as statement arguments. */
    protected static Object[] args(long first, long[] values) {
        Object[] args = new Object[values.length + 1];
        args[0] = first;
        for (int i = 0; i < values.length; i++) {
            args[i + 1] = values[i];
        }
        return args;
    }

    protected static long[] toArray(Collection<Long> values) {
        long[] arr = new long[values.size()];
        int i = 0;
        for (Long v : values) {
            arr[i++] = v;
        }
        return arr;
    }
}
