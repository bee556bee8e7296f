/*
 * Runs on the IntentService worker thread and needs a player config cached in
 * PlayerConfigBackFile. It requests the designs for that config's channel asynchronously. A valid
 * reply first replaces the designs held by PlayerApp and then posts them on the bus.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.service;

import android.app.IntentService;
import android.content.Intent;

import net.dravavan.android.imsmediaplayer.common.model.PlayerConfigBackFile;
import net.dravavan.android.imsmediaplayer.common.model.config.PlayerConfig;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.ScreenDesignsGetRequestData;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.ScreenDesignsGetResult;
import net.dravavan.android.imsmediaplayer.mobileop3.PlayerApp;
import net.dravavan.android.imsmediaplayer.mobileop3.event.DisplayWidgetEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.utils.L;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Fetches the screen designs (widgets) of the configured channel, keeps them in PlayerApp and
 * posts a DisplayWidgetEvent with them.
 */
public class ScreenDesignsGetService extends IntentService {

    public ScreenDesignsGetService() {
        super(ScreenDesignsGetService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        L.v("onHandleIntent: " + intent);
        PlayerConfig playerConfig = PlayerConfigBackFile.getInstance().getPlayerConfig();
        // Without a cached config, nothing is requested.
        if (playerConfig == null) {
            L.w("Player config not found!");
            return;
        }
        PlayerApp.getInstance().getImsContentServer().getScreenDesigns(
                new ScreenDesignsGetRequestData(playerConfig.getChannelId()),
                new Callback<ScreenDesignsGetResult>() {
                    @Override
                    public void success(ScreenDesignsGetResult result, Response response) {
                        // A null result or a null list leaves the designs already in PlayerApp
                        // unchanged and posts no event. An empty list passes this check and is
                        // stored and posted.
                        if (result == null || result.getScreenDesignDTOs() == null) {
                            L.w("No screen designs found!");
                            return;
                        }
                        // Stored before the event, so a subscriber reading PlayerApp sees the new
                        // list.
                        PlayerApp.getInstance().setScreenDesignDTOs(result.getScreenDesignDTOs());
                        PlayerApp.getInstance().getBus().post(new DisplayWidgetEvent(result.getScreenDesignDTOs()));
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // A failed request is only logged; no event is posted.
                        L.w("getScreenDesigns: " + error.getMessage(), error);
                    }
                });
    }
}
