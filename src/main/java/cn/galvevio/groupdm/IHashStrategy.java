/*
 * Picks a server index for a value, used to route each user id to one pool among serverCount.
 */
package cn.galvevio.groupdm;

public interface IHashStrategy<T> {
    public int hash(T t, int serverCount);
}
