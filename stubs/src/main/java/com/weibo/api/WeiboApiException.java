// Stand-in for the platform library's API exception (outside code): only the members this project calls.
package com.weibo.api;

/** An expected API failure carrying its ExcepFactor; unchecked. */
public class WeiboApiException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ExcepFactor factor;

    public WeiboApiException(ExcepFactor factor) {
        super(factor.getErrorMsg());
        this.factor = factor;
    }

    public ExcepFactor getFactor() {
        return factor;
    }
}
