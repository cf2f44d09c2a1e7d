package cn.galvevio.groupdm;

/**
 * One entry of a receiver's group inbox index: who sent which message.
 */
public class GroupDmIdx {
    public long senderId;
    public long dmid;
}
