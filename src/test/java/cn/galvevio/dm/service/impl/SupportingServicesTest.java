/*
 * Covers three helpers around the DM core. The first is the per-conversation unread counter, as
 * raised by a saved DM and cleared by resetAllUnread. The others are DmRpcUtil's screen name
 * lookup and the plugin user list filter. start() inserts a users row for OWNER alone, whose
 * screen name the lookup test resolves.
 */
package cn.galvevio.dm.service.impl;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import cn.galvevio.api.PostSource;
import cn.galvevio.api.SinaUser;
import cn.galvevio.api.commons.util.UuidFactory;
import cn.galvevio.api.user.service.UserService;
import cn.galvevio.dm.model.DirectMessage;
import cn.galvevio.dm.service.DMUnreadHashCounterService;
import cn.galvevio.dm.service.DirectMessageService;
import cn.galvevio.dm.service.DmPluginUserListService;
import cn.galvevio.dm.test.TestWebApp;
import cn.galvevio.dm.util.DmRpcUtil;

public class SupportingServicesTest {

    private static final long OWNER = 2830L;
    private static final long OTHER = 2831L;

    @BeforeClass
    public static void start() throws Exception {
        TestWebApp.start();
        JdbcTemplate platform = (JdbcTemplate) TestWebApp.context().getBean("platformJdbcTemplate");
        platform.update("insert ignore into users (uid, screen_name) values (?, ?)", OWNER, "b8_owner_2830");
    }

    private static Object bean(String name) {
        return TestWebApp.context().getBean(name);
    }

    @Test
    public void unreadCountRisesWithASavedDmAndResets() {
        DMUnreadHashCounterService unread = (DMUnreadHashCounterService) bean("dmUnreadHashCounterService");
        // The reset runs first so the count starts from 0 whatever earlier runs left, which lets
        // the test expect exactly 1 after one save.
        unread.resetUnreadCount(OWNER, OTHER);
        DirectMessage dm = new DirectMessage();
        dm.id = ((UuidFactory) bean("uuidFactory")).nextId();
        dm.mid = String.valueOf(dm.id);
        dm.sender = new SinaUser(OTHER);
        dm.recipient = new SinaUser(OWNER);
        dm.text = "unread " + dm.id;
        dm.created_at = new Date();
        dm.postSource = PostSource.defaultPostSource;
        ((DirectMessageService) bean("directMessageService")).saveDirectMessage(dm);
        assertEquals(1, unread.getUnreadWithCount(OWNER, new long[] {OTHER}).get(OTHER).intValue());
        // Only the recipient's count moves; OTHER's unread count for OWNER stays 0.
        assertEquals(0, unread.getUnreadWithCount(OTHER, new long[] {OWNER}).get(OWNER).intValue());

        ((DirectMessageService) bean("directMessageService")).resetAllUnread(OWNER);
        assertEquals(0, unread.getUnreadWithCount(OWNER, new long[] {OTHER}).get(OTHER).intValue());
    }

    @Test
    public void screenNameResolvesToItsUser() {
        UserService users = (UserService) bean("userService");
        // The padded name still resolves to OWNER. A name with no user gives 0, not an exception.
        assertEquals(OWNER, DmRpcUtil.getUidByScreenName(" b8_owner_2830 ", users));
        assertEquals(0L, DmRpcUtil.getUidByScreenName("b8_nobody_" + System.nanoTime(), users));
    }

    @Test
    public void pluginScreenKeepsOnlyListedUids() {
        DmPluginUserListService plugins = (DmPluginUserListService) bean("dmPluginUserListService");
        // The result is a set holding only the listed uid 1004, whatever its position in the
        // input. An input with no listed uid gives an empty set.
        assertEquals(Collections.singleton(1004L), plugins.screenPluginUserList(new Long[] {OWNER, 1004L, OTHER}));
        assertEquals(Collections.emptySet(), plugins.screenPluginUserList(new Long[] {OWNER}));
    }
}
