/*
 * Looks up an app's name and url by its id through JdbcTemplate and wraps them in a PostSource,
 * falling back to PostSource.defaultPostSource when no row matches.
 */
package cn.galvevio.dm.service.impl;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import cn.galvevio.api.PostSource;
import cn.galvevio.dm.service.PostSourceService;

/**
 * Post sources from the platform's app table (app_id, name, url).
 */
public class PostSourceServiceImpl implements PostSourceService {

    private JdbcTemplate jdbcTemplate;

    @Override
    public PostSource getPostSource(int appid) {
        List<Map<String, Object>> rows = jdbcTemplate.queryForList("select name, url from apps where app_id=?", appid);
        if (rows.isEmpty()) {
            return PostSource.defaultPostSource;
        }
        // Only the first row is used if several match, and both columns are cast to String.
        return new PostSource(appid, (String) rows.get(0).get("name"), (String) rows.get(0).get("url"));
    }

    public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }
}
