package cn.galvevio.dm.service;

import cn.galvevio.api.PostSource;

/**
 * The client application (post source) of an app id.
 */
public interface PostSourceService {

    /** The app's post source; PostSource.defaultPostSource for an unknown app. */
    public PostSource getPostSource(int appid);
}
