/*
 * Builds one MediaFileStatus from the last TIDAL track held by PlayerApp, the cached player config
 * and the intent extras, then sends it asynchronously through the content server. The outcome is
 * only logged: nothing is retried and no event is posted.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.service;

import android.app.IntentService;
import android.content.Intent;

import net.dravavan.android.imsmediaplayer.common.model.PlayerConfigBackFile;
import net.dravavan.android.imsmediaplayer.common.model.config.PlayerConfig;
import net.dravavan.android.imsmediaplayer.common.model.media.MediaInfo;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.MediaFileStatus;
import net.dravavan.android.imsmediaplayer.mobileop3.PlayerApp;
import net.dravavan.android.imsmediaplayer.mobileop3.utils.L;

import org.joda.time.DateTime;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Reports the TIDAL track PlayerApp holds as the last one started (setLastTidalMediaInfo) as
 * played, from now until EXTRA_KEY_END_TIME, for the machine application in
 * EXTRA_KEY_MACHINE_APPLICATION_ID.
 */
public class ReportTidalMediaPlayedService extends IntentService {
    public static final String EXTRA_KEY_MACHINE_APPLICATION_ID = "EXTRA_KEY_MACHINE_APPLICATION_ID";
    public static final String EXTRA_KEY_END_TIME = "EXTRA_KEY_END_TIME";

    public ReportTidalMediaPlayedService() {
        super(ReportTidalMediaPlayedService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        L.v("onHandleIntent: " + intent);
        MediaInfo mediaInfo = PlayerApp.getInstance().getLastTidalMediaInfo();
        PlayerConfig playerConfig = PlayerConfigBackFile.getInstance().getPlayerConfig();
        // If any one of the three is missing, nothing is sent.
        if (intent == null || mediaInfo == null || playerConfig == null) {
            L.w("Nothing to report");
            return;
        }
        // Read as a serialized DateTime; an absent extra gives null, which is replaced by the
        // current time below.
        DateTime endTime = (DateTime) intent.getSerializableExtra(EXTRA_KEY_END_TIME);
        // The machine application ID extra falls back to the config's own ID. The local file's
        // existence is sent as a flag. Block IDs and the channel ID are narrowed to int.
        MediaFileStatus status = new MediaFileStatus(
                intent.getLongExtra(EXTRA_KEY_MACHINE_APPLICATION_ID, playerConfig.getMachineApplicationId()),
                mediaInfo.getMediaID(), mediaInfo.getLocalFile().exists(), endTime == null ? DateTime.now() : endTime,
                true, DateTime.now(), (int) mediaInfo.getMediaBlockId(), (int) mediaInfo.getPlayBlockId(),
                (int) playerConfig.getChannelId());
        // The reply body is ignored and only success or failure is logged.
        PlayerApp.getInstance().getImsContentServer().reportTidalMediaPlayed(status, new Callback<Response>() {
            @Override
            public void success(Response result, Response response) {
                L.d("reportTidalMediaPlayed success");
            }

            @Override
            public void failure(RetrofitError error) {
                L.w("reportTidalMediaPlayed: " + error.getMessage(), error);
            }
        });
    }
}
