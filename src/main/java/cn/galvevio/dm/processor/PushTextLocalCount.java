package cn.galvevio.dm.processor;

import cn.galvevio.dm.model.DirectMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Gathers the receivers of one push text so that a single notice carries many uids.
 */
public class PushTextLocalCount {

    /** Flush once this many receivers are gathered. */
    public static final int MAX_UIDS = 100;
    /** Flush once the gathered uids and text would pass this many bytes. */
    public static final int MAX_BYTES = 4000;

    public DirectMessage dm;
    public String pushText;
    private boolean push;
    private final List<Long> uids = new ArrayList<Long>();

    public void add(long uid) {
        uids.add(uid);
    }

    public void setPush(boolean push, String pushText, DirectMessage dm) {
        this.push = push;
        this.pushText = pushText;
        this.dm = dm;
    }

    /**
     * True when the gathered receivers should be pushed now. Each uid takes at most 20 bytes of
     * the message (digits and a comma).
     */
    public boolean needToPush(int pushTextByteLen) {
        if (!push || uids.isEmpty())
            return false;
        return uids.size() >= MAX_UIDS || uids.size() * 20 + pushTextByteLen >= MAX_BYTES;
    }

    public List<Long> getUids() {
        return new ArrayList<Long>(uids);
    }

    public void clear() {
        uids.clear();
        push = false;
        pushText = null;
        dm = null;
    }
}
