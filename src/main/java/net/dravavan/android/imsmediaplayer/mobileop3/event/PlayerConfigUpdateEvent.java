/*
 * Carries a player name and a flag that says whether the player config is available, both set
 * together by the constructor.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.event;

public class PlayerConfigUpdateEvent {

    private String playerName;
    private boolean isPlayerConfigAvailble;

    /**
     * The flag comes first and the name second, which is the reverse of the field order.
     */
    public PlayerConfigUpdateEvent(boolean isPlayerConfigAvailble, String playerName) {
        this.isPlayerConfigAvailble = isPlayerConfigAvailble;
        this.playerName = playerName;
    }

    public String getPlayerName() {
        return playerName;
    }

    public boolean isPlayerConfigAvailble() {
        return isPlayerConfigAvailble;
    }
}
