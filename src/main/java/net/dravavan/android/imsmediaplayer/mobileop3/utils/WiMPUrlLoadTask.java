/*
 * Builds a stream-url request for one track from the cached session and the API base url, sends it
 * as a blocking HTTP GET, and reads the "url" field of the JSON answer. Every failure (no session,
 * a status other than 200, an exception, an empty url) is logged and returns null, and the
 * connection is closed in the finally block on every path.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.utils;

import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.dravavan.android.imsmediaplayer.common.model.TidalSessionBackFile;
import net.dravavan.android.imsmediaplayer.common.model.tidal.TidalSessionResult;
import net.dravavan.android.imsmediaplayer.mobileop3.PlayerApp;

import org.json.JSONObject;

/**
 * Looks up TIDAL (formerly WiMP) stream urls.
 */
public class WiMPUrlLoadTask {

    /**
     * Sound quality asked for on every request.
     */
    private static final String SOUND_QUALITY = "HIGH";

    private WiMPUrlLoadTask() {
    }

    /**
     * GET {tidal_api_url}/tracks/{id}/streamUrl with the stored session. Blocks; call it off the
     * main thread. Null without a session or when the API gives no url.
     */
    public static String getTidalUrl(int trackId) {
        TidalSessionResult session = TidalSessionBackFile.getInstance().getTidalSession();
        // Without a session id the API cannot be called, so no request is sent.
        if (session == null || TextUtils.isEmpty(session.getSessionId())) {
            L.w("No TIDAL session");
            return null;
        }
        // The base url can be overridden in the default shared preferences; otherwise the built-in
        // default is used.
        String base = PreferenceManager.getDefaultSharedPreferences(PlayerApp.getInstance())
                .getString(PlayerApp.KEY_TIDAL_API_URL, PlayerApp.DEFAULT_TIDAL_API_URL);
        // Uri.Builder encodes the query values. For trackId 42 the result is base +
        // "/tracks/42/streamUrl?sessionId=…&countryCode=…&soundQuality=HIGH". The country code
        // falls back to "NO" when the session has none.
        String url = Uri.parse(base + "/tracks/" + trackId + "/streamUrl").buildUpon()
                .appendQueryParameter("sessionId", session.getSessionId())
                .appendQueryParameter("countryCode", TextUtils.isEmpty(session.getCountryCode()) ? "NO" : session.getCountryCode())
                .appendQueryParameter("soundQuality", SOUND_QUALITY).build().toString();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Connect and read each give up after 15 s, so a silent server does not hold the
            // calling thread for long.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // getResponseCode sends the request and waits for the status.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                L.w("streamUrl " + trackId + ": HTTP " + connection.getResponseCode());
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            // optString gives "" when the key is missing, so a missing url and an empty url both
            // become null.
            String streamUrl = new JSONObject(body.toString("UTF-8")).optString("url");
            return TextUtils.isEmpty(streamUrl) ? null : streamUrl;
        } catch (Exception e) {
            L.w("streamUrl " + trackId + ": " + e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
