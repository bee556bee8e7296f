/*
 * Wraps one PlayerCommand in a final field set at construction. Receivers get the same reference
 * back from getCommand.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.event;

import net.dravavan.android.imsmediaplayer.common.model.PlayerCommand;

public class PlayerCommandEvent {

    private final PlayerCommand mCommand;

    public PlayerCommandEvent(PlayerCommand command) {
        mCommand = command;
    }

    public PlayerCommand getCommand() {
        return mCommand;
    }

}
