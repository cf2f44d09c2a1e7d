// Stand-in for the platform library's DAO helper (outside code): only the members this project calls.
package cn.galvevio.api.data.dao.util;

public class DaoUtil {

    /**
     * Completes a statement ending in "in" with a list of count placeholders:
     * createMutiGetSql("... type in", 3) gives "... type in (?,?,?)".
     */
    public static String createMutiGetSql(String sql, int count) {
        StringBuilder sb = new StringBuilder(sql.length() + 3 + 2 * count).append(sql).append(" (");
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append('?');
        }
        return sb.append(')').toString();
    }
}
