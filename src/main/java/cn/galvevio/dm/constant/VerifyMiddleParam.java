package cn.galvevio.dm.constant;

/**
 * Findings collected while checking whether a message may be sent; keys of the
 * Map&lt;VerifyMiddleParam, Boolean&gt; passed through the checks (an absent key means false).
 */
public enum VerifyMiddleParam {
    isAttention,
    hasDmBefore,
    isReceiverPublic,
    isInBlocklist,
    isInBlacklist,
    isInPluginUserList,
    isSpecialSource,
    isWeiYouCall,
    openFansService,
    skipCheck
}
