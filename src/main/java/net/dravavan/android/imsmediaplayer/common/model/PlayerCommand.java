package net.dravavan.android.imsmediaplayer.common.model;

/**
 * Commands a remote client sends to DBServer's send_command by id.
 */
public enum PlayerCommand {
    UNKNOWN(0), RESET(1), REBOOT(2), KILL(3), PLAY(4), PAUSE(5), NEXT(6), MUTE(7), UNMUTE(8);

    private final int mId;

    PlayerCommand(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }

    /**
     * UNKNOWN for an id no command has.
     */
    public static PlayerCommand getCommandById(int id) {
        for (PlayerCommand command : values()) {
            if (command.mId == id) {
                return command;
            }
        }
        return UNKNOWN;
    }
}
