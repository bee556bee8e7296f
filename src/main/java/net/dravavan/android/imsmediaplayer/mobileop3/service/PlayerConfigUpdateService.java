/*
 * Handles intents one at a time on the IntentService worker thread and issues an asynchronous
 * getPlayerConfig call. The reply is handled in the Retrofit callback, which may run after
 * onHandleIntent has returned. A successful reply updates the shared PlayerConfigBackFile that
 * other services read the config from.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import java.util.concurrent.TimeUnit;

import net.dravavan.android.imsmediaplayer.common.model.PlayerConfigBackFile;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.config.GetPlayerConfigRequestData;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.config.GetPlayerConfigResult;
import net.dravavan.android.imsmediaplayer.common.utils.NetworkUtils;
import net.dravavan.android.imsmediaplayer.mobileop3.PlayerApp;
import net.dravavan.android.imsmediaplayer.mobileop3.event.PlayerConfigUpdateEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.utils.L;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Fetches the player config for the machine name in EXTRA_KEY_MACHINE_NAME, caches the last one
 * returned and posts a PlayerConfigUpdateEvent telling whether a config was found.
 */
public class PlayerConfigUpdateService extends IntentService {
    public static final String EXTRA_KEY_MACHINE_NAME = "EXTRA_KEY_MACHINE_NAME";
    /**
     * 1 minute between retries while no config is found
     */
    public static final long REPEAT_DELAY = TimeUnit.MINUTES.toMillis(1);

    /**
     * IntentService uses this name for its worker thread.
     */
    public PlayerConfigUpdateService() {
        super(PlayerConfigUpdateService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        L.v("onHandleIntent: " + intent);
        // A null intent or a missing or empty extra ends the call with no request and no event.
        final String machineName = intent == null ? null : intent.getStringExtra(EXTRA_KEY_MACHINE_NAME);
        if (TextUtils.isEmpty(machineName)) {
            L.w("Machine name not found!");
            return;
        }
        // same device description as MediaPlanUpdateService sends
        String macIP = NetworkUtils.getIPAddress(true) + " " + NetworkUtils.getMACAddress("wlan0") + " "
                + NetworkUtils.getMACAddress("eth0") + " " + "sn_" + Build.SERIAL;
        PlayerApp.getInstance().getImsContentServer().getPlayerConfig(new GetPlayerConfigRequestData(machineName, macIP),
                new Callback<GetPlayerConfigResult>() {
                    @Override
                    public void success(GetPlayerConfigResult result, Response response) {
                        // True only for a non-null result with a non-empty config list. Otherwise
                        // the cached config is not touched, so a config stored earlier stays in
                        // place.
                        boolean available = result != null && result.getConfigs() != null && !result.getConfigs().isEmpty();
                        if (available) {
                            // The last config in the list wins; with three configs, index 2 is
                            // stored.
                            PlayerConfigBackFile.getInstance().setPlayerConfig(
                                    result.getConfigs().get(result.getConfigs().size() - 1));
                        } else {
                            L.w("No player config found!");
                        }
                        // Posted for both outcomes with the requested machine name, so subscribers
                        // learn whether a config arrived.
                        PlayerApp.getInstance().getBus().post(new PlayerConfigUpdateEvent(available, machineName));
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // A network or HTTP error posts no PlayerConfigUpdateEvent, so subscribers
                        // hear nothing about this request.
                        L.w("getPlayerConfig: " + error.getMessage(), error);
                    }
                });
    }
}
