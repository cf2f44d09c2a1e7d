// Stand-in for the platform library's id constants (outside code): only the members this project calls.
package cn.galvevio.api.commons.util.id;

public class UuidConst {

    /** Business kind of an id; only named as a parameter type in this project. */
    public enum BizFlag {
    }
}
