package cn.galvevio.dm.service;

import cn.galvevio.dm.model.AuthUser;

/**
 * Replaces the long links of a DM text by short URLs.
 */
public interface ShortURLService {

    /** The text with each http(s) link that is not yet short replaced by its short URL. */
    public String checkAndConvertToShortUrl(AuthUser user, String text);
}
