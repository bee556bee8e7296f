package net.dravavan.android.imsmediaplayer.mobileop3.utils;

import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import net.dravavan.android.imsmediaplayer.common.model.PlayerConfigBackFile;
import net.dravavan.android.imsmediaplayer.common.model.config.PlayerConfig;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.config.GetPlayerConfigRequestData;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.config.GetPlayerConfigResult;
import net.dravavan.android.imsmediaplayer.common.settings.PreferencesManager;
import net.dravavan.android.imsmediaplayer.common.utils.NetworkUtils;
import net.dravavan.android.imsmediaplayer.mobileop3.PlayerApp;
import net.dravavan.android.imsmediaplayer.mobileop3.event.PlayerConfigUpdateEvent;


/**
 * Fetches the player config of the stored machine name from the content server, caches the last
 * one returned and posts a PlayerConfigUpdateEvent when the server answers; the result (null when none was found or the
 * call failed) also goes to the listener. The fetch blocks the task's worker, so callers may wait
 * with get() even on the main thread.
 */
public class PlayerConfigGet extends AsyncTask<Void, Void, PlayerConfig> {

    public interface PlayerConfigListener {
        void onPostPlayerConfig(PlayerConfig playerConfig);
    }

    private PlayerConfigListener mListener;
    private String mMachineName;
    /**
     * Whether the server had a config; null when it gave no answer.
     */
    private Boolean mFound;

    public void setOnPlayerConfigListener(PlayerConfigListener listener) {
        mListener = listener;
    }

    @Override
    protected PlayerConfig doInBackground(Void... params) {
        mMachineName = PreferencesManager.getInstance().getMachineName();
        if (TextUtils.isEmpty(mMachineName)) {
            L.w("Machine name not found!");
            return null;
        }
        String macIP = NetworkUtils.getIPAddress(true) + " " + NetworkUtils.getMACAddress("wlan0") + " "
                + NetworkUtils.getMACAddress("eth0") + " sn_" + Build.SERIAL;
        try {
            GetPlayerConfigResult result = PlayerApp.getInstance().getImsContentServer()
                    .getPlayerConfig(new GetPlayerConfigRequestData(mMachineName, macIP));
            mFound = result != null && result.getConfigs() != null && !result.getConfigs().isEmpty();
            if (!mFound) {
                L.w("No player config found!");
                return null;
            }
            PlayerConfig playerConfig = result.getConfigs().get(result.getConfigs().size() - 1);
            PlayerConfigBackFile.getInstance().setPlayerConfig(playerConfig);
            return playerConfig;
        } catch (Exception e) {
            L.w("getPlayerConfig: " + e.getMessage(), e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(PlayerConfig playerConfig) {
        if (mFound != null) {
            PlayerApp.getInstance().getBus().post(new PlayerConfigUpdateEvent(mFound, mMachineName));
        }
        if (mListener != null) {
            mListener.onPostPlayerConfig(playerConfig);
        }
    }
}
