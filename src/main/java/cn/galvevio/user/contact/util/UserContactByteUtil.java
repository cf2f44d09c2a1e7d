/*
 * Converts contact summaries and contact lists to and from fixed-layout byte arrays with
 * ByteBuffer, which writes big-endian. Each writer's field order must match its reader exactly,
 * because nothing in the bytes marks where fields begin or end. Readers return null for sizes that
 * do not fit the layout.
 */
package cn.galvevio.user.contact.util;

import cn.galvevio.api.commons.util.ApiLogger;
import cn.galvevio.user.contact.model.UserContact;
import cn.galvevio.user.contact.model.UserContactInfo;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 通讯录bucket工具类 包括存储bucket_user_contact_info 类型：28byte
 * long[8]+int[4]+int[4]+int[4]+long[8] 用户ID+联系人个数+对应微博UID数+来源+操作时间 存储user_contact类型：40byte
 * char[24]+long[8]+long[8] 对应手机号+微博Uid+时间
 */
public class UserContactByteUtil {

    /**
     * converts the object into a bucket
     *
     * @param userContactInfo
     * @return bucket
     */
    public static byte[] userContactInfoToByte(UserContactInfo userContactInfo) {
        // 8+4+4+4+8 fills the 28 bytes exactly; a null getTime() throws a NullPointerException
        // here.
        ByteBuffer buffer = ByteBuffer.allocate(28);
        buffer.putLong(userContactInfo.getUid());
        buffer.putInt(userContactInfo.getTelCount());
        buffer.putInt(userContactInfo.getUidCount());
        buffer.putInt(userContactInfo.getSource());
        buffer.putLong(userContactInfo.getTime().getTime());
        buffer.flip();
        // array() returns the whole backing array whatever the position after flip, and that array
        // is exactly 28 bytes.
        return buffer.array();
    }

    /**
     * we get bucket so we should get object from bucket
     *
     * @param bytes
     * @return obj from bucket
     */

    public static UserContactInfo byteToUserContactInfo(byte[] bytes) {
        // Null or empty means no stored record and returns null without logging; any other wrong
        // size is logged as an error.
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        if (bytes.length != 28) {
            ApiLogger.error("byteToUserContactInfo error, byte_size=" + bytes.length);
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        UserContactInfo userContactInfo = new UserContactInfo();
        userContactInfo.setUid(buffer.getLong());
        userContactInfo.setTelCount(buffer.getInt());
        userContactInfo.setUidCount(buffer.getInt());
        userContactInfo.setSource(buffer.getInt());
        userContactInfo.setTime(new Date(buffer.getLong()));
        return userContactInfo;
    }

    /**
     * converts the list into a bucket
     *
     * @param list
     * @return bucket
     */
    public static byte[] userContactListToByte(List<UserContact> list) {
        // An empty list gives a zero-length array, which main prints as 0.
        ByteBuffer buffer = ByteBuffer.allocate(list.size() * 40);
        for (UserContact userContact : list) {
            String tel = userContact.getTel();
            for (int i = 0; i < 24; i++) {
                // Each tel needs at least 24 characters or charAt throws. Characters past 24 are
                // dropped, and the byte cast keeps only the low 8 bits of each char, so only
                // characters up to 255 survive a round trip.
                buffer.put((byte) tel.charAt(i));
            }

            buffer.putLong(userContact.getWeiboUid());
            buffer.putLong(userContact.getTime().getTime());
        }
        buffer.flip();
        return buffer.array();
    }

    /**
     * we get bucket so we should get object from bucket
     *
     * @param bytes
     * @return obj from bucket
     */

    public static List<UserContact> byteToUserContactList(byte[] bytes) {
        // Unlike byteToUserContactInfo, an empty array is accepted and gives an empty list, since
        // 0 is a multiple of 40.
        if (bytes == null) {
            return null;
        }
        if (bytes.length % 40 != 0) {
            ApiLogger.error("byteToUserContactList error, byte_size=" + bytes.length);
            return null;
        }
        List<UserContact> list = new ArrayList<UserContact>();
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        // Example: 80 bytes give two contacts, read back in the order they were written.
        int count = bytes.length / 40;

        for (int i = 0; i < count; i++) {
            UserContact userContact = new UserContact();
            StringBuilder builder = new StringBuilder();
            for (int j = 0; j < 24; j++) {
                // Each byte is read back as a char from 0 to 255, reversing the cast in
                // userContactListToByte, so every tel restored here is exactly 24 characters long.
                builder.append((char) buffer.get());
            }
            userContact.setTel(builder.toString());
            userContact.setWeiboUid(buffer.getLong());
            userContact.setTime(new Date(buffer.getLong()));
            list.add(userContact);
        }
        return list;
    }

    public static void main(String args[]) {
        List<UserContact> list = new ArrayList<UserContact>();

        byte b[] = UserContactByteUtil.userContactListToByte(list);
        System.out.println(b.length);
    }

}
