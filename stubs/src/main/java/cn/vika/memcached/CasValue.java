// Stand-in for the memcached client library's CAS value (outside code): only the members this project calls.
package cn.vika.memcached;

/**
 * A value read with "gets" and the CAS id it carried; CacheAble.cas writes the (changed) value back
 * only if the item was not modified since.
 */
public class CasValue<T> {

    private final long cas;
    private T value;

    public CasValue(long cas, T value) {
        this.cas = cas;
        this.value = value;
    }

    public long getCas() {
        return cas;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
