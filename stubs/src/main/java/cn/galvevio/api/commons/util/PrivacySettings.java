// Stand-in for the platform library's user privacy settings (outside code): only the members this project calls.
package cn.galvevio.api.commons.util;

/**
 * A user's privacy value packs several settings, two bits each. MobilePrivacy (bits 0-1):
 * 0 = others may find the user by mobile number, 1 = only people the user follows, 2 = nobody.
 */
public enum PrivacySettings {

    MobilePrivacy(0);

    private final int shift;

    PrivacySettings(int shift) {
        this.shift = shift;
    }

    /** This setting's value out of a user's privacy value. */
    public int getPrivacy(long privacy) {
        return (int) ((privacy >> shift) & 3);
    }
}
