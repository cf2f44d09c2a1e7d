// Stand-in for the platform library's post source (client app) model (outside code): only the members this project calls.
package cn.galvevio.api;

import cn.galvevio.api.commons.util.JsonBuilder;

/**
 * The client application a message was sent from.
 */
public class PostSource {

    /** used when a message names no known app */
    public static final PostSource defaultPostSource = new PostSource(0, "", "");

    public int id;

    public String name;

    public String url;

    public PostSource(int id, String name, String url) {
        this.id = id;
        this.name = name;
        this.url = url;
    }

    /**
     * {"id":..,"name":..,"url":..}
     */
    public JsonBuilder toJsonObj() {
        JsonBuilder jb = new JsonBuilder();
        jb.append("id", id);
        jb.append("name", name);
        jb.append("url", url);
        return jb.flip();
    }
}
