// Stand-in for the platform library's feature switch (outside code): only the members this project calls.
package com.weibo.platform.commons.switcher;

/** A named on/off feature switch. */
public class Switcher {

    private final String name;
    private volatile boolean open;

    Switcher(String name, boolean open) {
        this.name = name;
        this.open = open;
    }

    public boolean isOpen() {
        return open;
    }

    @Override
    public String toString() {
        return name + "=" + open;
    }
}
