/*
 * At creation, starts a two-thread scheduled executor running two fixed-delay loops that begin at
 * once: one long-polls the hub and one posts heartbeats. Each poll reply, a JSON array, is
 * dispatched message by message to onMessage, which maps the method name to a bus event. Events go
 * through a main-looper Handler so subscribers get them on the main thread. Binding returns a
 * LocalBinder holding a direct reference to the service, and onDestroy stops both loops.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.common.io.CharStreams;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.PostitData;
import net.dravavan.android.imsmediaplayer.common.settings.PreferencesManager;
import net.dravavan.android.imsmediaplayer.common.utils.Constants;
import net.dravavan.android.imsmediaplayer.common.utils.parser.DotNetDateTimeAdapter;
import net.dravavan.android.imsmediaplayer.mobileop3.PlayerApp;
import net.dravavan.android.imsmediaplayer.mobileop3.event.DisableMonitorEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.event.HeartbeatSentEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.event.PostitWindowShowEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.event.ReconnectOMNIHubEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.event.RemoteButtonEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.event.ShowIdEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.event.StreamingLiveEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.utils.L;
import net.dravavan.android.imsmediaplayer.mobileop3.utils.UIUtils;

import org.joda.time.DateTime;

/**
 * Connection to the OMNIhub while bound: long-polls {service url}/omnihub/poll for the hub's
 * messages ({"Method": …, "Args": […]}) and turns each into its bus event, and sends a heartbeat
 * every HEARTBEAT_DELAY, recording its time.
 */
public class SignalRService extends Service {
    /**
     * The heartbeat period, counted from the end of one heartbeat to the start of the next.
     */
    public static final long HEARTBEAT_DELAY = TimeUnit.MINUTES.toMillis(1);
    /**
     * Pause between two polls; the hub itself holds a poll until a message is queued.
     */
    private static final long POLL_DELAY = TimeUnit.SECONDS.toMillis(1);
    /**
     * Used for both the connect and the read timeout. A poll the hub holds longer than 60 s ends
     * in a read timeout, which is logged, and the next poll follows after POLL_DELAY.
     */
    private static final int TIMEOUT = (int) TimeUnit.SECONDS.toMillis(60);

    private final IBinder mBinder = new LocalBinder();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Reads DateTime fields, such as those in Postit payloads, with DotNetDateTimeAdapter.
     */
    private final Gson mGson = new GsonBuilder()
            .registerTypeAdapter(DateTime.class, new DotNetDateTimeAdapter())
            .create();
    /**
     * Created in onCreate and shut down in onDestroy; it is never recreated.
     */
    private ScheduledExecutorService mExecutorService;

    /**
     * In-process binder; clients cast it and call getService to reach this instance.
     */
    public class LocalBinder extends Binder {
        public SignalRService getService() {
            return SignalRService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        L.v(SignalRService.class.getSimpleName() + " created.");
        // Two threads let a poll that the hub is holding run without delaying heartbeats.
        // scheduleWithFixedDelay waits for each run to finish, so polls never overlap one another,
        // and heartbeats never overlap one another.
        mExecutorService = Executors.newScheduledThreadPool(2);
        mExecutorService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                poll();
            }
        }, 0, POLL_DELAY, TimeUnit.MILLISECONDS);
        mExecutorService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                sendHeartbeat();
            }
        }, 0, HEARTBEAT_DELAY, TimeUnit.MILLISECONDS);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Interrupts both loops; no further polls or heartbeats run for this instance.
        mExecutorService.shutdownNow();
    }

    private void poll() {
        // Everything is caught because a scheduled task that throws has its later runs cancelled
        // by the executor. An exception in one message also skips the rest of that reply.
        try {
            String machineName = PreferencesManager.getInstance().getMachineName();
            // The machine name is URL-encoded into the query. The reply must be a JSON array, or
            // parsing throws and is caught below.
            String reply = request("/omnihub/poll?machineName=" + URLEncoder.encode(machineName, "UTF-8"), null);
            for (JsonElement message : JsonParser.parseString(reply).getAsJsonArray()) {
                onMessage(message.getAsJsonObject());
            }
        } catch (Exception e) {
            L.w("OMNIhub poll: " + e.getMessage());
        }
    }

    private void sendHeartbeat() {
        try {
            request("/omnihub/heartbeat", mGson.toJson(Collections.singletonMap("machineName",
                    PreferencesManager.getInstance().getMachineName())));
            // The time is recorded and the event posted only after the hub answers 200, because
            // request throws otherwise.
            PreferencesManager.getInstance().setLastHeartbeatTime(System.currentTimeMillis());
            post(new HeartbeatSentEvent());
        } catch (Exception e) {
            L.w("OMNIhub heartbeat: " + e.getMessage());
        }
    }

    /**
     * Args, by method: ShowId [show, duration ms], DisableMonitor [duration ms], Postit [PostitData], StreamingLive [live override on],
     * RemoteButton [button (RemoteButtonEvent.RemoteButton's text), volume 0–100 for volume_set]; Reconnect takes none.
     */
    private void onMessage(JsonObject message) {
        // A message without "Method" throws here, and poll catches it.
        String method = message.get("Method").getAsString();
        // A missing "Args" becomes an empty array, so the defaults in the cases below apply.
        JsonArray args = message.has("Args") ? message.getAsJsonArray("Args") : new JsonArray();
        L.v("OMNIhub message: " + message);
        switch (method) {
            case "ShowId":
                // No args means show and the default duration. For example, [false] gives false
                // with the default duration, and [true, 5000] gives true with 5000.
                post(new ShowIdEvent(args.size() == 0 || args.get(0).getAsBoolean(),
                        args.size() > 1 ? args.get(1).getAsLong() : Constants.SHOW_ID_DURATION));
                break;
            case "DisableMonitor":
                post(new DisableMonitorEvent(args.size() > 0 ? args.get(0).getAsLong() : Constants.DISABLE_MONITOR__DURATION));
                break;
            case "Postit":
                // Needs its first argument; an empty Args throws IndexOutOfBoundsException, which
                // poll catches.
                post(new PostitWindowShowEvent(mGson.fromJson(args.get(0), PostitData.class)));
                break;
            case "StreamingLive":
                // The override is set before the event so handlers read the new value; no argument
                // means on.
                PlayerApp.getInstance().setLiveOverride(args.size() == 0 || args.get(0).getAsBoolean());
                post(new StreamingLiveEvent());
                break;
            case "RemoteButton":
                // The button name is required; the second value is passed on as a string, or null
                // when absent.
                post(new RemoteButtonEvent(args.get(0).getAsString(), args.size() > 1 ? args.get(1).getAsString() : null));
                break;
            case "Reconnect":
                post(new ReconnectOMNIHubEvent());
                break;
            default:
                // Unknown methods are logged and otherwise ignored.
                L.w("Unknown OMNIhub method: " + method);
        }
    }

    private void post(final Object event) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                PlayerApp.getInstance().getBus().post(event);
            }
        });
    }

    /**
     * GET, or POST of a JSON body; answers the reply body, throws unless the hub answers 200.
     */
    private String request(String path, String body) throws IOException {
        // The base URL is fetched from UIUtils on every call.
        HttpURLConnection connection = (HttpURLConnection) new URL(UIUtils.getServiceUrl(true) + path).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        try {
            if (body != null) {
                // Enabling output makes HttpURLConnection send a POST; the body is written and its
                // stream closed before the response code is read.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Any code other than 200, including other 2xx codes, throws.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStreamReader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                return CharStreams.toString(reader);
            }
        } finally {
            // Runs after the reply has been read, or after an exception.
            connection.disconnect();
        }
    }
}
