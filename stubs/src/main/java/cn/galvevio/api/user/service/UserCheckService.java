// Stand-in for the platform's page role service (outside code): only the members this project calls.
package cn.galvevio.api.user.service;

public interface UserCheckService {

    /** Whether uid manages the page pageId. */
    boolean isManagerOfPages(long uid, long pageId);

    /** Whether uid owns the page pageId. */
    boolean isOwnerofPages(long uid, long pageId);
}
