// Stand-in for the platform library's switch registry (outside code): only the members this project calls.
package com.weibo.platform.commons.switcher;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Holds switches by name. A switch starts from the JVM system property of its name when set
 * ("true"/"false"), else from the default given at registration.
 */
public class SwitcherManager {

    private final ConcurrentMap<String, Switcher> switchers = new ConcurrentHashMap<String, Switcher>();

    /** The switch of that name, made on first registration. */
    public Switcher registerSwitcher(String name, boolean defaultValue) {
        Switcher s = switchers.get(name);
        if (s == null) {
            String prop = System.getProperty(name);
            boolean open = prop == null ? defaultValue : Boolean.parseBoolean(prop);
            Switcher made = new Switcher(name, open);
            s = switchers.putIfAbsent(name, made);
            if (s == null) {
                s = made;
            }
        }
        return s;
    }
}
