/*
 * Runs DBServer on a free loopback port for the app set up by TestSupport.configure(), and talks
 * to it over real HTTP through open(), post(), get() and reply(), which return the status and the
 * body as strings. authenticate() obtains a token, which most calls then send with api_version 610
 * in a JSON body; json() asserts status 200 before parsing. Events that DBServer posts on the
 * app's bus reach the @Subscribe methods, which append them to mEvents in arrival order; tests
 * wait for them with TestSupport.waitFor, because they arrive through the main looper.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.network.http;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dravavan.android.imsmediaplayer.common.model.PlayerCommand;
import net.dravavan.android.imsmediaplayer.common.model.PlayerConfigBackFile;
import net.dravavan.android.imsmediaplayer.common.model.TidalSessionBackFile;
import net.dravavan.android.imsmediaplayer.common.model.media.MediaInfo;
import net.dravavan.android.imsmediaplayer.common.settings.PreferencesManager;
import net.dravavan.android.imsmediaplayer.common.utils.FileUtils;
import net.dravavan.android.imsmediaplayer.mobileop3.PlayerApp;
import net.dravavan.android.imsmediaplayer.mobileop3.TestSupport;
import net.dravavan.android.imsmediaplayer.mobileop3.db.table.MediaPlanTable;
import net.dravavan.android.imsmediaplayer.mobileop3.event.PlayerCommandEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.event.SetTrackVolumeEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.event.ShowIdEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.receiver.TurnOffReceiver;
import net.dravavan.android.imsmediaplayer.mobileop3.service.MediaDownloadService;
import net.dravavan.android.imsmediaplayer.mobileop3.service.MediaPlanUpdateService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * DBServer, the player's LAN API, over real HTTP on a free loopback port, with the app configured
 * from the stand-in (whose users' tokens DBServer hands out).
 */
@RunWith(RobolectricTestRunner.class)
public class DBServerTest {
    /**
     * App returned by configure(), used for its bus, services, content resolver and system
     * services.
     */
    private PlayerApp mApp;
    private DBServer mServer;
    private String mBase;
    /**
     * Bus events received, in order; JUnit makes a new instance per test, so each test starts with
     * it empty.
     */
    private final List<Object> mEvents = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // one test puts the player on another channel
        TestSupport.newStandIn();
        // After newStandIn(), configure() starts a new server on a new port for every test.
        mApp = TestSupport.configure();
        // DBServer gets a free port of its own, separate from the content server's.
        int port = TestSupport.freePort();
        mServer = new DBServer(mApp, port);
        mServer.start();
        mBase = "http://127.0.0.1:" + port;
        // Registers this instance, so its @Subscribe methods receive the events DBServer posts.
        mApp.getBus().register(this);
    }

    @After
    public void tearDown() {
        // Frees the port; the next setUp starts a new server.
        mServer.stop();
    }

    @Test
    public void authenticateHandsOutAndKeepsTheContentServersToken() throws Exception {
        double token = authenticate();

        assertTrue(token > 0);
        // The token handed out is also stored in the preferences' token map, keyed by the same
        // double.
        assertTrue(PreferencesManager.getInstance().getAuthTokens().containsKey(token));
        // a kept token is accepted in place of the password
        assertEquals(token, json(post("/remote/authenticate", "{\"api_version\":610,\"auth_token\":" + token + "}"))
                .get("auth_token").getAsDouble(), 0);
    }

    @Test
    public void customerInfoTellsTheStoredLocationAndChannel() throws Exception {
        // fetchPlan() stores the config and location that get_customer_info reports.
        TestSupport.fetchPlan();

        // A GET carrying api_version in the query string and no token.
        JsonObject info = json(get("/remote/get_customer_info?api_version=610"));

        // Expected values come from the sample data the content server serves.
        assertEquals(7, info.get("customer_id").getAsLong());
        assertEquals("Stand-in Customer", info.get("customer_name").getAsString());
        assertEquals(1, info.get("location_id").getAsLong());
        assertEquals(101, info.get("channel_id").getAsLong());
    }

    @Test
    public void sendCommandPostsAKnownCommandAndRefusesAnUnknownOne() throws Exception {
        // neither a command nor the crash is taken without a valid token
        assertEquals("401", post("/send_command", "{\"command\":4}")[0]);
        // The crash endpoint refuses a token that was never handed out.
        assertEquals("401", post("/remote/crash", "{\"auth_token\":1}")[0]);
        // Start of every later body; each use appends the command number and the closing brace,
        // giving e.g. ...,"command":4}.
        String token = "{\"auth_token\":" + authenticate() + ",\"command\":";

        // Accepted with result true; the event, checked below, is PlayerCommand.PLAY.
        assertTrue(json(post("/send_command", token + "4}")).get("result").getAsBoolean());
        TestSupport.waitFor("the command event", () -> !mEvents.isEmpty());
        assertEquals(PlayerCommand.PLAY, ((PlayerCommandEvent) mEvents.get(0)).getCommand());

        // An unknown command number gets 400, not 401, since the token is valid.
        assertEquals("400", post("/send_command", token + "99}")[0]);
    }

    @Test
    public void saveConfigSavesAtTheContentServerAndFetchesTheNewChannelsPlan() throws Exception {
        TestSupport.fetchPlan();
        // The intent of the plan service's last start, kept so a new start can be told apart by
        // identity.
        Intent running = TestSupport.lastStarted(MediaPlanUpdateService.class);
        // Asks for channel 102 with group 3 and member 4, for application APP-5001.
        String body = "{\"api_version\":610,\"auth_token\":" + authenticate() + ",\"id\":\"APP-5001\","
                + "\"player\":{\"MachineName\":\"STANDIN-PLAYER\",\"ChannelID\":102,\"GroupID\":3,\"GroupMemberID\":4}}";

        // DBServer answers true once the content server has saved the config.
        assertTrue(json(post("/remote/save_config", body)).get("result").getAsBoolean());
        // the plan is fetched again at once, not at the next poll
        TestSupport.waitFor("the plan update", () -> TestSupport.lastStarted(MediaPlanUpdateService.class) != running);
        // Robolectric only records the start, so the service is run here.
        TestSupport.runStartedService(MediaPlanUpdateService.class);
        // Waits until the first entry of the plan held in the static field has media ID 2001.
        TestSupport.waitFor("channel 102's plan", () -> MediaPlanUpdateService.mOldMediaPlan.getMediaInfos().get(0).getMediaID() == 2001);
        // The new channel, group and member are stored locally as well.
        assertEquals(102, PlayerConfigBackFile.getInstance().getPlayerConfig().getChannelId());
        assertEquals(3, PreferencesManager.getInstance().getGroupId());
        assertEquals(4, PreferencesManager.getInstance().getGroupMemberId());
        // an application the content server does not know is not saved
        assertFalse(json(post("/remote/save_config", body.replace("APP-5001", "APP-0"))).get("result").getAsBoolean());
    }

    @Test
    public void mediaPlanListsTheStoredPlanOfTheChannel() throws Exception {
        TestSupport.fetchPlan();

        // Posts the minimal body of version and token.
        JsonObject plan = json(post("/remote/get_mediaplan", tokenBody(authenticate())));

        assertEquals("Stand-in mixed", plan.get("channel_name").getAsString());
        // The stored plan lists ten entries.
        assertEquals(10, plan.getAsJsonArray("media_plan").size());
    }

    @Test
    public void wrongApiVersionAndUnknownTokenAreRefused() throws Exception {
        double token = authenticate();

        // api_version 600 against the server's 610 gives 403 with a body that names both versions.
        String[] wrongVersion = post("/remote/get_mediaplan", "{\"api_version\":600,\"auth_token\":" + token + "}");
        assertEquals("403", wrongVersion[0]);
        // The body is also the message, so a failure shows what the server said.
        assertTrue(wrongVersion[1], wrongVersion[1].contains("610") && wrongVersion[1].contains("600"));
        // A GET with no api_version is refused with 403 as well.
        assertEquals("403", get("/remote/get_customer_info")[0]);
        // token + 1 was never handed out, so the call gets 401.
        assertEquals("401", post("/remote/get_mediaplan", tokenBody(token + 1))[0]);
    }

    @Test
    public void aLoginTheContentServerRefusesGetsNoToken() throws Exception {
        // A login that the content server refuses ends in 401, and no token is stored.
        assertEquals("401", post("/remote/authenticate",
                "{\"api_version\":610,\"username\":\"player@example.com\",\"password\":\"wrong\"}")[0]);

        // -1 is never a token handed out (tokens are positive, as the first test checks).
        assertEquals("401", post("/remote/get_asset_info", tokenBody(-1))[0]);
    }

    @Test
    public void logoutEndsTheToken() throws Exception {
        double token = authenticate();

        // Logout answers true.
        assertTrue(json(post("/remote/logout", tokenBody(token))).get("result").getAsBoolean());

        // After logout, the same token gets 401.
        assertEquals("401", post("/remote/get_asset_info", tokenBody(token))[0]);
    }

    @Test
    public void assetInfoDescribesThisPlayer() throws Exception {
        // fetchPlan() stores the config that supplies the machine name.
        TestSupport.fetchPlan();

        JsonObject asset = json(post("/remote/get_asset_info", tokenBody(authenticate())));

        assertEquals("STANDIN-PLAYER", asset.get("machine_name").getAsString());
        // The build version is fixed by the app's build.
        assertEquals("2.0.610.610", asset.get("build_version_name").getAsString());
        // The resolution is given as width x height, in digits only.
        assertTrue(asset.get("screen_resolution").getAsString().matches("\\d+x\\d+"));
    }

    @Test
    public void showIdPostsTheEventAndDisableMonitorLocksTheScreenThroughDeviceAdmin() throws Exception {
        double token = authenticate();

        // Asks to show the ID for 5; the event carries the same duration.
        assertTrue(json(post("/remote/show_id", "{\"api_version\":610,\"auth_token\":" + token + ",\"show_id\":true,\"duration\":5}"))
                .get("result").getAsBoolean());
        TestSupport.waitFor("the show-id event", () -> !mEvents.isEmpty());
        assertEquals(5, ((ShowIdEvent) mEvents.get(0)).getDuration());

        // With no active device admin, disable_monitor answers false.
        assertFalse(json(post("/remote/disable_monitor", tokenBody(token))).get("result").getAsBoolean());

        // Marks TurnOffReceiver as an active device admin, as granting it in the settings would.
        shadowOf((DevicePolicyManager) mApp.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(mApp, TurnOffReceiver.class));
        // PlayerActivity is started before the second request.
        TestSupport.startPlayer(new ArrayList<>());
        // With the admin active and the player running, the request succeeds.
        assertTrue(json(post("/remote/disable_monitor", tokenBody(token))).get("result").getAsBoolean());
        KeyguardManager keyguard = (KeyguardManager) mApp.getSystemService(Context.KEYGUARD_SERVICE);
        // The keyguard reports locked only after the main looper has run.
        TestSupport.waitFor("the lock", keyguard::isKeyguardLocked);
    }

    @Test
    public void previewAndMonitorInfoComeFromThePlayerScreen() throws Exception {
        double token = authenticate();
        // With no player screen yet, get_preview gives 403.
        assertEquals("403", post("/remote/get_preview", "{\"api_version\":610,\"auth_token\":" + token + ",\"width\":100}")[0]);

        // Stores a config for channel 101 with content type V.
        TestSupport.storeConfig("{\"MachineName\":\"STANDIN-PLAYER\",\"ChannelID\":101,\"ContentType\":\"V\"}");
        // Puts the sample picture where plan entries expect their files.
        Files.copy(new File("stubs/standin/sample/files/picture.png"), new File(FileUtils.getMediaStorageDirectory(), "picture.png"));
        // One plan entry, media 1, showing picture.png.
        TestSupport.insertPlan(TestSupport.planEntry("\"MediaID\":1,\"FileName\":\"picture.png\""));
        List<String> shown = new ArrayList<>();
        View screen = TestSupport.startPlayer(shown).getWindow().getDecorView();
        // Runs the player clock until ImageFragment shows media 1.
        TestSupport.runPlayerUntil("the picture", () -> shown.contains("ImageFragment 1"));

        // Read through open() rather than post(), because the reply is a JPEG, not text.
        HttpURLConnection preview = open("/remote/get_preview", "{\"api_version\":610,\"auth_token\":" + token + ",\"width\":100}");
        assertEquals("image/jpeg", preview.getContentType());
        Bitmap bitmap = BitmapFactory.decodeStream(preview.getInputStream());
        assertEquals(100, bitmap.getWidth());
        // The height keeps the screen's aspect ratio: a 1280×720 screen gives round(100 × 720 /
        // 1280) = round(56.25) = 56.
        assertEquals(Math.round(100f * screen.getHeight() / screen.getWidth()), bitmap.getHeight());
        // A GET with neither token nor version is refused.
        assertEquals("403", get("/remote/get_preview")[0]);
        // Monitor info reports the configured machine name.
        assertEquals("STANDIN-PLAYER", json(post("/remote/get_monitor_info", tokenBody(token))).get("player_name").getAsString());
    }

    @Test
    public void mailMachineInfoSendsTheLocalStateThroughTheContentServer() throws Exception {
        TestSupport.fetchPlan();
        double token = authenticate();

        // One recipient address gives result true.
        assertTrue(json(post("/remote/mail_machine_info", "{\"api_version\":610,\"auth_token\":" + token
                + ",\"emails\":[\"owner@example.com\"]}")).get("result").getAsBoolean());
        // the content server sends no mail without an address
        assertFalse(json(post("/remote/mail_machine_info", "{\"api_version\":610,\"auth_token\":" + token
                + ",\"emails\":[]}")).get("result").getAsBoolean());
    }

    @Test
    public void tidalRemoteTellsTheStateAndSetsTheVolume() throws Exception {
        TestSupport.fetchPlan();

        // An empty POST body; this endpoint needs no token.
        JsonObject remote = json(post("/tidal_remote", ""));
        // The location stored by fetchPlan().
        assertEquals(1, remote.getAsJsonObject("location").get("LocationID").getAsLong());
        assertEquals("STANDIN-PLAYER", remote.getAsJsonObject("asset_info").get("machine_name").getAsString());

        // Answers 200; the volume reaches the app as a bus event.
        assertEquals("200", post("/tidal_remote_set_volume", "{\"volume\":30}")[0]);
        TestSupport.waitFor("the volume event", () -> !mEvents.isEmpty());
        assertEquals(30, ((SetTrackVolumeEvent) mEvents.get(0)).getVolume());
        // a volume sent as a decimal number is taken whole, without failing the app
        assertEquals("200", post("/tidal_remote_set_volume", "{\"volume\":40.5}")[0]);
        // Waits for the second event specifically, since the first is still in the list.
        TestSupport.waitFor("the second volume event", () -> mEvents.size() == 2);
        // 40.5 becomes 40: the fraction is dropped.
        assertEquals(40, ((SetTrackVolumeEvent) mEvents.get(1)).getVolume());
    }

    @Test
    public void wimpStreamsTheDownloadedTidalTrackDecrypted() throws Exception {
        // A session from a login through the app's TIDAL client is stored before the download.
        TidalSessionBackFile.getInstance().setTidalSession(mApp.getTidalAPI().login("tidal@example.com", "tidal-pass", "t"));
        ContentValues track = new ContentValues();
        // One track row, media 70001 of the WIMP media type with file name 70001, inserted
        // straight into the plan table.
        track.put(MediaInfo.Columns.MEDIA_ID.getName(), 70001);
        track.put(MediaInfo.Columns.MEDIA_TYPE_ID.getName(), MediaInfo.WIMP_MEDIATYPEID);
        track.put(MediaInfo.Columns.FILE_NAME.getName(), "70001");
        mApp.getContentResolver().insert(MediaPlanTable.CONTENT_URI, track);
        // The track's ID is listed as a running task before the download service starts.
        mApp.getRunningTasks().add("70001");
        mApp.startService(new android.content.Intent(mApp, MediaDownloadService.class).setAction(MediaDownloadService.ACTION_DOWNLOAD));
        // The start is only recorded, so it is run here.
        TestSupport.runStartedService(MediaDownloadService.class);
        // Waits until the app reports no download in progress.
        TestSupport.waitFor("the track", () -> !mApp.isDownloading());
        // The stored file name is wimp_ plus the file name plus .m4a.
        File file = new File(FileUtils.getMediaStorageDirectory(), "wimp_70001.m4a");
        byte[] tone = Files.toByteArray(new File("stubs/standin/sample/files/tone.wav"));
        // Only the first tone.length bytes are compared; the test needs them to differ from the
        // plain WAV.
        assertFalse(Arrays.equals(tone, Arrays.copyOf(Files.toByteArray(file), tone.length))); // stored encrypted

        // Before setWiMPPath there is no track, so the request gets 403.
        assertEquals("403", get("/wimp?api_version=610")[0]); // no track chosen
        mApp.setWiMPPath(file.getPath());
        // A GET with no body; the file chosen above is streamed.
        HttpURLConnection wimp = (HttpURLConnection) new URL(mBase + "/wimp?api_version=610").openConnection();

        // Served with the audio/mp4 content type.
        assertEquals("audio/mp4", wimp.getContentType());
        try (InputStream in = wimp.getInputStream()) {
            // The streamed bytes equal the plain WAV exactly, so the file is decrypted as it is
            // sent.
            assertArrayEquals(tone, ByteStreams.toByteArray(in));
        }
    }

    @Subscribe
    public void onPlayerCommand(PlayerCommandEvent event) {
        mEvents.add(event);
    }

    @Subscribe
    public void onShowId(ShowIdEvent event) {
        mEvents.add(event);
    }

    @Subscribe
    public void onSetTrackVolume(SetTrackVolumeEvent event) {
        mEvents.add(event);
    }

    /**
     * Logs in with the sample user's credentials; any status but 200 fails the test, with the body
     * as the message.
     */
    private double authenticate() throws Exception {
        String[] reply = post("/remote/authenticate",
                "{\"api_version\":610,\"username\":\"player@example.com\",\"password\":\"PASSWORD_PLACEHOLDER\"}");
        assertEquals(reply[1], "200", reply[0]);
        // The token arrives as a JSON number, read as a double.
        return json(reply).get("auth_token").getAsDouble();
    }

    /**
     * The minimal body that most endpoints need: version 610 and the token.
     */
    private static String tokenBody(double token) {
        return "{\"api_version\":610,\"auth_token\":" + token + "}";
    }

    private static JsonObject json(String[] reply) {
        // Asserts 200 first, with the body as the message, so a refused call fails here rather
        // than while parsing.
        assertEquals(reply[1], "200", reply[0]);
        return JsonParser.parseString(reply[1]).getAsJsonObject();
    }

    private HttpURLConnection open(String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(mBase + path).openConnection();
        // A null body leaves a plain GET; any body, even "", sets doOutput, which turns the
        // request into a POST with a JSON content type.
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return connection;
    }

    /** {status, body} of a POST. */
    private String[] post(String path, String body) throws Exception {
        return reply(open(path, body));
    }

    private String[] get(String path) throws Exception {
        return reply(open(path, null));
    }

    private static String[] reply(HttpURLConnection connection) throws Exception {
        // getResponseCode sends the request and waits for the status.
        int status = connection.getResponseCode();
        // Statuses of 400 and above carry their body on the error stream, since getInputStream
        // throws for them.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        // A missing stream gives an empty body.
        String body = in == null ? "" : new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8);
        return new String[]{String.valueOf(status), body};
    }
}
