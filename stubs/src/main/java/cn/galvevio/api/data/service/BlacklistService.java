// Stand-in for the platform's blacklist service (outside code): only the members this project calls.
package cn.galvevio.api.data.service;

import cn.galvevio.api.data.model.BlacklistWrapper;

public interface BlacklistService {

    /** The whole blacklist of uid. */
    BlacklistWrapper getBlacklist(long uid);
}
