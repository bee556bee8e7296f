package net.dravavan.android.imsmediaplayer.mobileop3.service;

import android.app.IntentService;
import android.content.Intent;

import java.util.concurrent.TimeUnit;

import net.dravavan.android.imsmediaplayer.common.model.DbMachineLocation;
import net.dravavan.android.imsmediaplayer.common.model.LocationServiceHoursBackFile;
import net.dravavan.android.imsmediaplayer.common.model.MachineDbLocationBackFile;
import net.dravavan.android.imsmediaplayer.common.model.PlayerConfigBackFile;
import net.dravavan.android.imsmediaplayer.common.model.config.PlayerConfig;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.LocationServiceHourGetReqestData;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.LocationServiceHourGetResult;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.auth.AuthorizeRequestData;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.auth.AuthorizeResult;
import net.dravavan.android.imsmediaplayer.common.network.api.ImsContentServer;
import net.dravavan.android.imsmediaplayer.common.settings.PreferencesManager;
import net.dravavan.android.imsmediaplayer.mobileop3.PlayerApp;
import net.dravavan.android.imsmediaplayer.mobileop3.event.PlayMediaEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.utils.L;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Service to periodically retrieve the Location service hours
 */
public class LocationServiceHoursService extends IntentService {
    /**
     * 15 minutes delay between each triggers in ms
     */
    public static final long REPEAT_DELAY = TimeUnit.MINUTES.toMillis(15);

    private ImsContentServer mImsContentServer;

    private double authToken = PreferencesManager.getInstance().getAuthToken();

    public LocationServiceHoursService() {
        super(LocationServiceHoursService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        L.v(LocationServiceHoursService.class.getSimpleName() + " created.");
        mImsContentServer = PlayerApp.getInstance().getImsContentServer();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        L.v("onHandleIntent: " + intent);

        PreferencesManager.getInstance().setLastCheck(System.currentTimeMillis());

        if (authToken == -1) {
            getAuthToken();
        }

        getLocationServiceHours();
    }

    private void getAuthToken() {
        try {
            AuthorizeResult authorizeResult = mImsContentServer.authorize(
                    new AuthorizeRequestData("player@vendor.example", "PASSWORD_PLACEHOLDER"));

            if (!(authorizeResult.getAuthToken() < 0)) {
                PreferencesManager.getInstance().setAuthToken(authorizeResult.getAuthToken());
                authToken = authorizeResult.getAuthToken();
            }

        } catch (Exception e) {
            L.w("getAuthToken: " + e.getMessage(), e);
        }
    }

    private void getLocationServiceHours() {
        DbMachineLocation location = MachineDbLocationBackFile.getInstance().getDbMachineLocation();

        if (authToken != -1 && location != null) {
            mImsContentServer.getLocationServiceHours(
                    new LocationServiceHourGetReqestData(authToken, (int) location.getLocationID()),
                    new Callback<LocationServiceHourGetResult>() {
                        @Override
                        public void success(LocationServiceHourGetResult result, Response response) {
                            L.d("success");

                            if (result.getLocationServiceHour() == null) {
                                L.w("No location service hours found!");

                            } else {
                                PreferencesManager.getInstance()
                                        .setActual24_7(result.getLocationServiceHour().is24_7());

                                PlayerConfig config = PlayerConfigBackFile.getInstance().getPlayerConfig();
                                if (config != null && !config.isScreenControl()) {
                                    result.getLocationServiceHour().set24_7(true);
                                }

                                LocationServiceHoursBackFile.getInstance()
                                        .setLocationServiceHours(result.getLocationServiceHour());

                                PlayerApp.getInstance().getBus().post(new PlayMediaEvent());
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            L.w("getLocationServiceHours: " + error.getMessage(), error);
                        }
                    });
        }
    }
}
