package cn.galvevio.dm.api;

/**
 * Expected failure of a DM API call. Unchecked, so services and servlets throw it without
 * declaring it; the servlets turn getExcepFactor() into the HTTP status and error code.
 */
public class DMException extends RuntimeException {
    private static final long serialVersionUID = 4410360812917468512L;
    private ExcepFactor excepFactor;

    public DMException(final ExcepFactor factor) {
        super(factor.getErrorMsg());
        this.excepFactor = factor;
    }

    /**
     * The arguments fill the factor's %s placeholders in order, e.g. the parameter name of
     * E_PARAM_MISS_ERROR, or name, min and max of PARAM_NOT_IN_RANGE. A single String argument
     * lands here too, so it is always formatted into the template.
     */
    public DMException(final ExcepFactor factor, final Object... args) {
        super(factor.getErrorMsg(args));
        this.excepFactor = factor;
    }

    public ExcepFactor getExcepFactor() {
        return this.excepFactor;
    }
}
