package net.dravavan.android.imsmediaplayer.mobileop3.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import net.dravavan.android.imsmediaplayer.common.model.PlayerConfigBackFile;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.PlayerChannelSaveRequest;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.PlayerChannelSaveResult;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.auth.AuthorizeRequestData;
import net.dravavan.android.imsmediaplayer.common.settings.PreferencesManager;
import net.dravavan.android.imsmediaplayer.mobileop3.PlayerApp;
import net.dravavan.android.imsmediaplayer.mobileop3.R;
import net.dravavan.android.imsmediaplayer.mobileop3.TestSupport;
import net.dravavan.android.imsmediaplayer.mobileop3.event.ConnectionChangeEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.ui.activity.MainActivity;
import net.dravavan.android.imsmediaplayer.mobileop3.ui.activity.PlayerActivity;
import net.dravavan.android.imsmediaplayer.mobileop3.utils.PlayerConfigGet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start activity and its config dialog, against the stand-in: configuring the player, the
 * channel password, and the not-found and retry paths.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigDialogTest {
    private final PlayerApp app = PlayerApp.getInstance();
    private MainActivity mActivity;
    /**
     * Set only by openDialog; ok and text must not run before it.
     */
    private View mDialog;

    @Before
    public void setUp() throws Exception {
        // one test puts the player on another channel
        TestSupport.newStandIn();
        TestSupport.configure();
    }

    @Test
    public void configuredPlayerStartsStraightIntoThePlayer() throws Exception {
        // execute().get() blocks until the config is loaded, so MainActivity finds a config on
        // setup and goes straight to PlayerActivity.
        new PlayerConfigGet().execute().get();
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(mActivity.isFinishing());
        assertEquals(PlayerActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playerConfiguredThroughTheDialogOpensThePlayer() throws Exception {
        openDialog();
        assertEquals(TestSupport.standInUrl().substring("http://".length()), text(R.id.localServerUrlEditText));
        ok(TestSupport.MACHINE_NAME);
        TestSupport.waitFor("the config", () -> PlayerConfigBackFile.getInstance().getPlayerConfig() != null);
        assertEquals(101, PlayerConfigBackFile.getInstance().getPlayerConfig().getChannelId());
        assertEquals(app.getString(R.string.message_player_configured), latestMessage());
        // Moves main-looper time on 300 ms; by then the asserts below expect the activity
        // finishing and PlayerActivity started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(mActivity.isFinishing());
        // The player is started through the application context, so the intent is read from the
        // app's shadow and not the activity's.
        assertEquals(PlayerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playerFoundByTheSerialLookupOpensThePlayer() throws Exception {
        // An empty machine name leaves the dialog to find the player by the serial lookup.
        PreferencesManager.getInstance().setMachineName("");
        openDialog();
        app.getBus().post(new ConnectionChangeEvent());
        // the lookup runs 2 s later: the name by the device's serial, then its config
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The lookup's requests end off the main thread, so the test polls instead of idling.
        TestSupport.waitFor("the player", () -> mActivity.isFinishing());
        // The lookup stored the name it found.
        assertEquals(TestSupport.MACHINE_NAME, PreferencesManager.getInstance().getMachineName());
        assertEquals(PlayerActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void lookupOfAStoredPlayerLeavesTheMainThreadFreeWhileTheServerIsSlow() throws Exception {
        openDialog();
        // takes the request and never answers
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // Stored without a scheme, as the dialog's server field holds it.
            PreferencesManager.getInstance().setServerUrl("127.0.0.1:" + silent.getLocalPort());
            app.getBus().post(new ConnectionChangeEvent());
            long start = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // Two seconds of looper time must pass in under 10 s of wall time; a lookup waiting on
            // the silent socket in the main thread would hold idleFor far longer.
            assertTrue(System.currentTimeMillis() - start < 10000);
        }
    }

    @Test
    public void closedDialogStopsTheSerialLookup() throws Exception {
        PreferencesManager.getInstance().setMachineName("");
        ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class).setup();
        // Lets the dialog fragment attach before the lookup is triggered.
        shadowOf(Looper.getMainLooper()).idle();
        app.getBus().post(new ConnectionChangeEvent());
        // The activity is destroyed before the 2 s delay of the lookup has run.
        start.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Pending writes are awaited and the looper run again, so a name stored late would still
        // show in the assert.
        TestSupport.awaitFileWrites();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", PreferencesManager.getInstance().getMachineName());
    }

    @Test
    public void protectedChannelRefusesAWrongPasswordAndTakesTheRightOne() throws Exception {
        putPlayerOnChannel(102);
        openDialog();
        ok(TestSupport.MACHINE_NAME);
        // The password field appears once the config lookup finds the channel protected.
        TestSupport.waitFor("the password prompt", () -> mDialog.findViewById(R.id.passwordLayout).getVisibility() == View.VISIBLE);
        assertEquals("Stand-in protected", text(R.id.channelNameEditText));

        ((EditText) mDialog.findViewById(R.id.passwordEditText)).setText("0000");
        mDialog.findViewById(R.id.okTextView).performClick();
        TestSupport.waitFor("the refusal", () -> ((EditText) mDialog.findViewById(R.id.passwordEditText)).getError() != null);
        assertEquals(app.getString(R.string.label_error_wrong_password), ((EditText) mDialog.findViewById(R.id.passwordEditText)).getError().toString());
        // The wrong password stores no config.
        assertNull(PlayerConfigBackFile.getInstance().getPlayerConfig());

        ((EditText) mDialog.findViewById(R.id.passwordEditText)).setText("1234");
        mDialog.findViewById(R.id.okTextView).performClick();
        TestSupport.waitFor("the config", () -> PlayerConfigBackFile.getInstance().getPlayerConfig() != null);
        // The right password stores the config for channel 102.
        assertEquals(102, PlayerConfigBackFile.getInstance().getPlayerConfig().getChannelId());
    }

    @Test
    public void unknownPlayerIsReportedNotFound() throws Exception {
        openDialog();
        ok("NO-SUCH-PLAYER");
        String notFound = app.getString(R.string.message_player_config_not_found);
        TestSupport.waitFor("the not-found message", () -> notFound.equals(latestMessage()));
        // An unknown name stores no config.
        assertNull(PlayerConfigBackFile.getInstance().getPlayerConfig());
    }

    @Test
    public void lookupWithoutANetworkOffersARetryThatLoadsTheConfig() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored before the retry.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // No active network, so the lookup finds no connection and shows the retry dialog.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        openDialog();
        ok(TestSupport.MACHINE_NAME);
        String checkConnection = app.getString(R.string.message_check_internet_connection);
        TestSupport.waitFor("the retry dialog", () -> checkConnection.equals(latestMessage()));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Retry with the network back.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("the config", () -> PlayerConfigBackFile.getInstance().getPlayerConfig() != null);
    }

    private void openDialog() {
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the main looper so the dialog fragment's transaction has run and findFragmentByTag
        // finds it with a view.
        shadowOf(Looper.getMainLooper()).idle();
        mDialog = ((ConfigDialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("config_dialog")).getView();
    }

    private void ok(String machineName) {
        ((EditText) mDialog.findViewById(R.id.machineNameEditText)).setText(machineName);
        mDialog.findViewById(R.id.okTextView).performClick();
    }

    private String text(int id) {
        return ((TextView) mDialog.findViewById(id)).getText().toString();
    }

    private static String latestMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null before any dialog is shown, so waitFor lambdas can compare it with equals without a
        // null check.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /**
     * The stand-in's player STANDIN-PLAYER saved on another channel, as the channel list saves it.
     */
    private void putPlayerOnChannel(int channelId) throws Exception {
        // A synchronous login for the token the save request needs.
        double token = app.getImsContentServer().authorize(new AuthorizeRequestData("player@example.com", "PASSWORD_PLACEHOLDER")).getAuthToken();
        // Stays -1 until a callback runs; failure sets 0 and success the server's result, so
        // waitFor ends on either and the assert tells them apart.
        final int[] saved = {-1};
        app.getImsContentServer().savePlayerChannel(new PlayerChannelSaveRequest(token, 5001, channelId), new Callback<PlayerChannelSaveResult>() {
            @Override
            public void success(PlayerChannelSaveResult result, Response response) {
                saved[0] = result.getResult();
            }

            @Override
            public void failure(RetrofitError error) {
                saved[0] = 0;
            }
        });
        TestSupport.waitFor("the channel saved", () -> saved[0] >= 0);
        assertEquals(1, saved[0]);
    }
}
