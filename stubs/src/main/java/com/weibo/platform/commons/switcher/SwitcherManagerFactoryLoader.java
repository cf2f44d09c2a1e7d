// Stand-in for the platform library's switch registry loader (outside code): only the members this project calls.
package com.weibo.platform.commons.switcher;

public class SwitcherManagerFactoryLoader {

    private static final SwitcherManagerFactory FACTORY = new SwitcherManagerFactory();

    public static SwitcherManagerFactory getSwitcherManagerFactory() {
        return FACTORY;
    }
}
