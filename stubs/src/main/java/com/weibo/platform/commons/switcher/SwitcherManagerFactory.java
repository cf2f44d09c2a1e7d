// Stand-in for the platform library's switch registry factory (outside code): only the members this project calls.
package com.weibo.platform.commons.switcher;

public class SwitcherManagerFactory {

    private final SwitcherManager manager = new SwitcherManager();

    public SwitcherManager getSwitcherManager() {
        return manager;
    }
}
