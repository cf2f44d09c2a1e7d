// Stand-in for the platform library's JdbcTemplate (outside code): hands every call on to Spring's JdbcTemplate.
package cn.galvevio.api.data.dao.util;

/**
 * The DAOs call query(sql, args, RowMapper | ResultSetExtractor), queryForInt, queryForLong and
 * update(sql, args...) on it; Spring's JdbcTemplate does all of them. Spring config: the
 * {@code dataSource} property.
 */
public class JdbcTemplate extends org.springframework.jdbc.core.JdbcTemplate {
}
