package net.dravavan.android.imsmediaplayer.mobileop3.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import net.dravavan.android.imsmediaplayer.common.model.PlayerConfigBackFile;
import net.dravavan.android.imsmediaplayer.common.model.config.PlayerConfig;
import net.dravavan.android.imsmediaplayer.mobileop3.PlayerApp;
import net.dravavan.android.imsmediaplayer.mobileop3.utils.DravavanApiUtil;

/**
 * On a volume change made outside the player, stores the music volume (in percent, truncated)
 * in the cached config and reports it to the server as attribute 1125. Changes while the player
 * itself has muted the stream are ignored.
 */
public class VolumeChangeReceiver extends BroadcastReceiver {
    private static final int ATTRIBUTE_VOLUME = 1125;

    @Override
    public void onReceive(Context context, Intent intent) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        PlayerConfig playerConfig = PlayerConfigBackFile.getInstance().getPlayerConfig();
        if (PlayerApp.getInstance().isVolMuteByConfig() || audioManager == null || playerConfig == null) {
            return;
        }
        int level = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100
                / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (level != playerConfig.getAudioLevel()) {
            playerConfig.setAudioLevel(level);
            PlayerConfigBackFile.getInstance().setPlayerConfig(playerConfig);
            DravavanApiUtil.reportMachineApplicationAttributes(ATTRIBUTE_VOLUME, String.valueOf(level));
        }
    }
}
