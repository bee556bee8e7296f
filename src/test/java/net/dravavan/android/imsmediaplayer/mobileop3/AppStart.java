/*
 * Runs the whole app inside one Robolectric test in wall-clock time. start() prepares preferences,
 * the bound service and the optional device admin, fills in the configuration dialog, then loops:
 * each turn calls idle() with the real nanoseconds since the last turn, and calls shot() every
 * SHOT_EVERY ms, until the time limit passes or no activity is left. Each turn, idle() reads the
 * start, stop and bind requests that ShadowApplication recorded and keeps the activity stack and
 * the service controllers in step with them. hostViews() walks every window's tree to give views
 * the surface, page load or playback the shadows lack, with play() and media() supplying a working
 * MediaPlayer; the pages, videos and surfaces collections remember what was already handled, so
 * each view is acted on once per change.
 */
package net.dravavan.android.imsmediaplayer.mobileop3;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.dravavan.android.imsmediaplayer.mobileop3.receiver.TurnOffReceiver;
import net.dravavan.android.imsmediaplayer.mobileop3.service.SignalRService;
import net.dravavan.android.imsmediaplayer.mobileop3.ui.activity.MainActivity;
import net.dravavan.android.imsmediaplayer.mobileop3.ui.dialog.ConfigDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would and lets it run in real time, for a person to watch; not part of
 * the test run (its name matches no test pattern). Robolectric creates the manifest's PlayerApp
 * (DBServer listens on its port meanwhile); this class does the host's part only: it launches
 * MainActivity, types the stand-in's address and the player name into the real config dialog and
 * presses OK, then runs the main looper by the real elapsed time, starts the activities and services
 * the app asks for (creating SignalRService when bound), lets alarms fire, gives shown SurfaceViews
 * their surface, loads shown WebViews' pages, plays VideoViews' videos and local RIFF media (WAV,
 * AVI) for their real length, prints the log with the time and writes a picture of the screen to
 * target/screens every SHOT_EVERY. Run it with the README's command (start.seconds=0: until stopped;
 * start.admin=true: TurnOffReceiver is an active device admin, and a screen lock is printed).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class AppStart {
    /**
     * Milliseconds between screenshots; start() multiplies by 1,000,000 to compare against
     * System.nanoTime().
     */
    private static final long SHOT_EVERY = 5000;

    /**
     * The application Robolectric created from the manifest; its shadow below records what the app
     * asks of the system and answers bindService.
     */
    private final PlayerApp app = PlayerApp.getInstance();
    private final ShadowApplication host = shadowOf(app);
    /**
     * Activity stack, top first (push and peek work on the head); the run loop stops once it is
     * empty.
     */
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    /**
     * Service controllers keyed by class name, so a second start of a running service reaches the
     * same instance instead of creating another one.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * URL last handled per WebView; a page is loaded again only when the URL changes, and weak
     * keys let views of destroyed windows drop out.
     */
    private final Map<WebView, String> pages = new WeakHashMap<>();
    /**
     * URI last played per VideoView, with the same once-per-change rule as pages.
     */
    private final Map<VideoView, String> videos = new WeakHashMap<>();
    /**
     * MediaPlayer per VideoView started by play(); strong keys, because idle() must still find and
     * release a player after its view has left the window.
     */
    private final Map<SurfaceView, MediaPlayer> players = new HashMap<>();
    /**
     * SurfaceViews already given a surface, so surfaceCreated runs once per attachment; idle()
     * removes detached ones and sends them surfaceDestroyed.
     */
    private final Set<SurfaceView> surfaces = Collections.newSetFromMap(new WeakHashMap<SurfaceView, Boolean>());
    private final File screens = new File("target/screens");
    private final KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
    /**
     * Set once the keyguard first reports locked, so the lock message is printed a single time.
     */
    private boolean locked;
    /**
     * Controller whose binder prepareSignalR() registered for bindService; idle() calls create()
     * on it when the app's start of that service shows up.
     */
    private ServiceController<SignalRService> signalR;
    /**
     * Start ids given to startCommand, rising by one per start across all services.
     */
    private int startId;

    @Test
    public void start() throws Exception {
        // From here on, each log line is prefixed with the wall-clock time; autoflush prints it as
        // the run goes.
        ShadowLog.stream = new PrintStream(System.out, true) {
            @Override
            public void println(String line) {
                super.println(LocalTime.now() + " " + line);
            }
        };
        // Lines logged before the stream was set, while the app was being created, are printed
        // once here; idle() clears the buffer after each turn.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Android's log priorities begin at VERBOSE = 2, so type - 2 indexes the letters: WARN
            // (5) gives index 3, 'W'.
            ShadowLog.stream.println("VDIWEA".charAt(item.type - 2) + "/" + item.tag + ": " + item.msg);
        }
        // Run length from -Dstart.seconds, 300 by default; zero or less removes the limit in the
        // loop below.
        long seconds = Long.getLong("start.seconds", 300);
        // host:port that is used both in the TIDAL URL preference below and typed into the
        // dialog's server field.
        String server = System.getProperty("start.server", "127.0.0.1:8085");
        // Alarms now fire by themselves once the looper clock reaches them, rather than waiting to
        // be fired by hand.
        ShadowAlarmManager.setAutoSchedule(true);
        // Every MediaPlayer data source is resolved through media(), which yields a duration or
        // null.
        ShadowMediaPlayer.setMediaInfoProvider(AppStart::media);
        // Written before any activity is built; commit() stores it synchronously.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(PlayerApp.KEY_TIDAL_API_URL, "http://" + server + "/tidal/v1").commit();
        // The binder is registered before any activity exists that could bind.
        prepareSignalR();
        if (Boolean.getBoolean("start.admin")) { // as the user grants it in the device's settings
            shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                    .setActiveAdmin(new ComponentName(app, TurnOffReceiver.class));
        }
        // Creates target/screens if it is missing; shot() writes into it.
        screens.mkdirs();
        long start = System.nanoTime();
        // setup() runs create, start, postCreate, resume and visible, so MainActivity is on screen
        // before its fragments are searched.
        activities.push(Robolectric.buildActivity(MainActivity.class).setup());
        // Runs the tasks already due without moving the clock, so fragments committed during
        // creation are attached before configDialog() looks for them.
        idle(0);

        // Throws IllegalStateException when the top activity holds no ConfigDialogFragment.
        View dialog = configDialog().getView();
        // A click toggles the checkbox once; the two fields are filled after it.
        dialog.findViewById(R.id.localServerCheckBox).performClick();
        ((EditText) dialog.findViewById(R.id.localServerUrlEditText)).setText(server);
        ((EditText) dialog.findViewById(R.id.machineNameEditText)).setText(System.getProperty("start.player", "STANDIN-PLAYER"));
        // Lets the looper process the typing before the first picture is taken.
        idle(0);
        // Draws the filled-in dialog as 0000-MainActivity.png.
        shot(0);
        // Pressing OK is the last input from outside; from here on only the loop drives the app.
        dialog.findViewById(R.id.okTextView).performClick();

        // last marks the previous turn's time; nextShot starting equal to it makes the first turn
        // take a picture at once.
        long last = System.nanoTime();
        long nextShot = last;
        // With the default of 300 s, the limit is 300,000,000,000 ns; the loop also ends as soon
        // as idle() has removed the last activity.
        while ((seconds <= 0 || System.nanoTime() - start < seconds * 1000000000L) && !activities.isEmpty()) {
            long now = System.nanoTime();
            // Advances the looper clock by exactly the real time since the previous turn, so
            // handlers and alarms fire at their real moments.
            idle(now - last);
            last = now;
            // activities is checked again because the idle() just run may have removed the last
            // activity, and shot() needs a top one.
            if (now >= nextShot && !activities.isEmpty()) {
                // Whole seconds since start: 12.7 s gives 12 in the file name.
                shot((now - start) / 1000000000L);
                nextShot = now + SHOT_EVERY * 1000000L;
            }
            // The pause keeps the loop from spinning; the next idle() catches up by the time
            // slept.
            Thread.sleep(20);
        }
        ShadowLog.stream.println("AppStart: done after " + (System.nanoTime() - start) / 1000000000L + " s");
    }

    private ConfigDialogFragment configDialog() {
        // Only the top activity's support fragment manager is searched.
        for (Fragment fragment : ((FragmentActivity) activities.peek().get()).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ConfigDialogFragment) {
                return (ConfigDialogFragment) fragment;
            }
        }
        throw new IllegalStateException("no config dialog");
    }

    /**
     * Runs the main looper for the time passed, then does what the app asked of the system meanwhile.
     */
    private void idle(long nanos) throws Exception {
        // idleFor runs every task whose time falls within the span, advancing the clock step by
        // step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(nanos));
        ShadowLog.clear(); // printed already; a long run would pile them up
        // The assignment inside the condition sets locked on the first locked report; after that
        // the left test short-circuits and the keyguard is not asked again.
        if (!locked && (locked = keyguard.isKeyguardLocked())) {
            ShadowLog.stream.println("AppStart: the device admin locked the screen (lockNow)");
        }
        Intent intent;
        // Stops are handled before starts, so a stop and a new start in the same turn end with a
        // fresh service instance.
        while ((intent = host.getNextStoppedService()) != null) {
            // A stop for a service never created here is ignored.
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
        while ((intent = host.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // SignalRService is the bound one: its controller comes from prepareSignalR() and only
            // gets create(), never startCommand.
            boolean bound = name.equals(SignalRService.class.getName());
            // The service is created on its first start only; later starts reuse the controller in
            // services.
            if (!services.containsKey(name)) {
                services.put(name, bound ? signalR.create()
                        : Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
            }
            if (!bound) {
                // Each start hands the intent in anew with flags 0 and the next start id.
                services.get(name).withIntent(intent).startCommand(0, ++startId);
            }
        }
        // Once every connection is unbound, SignalRService is destroyed and a new controller with
        // a new binder is registered, so the next bind reaches a new instance.
        if (!host.getUnboundServiceConnections().isEmpty() && host.getBoundServiceConnections().isEmpty()) {
            // Cleared so that the same unbinds do not trigger this again on the next turn.
            host.getUnboundServiceConnections().clear();
            if (services.containsKey(SignalRService.class.getName())) {
                services.remove(SignalRService.class.getName()).destroy();
                prepareSignalR();
            }
        }
        while ((intent = host.getNextStartedActivity()) != null) {
            // Same order as the system for a new activity: old top paused, new one created through
            // visible, then old top stopped.
            ActivityController<? extends Activity> top = activities.peek();
            if (top != null) {
                top.pause();
            }
            activities.push(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup());
            if (top != null) {
                top.stop();
            }
        }
        // Iterates over a copy because activities changes inside the loop.
        for (ActivityController<? extends Activity> activity : new ArrayList<>(activities)) {
            if (activity.get().isFinishing()) {
                // Only the top activity is still resumed, so only it is paused and stopped before
                // destroy; lower ones were already stopped when covered.
                boolean wasTop = activity == activities.peek();
                activities.remove(activity);
                (wasTop ? activity.pause().stop() : activity).destroy();
                // The activity uncovered below comes back through restart() (onRestart, onStart)
                // and then resume().
                if (wasTop && !activities.isEmpty()) {
                    activities.peek().restart().resume();
                }
            }
        }
        // A surface is torn down once its view leaves the window: its player released first, then
        // each callback sent surfaceDestroyed.
        for (SurfaceView surface : new ArrayList<>(surfaces)) {
            if (!surface.isAttachedToWindow()) {
                surfaces.remove(surface);
                if (players.containsKey(surface)) {
                    players.remove(surface).release();
                }
                // Callbacks are copied into a new list before they are called.
                for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
                    callback.surfaceDestroyed(surface.getHolder());
                }
            }
        }
        // Every window root, dialogs and overlays included, is searched, not just the top
        // activity.
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            hostViews(window);
        }
    }

    /**
     * Gives each shown SurfaceView its surface, as the window manager does, and loads what each shown
     * WebView was given, as the WebView engine does (Robolectric's WebView renders nothing).
     */
    private void hostViews(View view) {
        // Only a VideoView yields a URI; every other view gets null here and skips the check
        // below.
        String video = view instanceof VideoView ? shadowOf((VideoView) view).getVideoURIString() : null;
        // The && order matters: put runs only for a shown view with a URI, so a hidden view's URI
        // is not recorded and still plays once it shows.
        if (video != null && view.isShown() && !video.equals(videos.put((VideoView) view, video))) {
            play((VideoView) view, video);
        }
        // Set.add is false for a view already given its surface, so the callbacks run once per
        // attachment.
        if (view instanceof SurfaceView && view.isShown() && surfaces.add((SurfaceView) view)) {
            SurfaceHolder holder = ((SurfaceView) view).getHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks())) {
                callback.surfaceCreated(holder);
                // surfaceChanged gets the view's laid-out size; a view not yet laid out gets 0×0.
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
            }
        }
        String url = view instanceof WebView ? shadowOf((WebView) view).getLastLoadedUrl() : null;
        WebViewClient client = view instanceof WebView ? shadowOf((WebView) view).getWebViewClient() : null;
        // Same once-per-change rule as videos: the page loads when it first shows or when its URL
        // changes, and only if a WebViewClient is set to hear about it.
        if (url != null && client != null && view.isShown() && !url.equals(pages.put((WebView) view, url))) {
            try {
                // about: URLs are not fetched; the rest are opened with 10 s timeouts and closed
                // unread, which only tests whether the server answers.
                if (!url.startsWith("about:")) {
                    URLConnection connection = new URL(url).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.getInputStream().close();
                }
                // Success reports the page started and then finished at once, with no favicon.
                client.onPageStarted((WebView) view, url, null);
                client.onPageFinished((WebView) view, url);
            } catch (IOException e) {
                // Any IOException, such as a timeout, a refused connection or an HTTP error status
                // that getInputStream throws, becomes ERROR_CONNECT with the exception text as its
                // description.
                client.onReceivedError((WebView) view, WebViewClient.ERROR_CONNECT, String.valueOf(e), url);
            }
        }
        // Depth-first recursion; for a view that is not a ViewGroup the instanceof test ends the
        // loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            hostViews(((ViewGroup) view).getChildAt(i));
        }
    }

    /**
     * Plays a VideoView's video on a MediaPlayer, as the real VideoView does (Robolectric's only
     * records its calls); the player is released when the view goes.
     */
    private void play(VideoView view, String uri) {
        // The new player replaces any earlier one for this view, which is released first;
        // VideoView is a SurfaceView, so both share the players map.
        MediaPlayer player = new MediaPlayer();
        if (players.containsKey(view)) {
            players.get(view).release();
        }
        players.put(view, player);
        try {
            // Goes through ShadowMediaPlayer, so media() decides whether this source opens.
            player.setDataSource(view.getContext(), Uri.parse(uri));
            player.prepare();
        } catch (IOException | RuntimeException e) {
            // An open failure is reported to the view's error listener with MEDIA_ERROR_UNKNOWN
            // and extra 0, and nothing starts.
            shadowOf(view).getOnErrorListener().onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
        // The shadow VideoView gets the real length for getDuration(); the player's completion
        // listener is then the view's own.
        shadowOf(view).setDuration(player.getDuration());
        player.setOnCompletionListener(shadowOf(view).getOnCompletionListener());
        // onPrepared runs before start(), the order VideoView uses on a device.
        shadowOf(view).getOnPreparedListener().onPrepared(player);
        player.start();
    }

    /**
     * The device's media framework for the MediaPlayer: a local WAV or AVI file plays for the length
     * its header gives; anything else fails to open.
     */
    private static ShadowMediaPlayer.MediaInfo media(DataSource source) {
        try {
            // The path is held in a private field of DataSource, so it is read through reflection.
            Uri uri = Uri.parse(ReflectionHelpers.<String>getField(source, "dataSource"));
            // Only file: URIs and bare paths are read; any other scheme gives null, a failed open.
            if (uri.getScheme() != null && !uri.getScheme().equals("file")) {
                return null;
            }
            File file = new File(uri.getPath());
            // The whole file is read; RIFF fields are little-endian.
            ByteBuffer riff = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
            // Bytes 8 to 11 name the RIFF form.
            String form = new String(riff.array(), 8, 4, "US-ASCII");
            // WAVE: the int at 40 × 1000 / the int at 28, so 88200 and 44100 give 2000 ms. AVI:
            // the int at 48 × the int at 32 / 1000, so 50 and 40000 give 2000 ms. Both products
            // are computed as long.
            long ms = form.equals("WAVE") ? riff.getInt(40) * 1000L / riff.getInt(28)
                    : form.equals("AVI ") ? riff.getInt(48) * (long) riff.getInt(32) / 1000 : -1;
            // Any other form gives -1 and so null, a failed open; the second MediaInfo argument is
            // 0.
            return ms < 0 ? null : new ShadowMediaPlayer.MediaInfo((int) ms, 0);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * The bound service's binder, handed to bindService; the service is created when bound.
     */
    private void prepareSignalR() {
        // Built but not created: onBind on this uncreated instance supplies the binder, and idle()
        // calls create() when the app starts the service.
        signalR = Robolectric.buildService(SignalRService.class);
        // From now on host answers each bindService for this component with that binder.
        host.setComponentNameAndServiceForBindService(new ComponentName(app, SignalRService.class),
                signalR.get().onBind(null));
    }

    /**
     * Draws the shown windows, lowest type first, where the window manager puts them.
     */
    private void shot(long second) throws IOException {
        // The bitmap takes the size of the top activity's decor view, the full screen.
        View top = activities.peek().get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(top.getWidth(), top.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        List<View> windows = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
        // Sorted by window type, so higher types such as dialogs are drawn over the activity;
        // List.sort is stable, so equal types keep their order.
        windows.sort(Comparator.comparingInt(window -> ((WindowManager.LayoutParams) window.getLayoutParams()).type));
        for (View window : windows) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            Rect frame = new Rect();
            // Places each window in the bitmap by its gravity (0 counts as top-start) and x/y
            // offsets: a 400×300 centred dialog on 1280×720 gets left 440, top 210.
            Gravity.apply(params.gravity == 0 ? Gravity.TOP | Gravity.START : params.gravity, window.getWidth(),
                    window.getHeight(), new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), params.x, params.y, frame);
            // Windows that are not shown are placed but not drawn.
            if (window.isShown()) {
                canvas.save();
                canvas.translate(frame.left, frame.top);
                window.draw(canvas);
                canvas.restore();
            }
        }
        // At 65 s with PlayerActivity on top, the name is 0065-PlayerActivity.png.
        File file = new File(screens, String.format("%04d-%s.png", second, activities.peek().get().getClass().getSimpleName()));
        // The app's policy is kept here and put back once the file is written.
        StrictMode.ThreadPolicy policy = StrictMode.getThreadPolicy();
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX); // the app's policy is for its own work
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StrictMode.setThreadPolicy(policy);
        ShadowLog.stream.println("AppStart: screenshot " + file);
    }
}
