// Stand-in for the platform's sign-in (outside code, not rebuilt): maps an access token to uid and app.
package com.weibo.api.auth;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import com.weibo.api.ExcepFactor;
import com.weibo.api.WeiboApiException;
import com.weibo.api.core.service.MblogAuth;

/**
 * Signs a request in from the platform.access_tokens and apps tables. A missing or unknown token
 * throws WeiboApiException(E_AUTH_FAILED).
 */
public class AuthService {

    private JdbcTemplate jdbcTemplate;

    public AuthResponse auth(AuthRequest request, AuthType type) {
        String token = request.getAccessToken();
        if (token == null) {
            throw new WeiboApiException(ExcepFactor.E_AUTH_FAILED);
        }
        List<Map<String, Object>> rows = jdbcTemplate.queryForList("select t.uid, a.app_id, a.app_key from access_tokens t"
                + " join apps a on a.app_id=t.app_id where t.token=?", token);
        if (rows.isEmpty()) {
            throw new WeiboApiException(ExcepFactor.E_AUTH_FAILED);
        }
        Map<String, Object> row = rows.get(0);
        MblogAuth mblogAuth = new MblogAuth(((Number) row.get("app_id")).intValue(), (String) row.get("app_key"));
        return new AuthResponse(((Number) row.get("uid")).longValue(), mblogAuth, request.getIp());
    }

    public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }
}
