// Stand-in for the platform library's URL card model (outside code): only the members this project calls.
package cn.galvevio.api.data.model;

import cn.galvevio.api.commons.util.JsonBuilder;

/**
 * The card of a short URL found in a message text.
 */
public class CardInfo {

    public String url_short;

    public String url_long;

    public String title;

    public JsonBuilder toJsonObj() {
        JsonBuilder jb = new JsonBuilder();
        jb.append("url_short", url_short);
        jb.append("url_long", url_long);
        jb.append("title", title);
        return jb.flip();
    }
}
