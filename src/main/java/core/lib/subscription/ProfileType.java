/*
 * Two subscription profile kinds, each with an integer code that toString maps to a lowercase
 * label, falling back to the constant name.
 */
package core.lib.subscription;

public enum ProfileType {
    PROFILE_NORMAL(0x00),
    PROFILE_VIP(0x01);

    int code;

    ProfileType(int i) {
        this.code = i;
    }

    @Override
    public String toString() {
        switch (this.code) {
            case 0x00:
                return "normal";
            case 0x01:
                return "vip";
        }
        return super.toString();
    }
}
