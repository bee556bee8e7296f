/*
 * Carries a remote button name as a raw string, plus an optional volume string. It also defines
 * the RemoteButton enum, which maps those strings to constants. A receiver can pass
 * getRemoteButton() to RemoteButton.getButton to get a constant.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.event;

public class RemoteButtonEvent {

    public static enum RemoteButton {

        FEEDBACK_FORM("feedback_form"), VOLUME_MUTE_UNMUTE("volume_mute_unmute"), VOLUME_UP("volume_up"),
        VOLUME_DOWN("volume_down"), VOLUME_SET("volume_set"), DISABLE_UNABLE_RG("disable_unable_rg"),
        UNKNOWN("");

        private String mButtonType;

        RemoteButton(String mButtonType) {
            this.mButtonType = mButtonType;
        }
        public String getButtontType() {
            return this.mButtonType; 
        }

        /**
         * Scans values() in declaration order and returns the first constant whose string equals
         * the input exactly, with case counting. Input that matches nothing, null included, gives
         * UNKNOWN. For example, "volume_up" gives VOLUME_UP, while "VOLUME_UP" gives UNKNOWN.
         */
        public static RemoteButton getButton(String buttonTypeValue) {

            for (RemoteButton button : RemoteButton.values()) {
                if (button.getButtontType().equals(buttonTypeValue)) {
                    return button;
                }
            }

            return UNKNOWN;
        }
    }
    private String mRemoteButton;
    private String mVolume;

    public RemoteButtonEvent(String button) {
        mRemoteButton = button;
    }

    /**
     * Adds a volume string. The one-argument form leaves the volume null.
     */
    public RemoteButtonEvent(String button, String volume) {
        mRemoteButton = button;
        mVolume = volume;
    }

    public String getRemoteButton() {
        return mRemoteButton;
    }

    public String getVolume() {
        return mVolume;
    }
}
