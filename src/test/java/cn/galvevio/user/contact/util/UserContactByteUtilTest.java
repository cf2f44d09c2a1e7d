/*
 * Checks the fixed-size byte forms that UserContactByteUtil gives an address-book summary and a
 * contact list. Each form is decoded back and compared field by field, and lengths that fit no
 * record decode to null. It also checks the phone number validity rule and the 24-character MD5
 * prefix used as a contact's number.
 */
package cn.galvevio.user.contact.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import cn.galvevio.user.contact.model.UserContact;
import cn.galvevio.user.contact.model.UserContactInfo;

/** The cached forms of an address book: 28 bytes of summary, 40 bytes per contact (hashed number, uid, time). */
public class UserContactByteUtilTest {

    @Test
    public void summaryAndContactsSurviveTheirByteForms() {
        UserContactInfo info = new UserContactInfo();
        info.setUid(2840L);
        info.setTelCount(3);
        info.setUidCount(2);
        info.setSource(7);
        // The 123 ms part checks that the time keeps its milliseconds through the byte form.
        info.setTime(new Date(1700000000123L));
        byte[] infoBytes = UserContactByteUtil.userContactInfoToByte(info);
        assertEquals(28, infoBytes.length);
        UserContactInfo back = UserContactByteUtil.byteToUserContactInfo(infoBytes);
        assertEquals(2840L, back.getUid());
        assertEquals(3, back.getTelCount());
        assertEquals(2, back.getUidCount());
        assertEquals(7, back.getSource());
        assertEquals(info.getTime(), back.getTime());

        // the service stores the first 24 hex digits of the number's MD5
        String tel = MD5Utils.md5("13800138000").substring(0, 24);
        assertEquals("7945bd83237335e5376ff44d", tel);
        // The second contact has uid 0, for a number that matched no user, and still takes a full
        // record.
        List<UserContact> contacts = Arrays.asList(contact(tel, 2841L), contact(MD5Utils.md5("13900139000").substring(0, 24), 0L));
        byte[] listBytes = UserContactByteUtil.userContactListToByte(contacts);
        // Two contacts at 40 bytes each make 80.
        assertEquals(80, listBytes.length);
        List<UserContact> list = UserContactByteUtil.byteToUserContactList(listBytes);
        assertEquals(2, list.size());
        assertEquals(tel, list.get(0).getTel());
        assertEquals(2841L, list.get(0).getWeiboUid());
        // The time set in contact() comes back unchanged.
        assertEquals(new Date(5000L), list.get(1).getTime());
    }

    @Test
    public void wrongLengthsAreRejected() {
        // 27 bytes is one short of a summary.
        assertNull(UserContactByteUtil.byteToUserContactInfo(new byte[27]));
        // 100 is not a multiple of 40, so it holds no whole number of contacts.
        assertNull(UserContactByteUtil.byteToUserContactList(new byte[100]));
    }

    @Test
    public void onlyElevenDigitNumbersStartingWithOneAreValid() {
        assertTrue(UserContactCommonUtil.isValidTel("13800138000"));
        // A plus sign and country prefix make a number invalid, and so do 10 digits, a leading 2
        // or a blank.
        assertFalse(UserContactCommonUtil.isValidTel("+8613800138000"));
        assertFalse(UserContactCommonUtil.isValidTel("1380013800"));
        assertFalse(UserContactCommonUtil.isValidTel("23800138000"));
        assertFalse(UserContactCommonUtil.isValidTel(" "));
    }

    private static UserContact contact(String tel, long uid) {
        UserContact c = new UserContact();
        c.setTel(tel);
        c.setWeiboUid(uid);
        c.setTime(new Date(5000L));
        return c;
    }
}
