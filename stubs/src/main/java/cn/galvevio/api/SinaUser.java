// Stand-in for the platform library's user model (outside code): only the members this project calls.
package cn.galvevio.api;

import cn.galvevio.api.commons.util.ApiUtil;
import cn.galvevio.api.commons.util.JsonBuilder;

import java.util.Date;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * A user as the user service returns it. The relation fields (following, follow_me, remark) are
 * filled by the callers for the viewing user.
 */
public class SinaUser {

    public long id;
    public String screen_name;
    public String name;
    public String description;
    public String profile_image_url;
    public String avatar_large;
    /** personal domain; empty means the profile path is "u/{id}" */
    public String domain;
    public String gender;
    public String location;
    public Date created_at;

    public boolean verified;
    /** -1 = not verified */
    public int verified_type = -1;
    public int level;
    public int ulevel;
    public int user_type;
    /** privacy bits (mobile look-up etc.) */
    public int privacy;
    /** 0 = normal; anything else is a frozen or deleted account */
    public int state;

    public int followers_count;
    public int friends_count;
    public int statuses_count;
    public int favourites_count;
    public int bi_followers_count;

    public boolean following;
    public boolean follow_me;
    public String remark;

    public SinaUser() {
    }

    public SinaUser(long id) {
        this.id = id;
    }

    /** A user that does not exist (id 0) or whose account is frozen or deleted. */
    public boolean isInvalidUser() {
        return id <= 0 || state != 0;
    }

    public boolean isVerified() {
        return verified;
    }

    public int getVerifiedType() {
        return verified_type;
    }

    public String getProfileImgUrl() {
        return profile_image_url;
    }

    public String getAvatarLarge() {
        return avatar_large;
    }

    public String getProfileUrl() {
        return (domain == null || domain.length() == 0) ? "u/" + id : domain;
    }

    /** API v3 rendering. */
    public String toJson() {
        return baseJson(false).flip().toString();
    }

    /** API v4 rendering with follow_me; isEncode HTML-escapes the free-text fields. */
    public JsonBuilder toJsonObjV4(boolean isEncode) {
        return v4Json(false, isEncode).append("follow_me", follow_me).flip();
    }

    /**
     * API v4 rendering. trimStatus is accepted for the call's shape: this user model carries no
     * latest status, so nothing is trimmed.
     */
    public String toJsonV4(boolean trimStatus, boolean isEncode) {
        return v4Json(false, isEncode).flip().toString();
    }

    /** As toJsonV4(trimStatus, isEncode), adding following, follow_me and remark when withRelation. */
    public String toJsonV4(boolean trimStatus, boolean withRelation, boolean isEncode) {
        return v4Json(withRelation, isEncode).flip().toString();
    }

    private JsonBuilder v4Json(boolean withRelation, boolean isEncode) {
        JsonBuilder jb = baseJson(isEncode);
        jb.append("profile_url", getProfileUrl());
        jb.append("avatar_large", avatar_large);
        jb.append("verified_type", verified_type);
        jb.append("bi_followers_count", bi_followers_count);
        jb.append("level", level);
        if (withRelation) {
            jb.append("follow_me", follow_me);
            jb.append("remark", encode(remark, isEncode));
        }
        return jb;
    }

    private JsonBuilder baseJson(boolean isEncode) {
        JsonBuilder jb = new JsonBuilder();
        jb.append("id", id);
        jb.append("idstr", String.valueOf(id));
        jb.append("screen_name", encode(screen_name, isEncode));
        jb.append("name", encode(name, isEncode));
        jb.append("location", encode(location, isEncode));
        jb.append("description", encode(description, isEncode));
        jb.append("profile_image_url", profile_image_url);
        jb.append("domain", domain);
        jb.append("gender", gender);
        jb.append("followers_count", followers_count);
        jb.append("friends_count", friends_count);
        jb.append("statuses_count", statuses_count);
        jb.append("favourites_count", favourites_count);
        jb.append("created_at", ApiUtil.formatDate(created_at, ""));
        jb.append("following", following);
        jb.append("verified", verified);
        return jb;
    }

    private static String encode(String s, boolean isEncode) {
        return (isEncode && s != null) ? StringEscapeUtils.escapeHtml(s) : s;
    }

    /** API v3 XML rendering: one element named elementName holding the fields of toJson(). */
    public String toStaxXml(String elementName) {
        StringBuilder sb = new StringBuilder(512).append('<').append(elementName).append('>');
        xml(sb, "id", String.valueOf(id));
        xml(sb, "screen_name", screen_name);
        xml(sb, "name", name);
        xml(sb, "location", location);
        xml(sb, "description", description);
        xml(sb, "profile_image_url", profile_image_url);
        xml(sb, "domain", domain);
        xml(sb, "gender", gender);
        xml(sb, "followers_count", String.valueOf(followers_count));
        xml(sb, "friends_count", String.valueOf(friends_count));
        xml(sb, "statuses_count", String.valueOf(statuses_count));
        xml(sb, "favourites_count", String.valueOf(favourites_count));
        xml(sb, "created_at", ApiUtil.formatDate(created_at, ""));
        xml(sb, "following", String.valueOf(following));
        xml(sb, "verified", String.valueOf(verified));
        return sb.append("</").append(elementName).append('>').toString();
    }

    private static void xml(StringBuilder sb, String name, String value) {
        sb.append('<').append(name).append('>');
        if (value != null) {
            sb.append(StringEscapeUtils.escapeXml(value));
        }
        sb.append("</").append(name).append('>');
    }
}
