/*
 * Sends one machine-application attribute to the content server without blocking the caller. The
 * auth token comes from preferences and the machine application id from the player config. The
 * request is built from these together with the attribute id and value. Success and failure are
 * only logged, so the caller never learns the outcome.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.utils;

import net.dravavan.android.imsmediaplayer.common.model.PlayerConfigBackFile;
import net.dravavan.android.imsmediaplayer.common.model.config.PlayerConfig;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.MachineApplicationAttributeSaveRequest;
import net.dravavan.android.imsmediaplayer.common.settings.PreferencesManager;
import net.dravavan.android.imsmediaplayer.mobileop3.PlayerApp;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Content server calls made from several screens.
 */
public class DravavanApiUtil {

    private DravavanApiUtil() {
    }

    /**
     * Saves one attribute of this machine application (e.g. 1125, the volume) on the content
     * server. Returns at once; skipped without an auth token or a player config.
     */
    public static void reportMachineApplicationAttributes(final int attributeId, final String value) {
        // The token is held as a double, and -1 marks that none is stored.
        double authToken = PreferencesManager.getInstance().getAuthToken();
        PlayerConfig playerConfig = PlayerConfigBackFile.getInstance().getPlayerConfig();
        // Both values are needed to build the request, so a missing one skips the call and only
        // logs it.
        if (authToken == -1 || playerConfig == null) {
            L.v("Attribute " + attributeId + " not reported: no auth token or player config");
            return;
        }
        // The callbacks are final-captured, so the attribute id and value appear in the later log
        // lines.
        PlayerApp.getInstance().getImsContentServer().saveMachineApplicationAttribute(
                new MachineApplicationAttributeSaveRequest(authToken, playerConfig.getMachineApplicationId(), attributeId, value),
                new Callback<Response>() {
                    @Override
                    public void success(Response result, Response response) {
                        L.d("Attribute " + attributeId + " saved: " + value);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // A failure is only logged, and the attribute is not retried here.
                        L.w("saveMachineApplicationAttribute: " + error.getMessage(), error);
                    }
                });
    }
}
