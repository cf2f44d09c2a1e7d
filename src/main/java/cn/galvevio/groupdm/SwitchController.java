/*
 * Holds process-wide feature flags: a mutable atomic boolean that starts on, and a switcher
 * registered once when the class loads, enabled by default and read through the shared switcher
 * manager.
 */
package cn.galvevio.groupdm;

import com.weibo.platform.commons.switcher.Switcher;
import com.weibo.platform.commons.switcher.SwitcherManager;
import com.weibo.platform.commons.switcher.SwitcherManagerFactoryLoader;

import java.util.concurrent.atomic.AtomicBoolean;

public class SwitchController {
    public static AtomicBoolean NEW_GROUPDM_WEBIM_NOTIFY_ON = new AtomicBoolean(true);
    public static final Switcher processThreadPool;

    static
    {
        SwitcherManager swManager = SwitcherManagerFactoryLoader
                .getSwitcherManagerFactory().getSwitcherManager();
        processThreadPool = swManager.registerSwitcher("feature.dm.group.process_thread_pool", true);
    }


}
