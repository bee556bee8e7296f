/*
 * Runs the full-screen playback loop. The media plan rows in MediaPlanTable are read into a sorted
 * queue held by PlayerApp. playNextMedia takes the next item that passes the schedule, mode,
 * weather and rating filters and commits a BaseMediaFragment subclass for its type into the
 * mediaContentView container. Fragments call back through the MediaListener methods, and
 * onCompletion calls playNextMedia again, so playback advances one completion at a time. Bus
 * events for channel changes, config updates, downloads, time changes and remote buttons go back
 * through checkMediaPlan, which starts playback only when isReallyPlaying() is false. The queue,
 * the shared play index and the queue lock live in PlayerApp, and settings are read from the
 * PreferencesManager and BackFile singletons. The activity also keeps a SignalRService binding
 * while the network is up, drives the show-id overlay and volume keys, and answers monitor and
 * preview requests through PlayerInfoProvider.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.StrictMode;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import net.dravavan.android.imsmediaplayer.common.model.DbMachineLocation;
import net.dravavan.android.imsmediaplayer.common.model.LocationServiceHours;
import net.dravavan.android.imsmediaplayer.common.model.LocationServiceHoursBackFile;
import net.dravavan.android.imsmediaplayer.common.model.MachineDbLocationBackFile;
import net.dravavan.android.imsmediaplayer.common.model.MediaPlayedStatusBackFile;
import net.dravavan.android.imsmediaplayer.common.model.PlayStatusInfo;
import net.dravavan.android.imsmediaplayer.common.model.PlayerConfigBackFile;
import net.dravavan.android.imsmediaplayer.common.model.ScreenDesignDTO;
import net.dravavan.android.imsmediaplayer.common.model.TidalSessionBackFile;
import net.dravavan.android.imsmediaplayer.common.model.WeatherDataBackFile;
import net.dravavan.android.imsmediaplayer.common.model.config.PlayerConfig;
import net.dravavan.android.imsmediaplayer.common.model.media.MediaInfo;
import net.dravavan.android.imsmediaplayer.common.model.media.MediaInfo.MediaType;
import net.dravavan.android.imsmediaplayer.common.model.network.WeatherData;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.MediaFileStatus;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.TidalFeedbackData;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.TidalFeedbackDataGetRequestData;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.TidalFeedbackGetResult;
import net.dravavan.android.imsmediaplayer.common.model.network.remote.MonitorInfoResult;
import net.dravavan.android.imsmediaplayer.common.model.tidal.TidalSessionResult;
import net.dravavan.android.imsmediaplayer.common.settings.PreferencesManager;
import net.dravavan.android.imsmediaplayer.common.utils.Constants;
import net.dravavan.android.imsmediaplayer.common.utils.FileUtils;
import net.dravavan.android.imsmediaplayer.common.utils.NetworkUtils;
import net.dravavan.android.imsmediaplayer.common.utils.Utils;
import net.dravavan.android.imsmediaplayer.mobileop3.PlayerApp;
import net.dravavan.android.imsmediaplayer.mobileop3.R;
import net.dravavan.android.imsmediaplayer.mobileop3.db.table.MediaPlanTable;
import net.dravavan.android.imsmediaplayer.mobileop3.event.ConnectionChangeEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.event.DisableMonitorEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.event.DisplayWidgetEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.event.FileDownloadProgressEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.event.FileDownloadedEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.event.MediaInfoCachedEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.event.NewMediaPlayedEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.event.PlayMediaEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.event.PlayerConfigCachedEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.event.PlayerConfigUpdateEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.event.PopMessageWindowShowEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.event.PostitWindowShowEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.event.ReconnectOMNIHubEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.event.RemoteButtonEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.event.ShowIdEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.event.StreamingLiveEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.event.TimeChangedEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.event.UpdateTidalRatingEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.receiver.TurnOffReceiver;
import net.dravavan.android.imsmediaplayer.mobileop3.service.MediaDownloadService;
import net.dravavan.android.imsmediaplayer.mobileop3.service.MediaPlanUpdateService;
import net.dravavan.android.imsmediaplayer.mobileop3.service.PlayerConfigUpdateService;
import net.dravavan.android.imsmediaplayer.mobileop3.service.ReportTidalMediaPlayedService;
import net.dravavan.android.imsmediaplayer.mobileop3.service.SignalRService;
import net.dravavan.android.imsmediaplayer.mobileop3.ui.fragment.AudioFragment;
import net.dravavan.android.imsmediaplayer.mobileop3.ui.fragment.BaseMediaFragment;
import net.dravavan.android.imsmediaplayer.mobileop3.ui.fragment.DownloadingFragment;
import net.dravavan.android.imsmediaplayer.mobileop3.ui.fragment.ExoAudioFragment;
import net.dravavan.android.imsmediaplayer.mobileop3.ui.fragment.ExoDRMVideoFragment;
import net.dravavan.android.imsmediaplayer.mobileop3.ui.fragment.ExoUdpStreamFragment;
import net.dravavan.android.imsmediaplayer.mobileop3.ui.fragment.ImageFragment;
import net.dravavan.android.imsmediaplayer.mobileop3.ui.fragment.NoLocationServiceHoursFragment;
import net.dravavan.android.imsmediaplayer.mobileop3.ui.fragment.PdfFragment;
import net.dravavan.android.imsmediaplayer.mobileop3.ui.fragment.RTSPVideoFragment;
import net.dravavan.android.imsmediaplayer.mobileop3.ui.fragment.StreamVideoFragment;
import net.dravavan.android.imsmediaplayer.mobileop3.ui.fragment.VideoFragment;
import net.dravavan.android.imsmediaplayer.mobileop3.ui.fragment.WebFragment;
import net.dravavan.android.imsmediaplayer.mobileop3.ui.fragment.YoutubeFragment;
import net.dravavan.android.imsmediaplayer.mobileop3.ui.listener.InfoScreenListener;
import net.dravavan.android.imsmediaplayer.mobileop3.ui.popupwindow.ChannelsPopupWindow;
import net.dravavan.android.imsmediaplayer.mobileop3.ui.popupwindow.MediaInfoPopWindow;
import net.dravavan.android.imsmediaplayer.mobileop3.ui.popupwindow.PostitPopupWindow;
import net.dravavan.android.imsmediaplayer.mobileop3.utils.DravavanApiUtil;
import net.dravavan.android.imsmediaplayer.mobileop3.utils.L;
import net.dravavan.android.imsmediaplayer.mobileop3.utils.MediaPlanUtils;
import net.dravavan.android.imsmediaplayer.mobileop3.utils.UIUtils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.jsoup.Jsoup;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Extends YouTubeBaseActivity because the YouTube player library needs that base class to host its
 * views. The implemented interfaces let media fragments, MediaPlanUpdateService and PlayerApp call
 * back into this activity: MediaListener and InfoScreenListener for playback and taps,
 * IPrepareMediaPlan for plan loading, and PlayerInfoProvider for previews and monitor snapshots.
 */
public class PlayerActivity extends YouTubeBaseActivity
        implements BaseMediaFragment.MediaListener, InfoScreenListener, MediaPlanUpdateService.IPrepareMediaPlan,
        PlayerApp.PlayerInfoProvider, View.OnClickListener {
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate when the activity is
     * recreated. They carry the current item, the channel name and the show-id timing, so the
     * overlay can resume for only the time that is left.
     */
    private static final String KEY_CURRENT_MEDIA_INFO = "KEY_CURRENT_MEDIA_INFO";
    private static final String KEY_CURRENT_CHANNEL_NAME = "KEY_CURRENT_CHANNEL_NAME";
    private static final String KEY_SHOW_ID_DURATION = "KEY_SHOW_ID_DURATION";
    private static final String KEY_SHOW_ID_START_TIME = "KEY_SHOW_ID_START_TIME";
    /**
     * Static, so the reference is shared by every instance of the activity. onPopMessageWindowShow
     * either builds a new dialog through initLoader or takes the one carried by the event.
     * mCheckMediaPlanRunnable dismisses it one second after playback is rebuilt, and checks for
     * null first because no reload may have created it.
     */
    private static ProgressDialog progressDialog;
    /**
     * Main-thread handler for most delayed work in the activity: the show-id timeout, the volume
     * upload, the hub bind, the double-tap reset and the reload fallback. onDestroy removes every
     * callback and message posted to this handler.
     */
    private final Handler mHandler = new Handler();
    /**
     * Fetched in onCreate only when a cached config exists, and fetched again in playNextMedia and
     * setAudioMute. The volume key and remote volume paths use it directly without a null check.
     */
    private AudioManager audioManager;
    /**
     * Pending volume upload. Each volume key press replaces it, so only the last press within two
     * seconds reaches saveVolumeInLocalAndServer, which sets the field back to null once it has
     * reported.
     */
    private Runnable syncVolRunnable;
    private DisplayImageOptions mDisplayOptions;
    /**
     * Handed to MediaPlanUtils.sortMediaPlan on every refill in fillMediaQueue. It is the same map
     * instance for the whole life of the activity and is never cleared here.
     */
    @SuppressLint("UseSparseArrays")
    private final HashMap<Long, Integer> mOffsets = new HashMap<>();
    private View mRootView;
    /**
     * Set when playNextMedia commits a fragment. Cleared on completion and by the reload runnable.
     * isReallyPlaying reads it together with mLastPlayActivity to decide whether checkMediaPlan
     * may start playback.
     */
    private boolean mIsPlaying;
    /**
     * Counts selection attempts since the last commit. playNextMedia compares it with the plan
     * size so that skipping cannot go on forever when nothing in the queue is playable. A commit
     * resets it to 0.
     */
    private int mPlayNextMediaCounter;
    private View mOverlayView;
    private String mCurrentChannelName;
    private TextView mChannelNameTextView;
    private TextView mPlayerNameTextView;
    private TextView mPlayBlockTextView;
    private TextView mMediaFileTextView;
    private TextView mHeartbeatTextView;
    private TextView mLocationTextView;
    private TextView mNetworkTextView;
    private ImageView mCustomerLogoImageView;
    /**
     * Wall-clock start time and length of the current show-id overlay. They are saved so that a
     * recreated activity shows the overlay only for the remaining part of the period.
     */
    private long mShowIdDuration;
    private long mShowIdStartTime;
    /**
     * Set only by scheduleNextWakeupAndLock and getPlayerConfig. onPlayerConfigUpdate cancels the
     * config alarm only when one of those has run and the field is not null.
     */
    private AlarmManager mAlarmManager;
    /**
     * Refreshed by every fragment callback. For items other than TIDAL, isReallyPlaying treats
     * playback as stalled once this value is a minute old, which lets checkMediaPlan start
     * playback again.
     */
    private DateTime mLastPlayActivity = DateTime.now();
    private ExecutorService mExecutorService;
    /**
     * The item most recently committed by playNextMedia. The info popup and widget filtering use
     * it. mCurrentMediaInfo, by contrast, comes from NewMediaPlayedEvent and is the one saved
     * across recreation.
     */
    private MediaInfo mMediaInfo;
    /**
     * Only one post-it popup is kept at a time. It is replaced on each new event and dismissed in
     * onDestroy.
     */
    private PostitPopupWindow postitPopupWindow;
    private MediaInfo mCurrentMediaInfo;
    /**
     * The open media info popup, if any. It is replaced when the popup is opened again and
     * dismissed when the item it describes completes.
     */
    private MediaInfoPopWindow mediaInfoPopWindow;
    /**
     * Play block whose widgets are currently rendered. removeAllWebViews resets it to 0, so the
     * next item renders its block's widgets again even if it belongs to the same block.
     */
    private long lastPlayblockID;
    /**
     * True while the first plan check or a channel change is pending. While it is set, onPlayMedia
     * ignores ordinary PlayMediaEvents and acts only on events that report an empty plan. A
     * commit, the downloading screen and the failsafe all clear it.
     */
    private boolean isCheckingValidContent;
    /**
     * Widget designs rendered last. onDisplayWidget re-renders only when the newly filtered list
     * has a different size from this one.
     */
    private ArrayList<ScreenDesignDTO> oldScreenDesignDTOs = new ArrayList<>();
    /**
     * Counts items skipped for release date, expiry, weekday or time window since the last commit.
     * When the failsafe trips, a count at or above the plan size means every item was off
     * schedule, so the out-of-service screen is shown instead of the no-content screen.
     */
    private int mediaNotScheduledCount;
    /**
     * Set for one second by releasing the up or C key. A down release inside that window is
     * treated as the reset gesture in onKeyUp.
     */
    private boolean upPressed;
    /**
     * Hides the overlay when the show-id period ends. It is always removed before being posted
     * again, so at most one timeout is pending.
     */
    private final Runnable mShowIdRunnable = new Runnable() {
        public void run() {
            mOverlayView.setVisibility(View.GONE);
        }
    };
    /**
     * Set only when a TIDAL item's ExoAudioFragment is created. GetUpdate calls it from its
     * background thread when a newer version is found.
     */
    private UpdateListener mUpdateListener;
    /**
     * First-tap flag for double-tap detection. A second tap within 500 ms opens the media info
     * popup for mMediaInfo.
     */
    private boolean isClicked;
    private ProgressDialog mProgressDialog = null;
    /**
     * Tracks whether mConnection is bound, so disconnectOMNIHub unbinds only once. Unbinding a
     * connection that is not bound makes unbindService throw.
     */
    private boolean mBound = false;
    /**
     * Connection to SignalRService. The service object from the binder is fetched but not stored,
     * so here the binding only keeps the service running and flips mBound.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            SignalRService.LocalBinder binder = (SignalRService.LocalBinder) service;
            binder.getService();
            mBound = true;
            L.v("OMNIhub is connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBound = false;
            L.v("OMNIhub is disconnected");
        }
    };
    /**
     * Posted by connectOMNIHub after a delay. BIND_AUTO_CREATE creates the service if it is not
     * already running.
     */
    private Runnable mConnectOMNIHub = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent();
            intent.setClass(PlayerActivity.this, SignalRService.class);
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
    };
    /**
     * Plays counted since the last status report. It is compared with
     * playerConfig.getPollingBandwidth(), so a report is written only once every few plays. Both
     * onCompletion and the TIDAL start path add to it.
     */
    private int filePlayCount = 0;
    /**
     * Created once, five seconds after onCreate, and removed in onDestroy.
     */
    private OmniHubStatusIndicator omniHubStatusIndicator;
    /**
     * Final step of a channel or plan reload. It drops the activity reference held by PlayerApp,
     * clears the playing flag, removes the current fragment and calls checkMediaPlan. The loader
     * is dismissed a second later.
     */
    private final Runnable mCheckMediaPlanRunnable = new Runnable() {
        @Override
        public void run() {
            PlayerApp.getInstance().setActivity(null);
            // Must be cleared before checkMediaPlan runs. Otherwise isReallyPlaying could still
            // report playback and the check would return without doing anything.
            mIsPlaying = false;
            // findFragmentById may return null if nothing has been committed yet; this code
            // assumes a fragment is present in the container.
            getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentById(R.id.mediaContentView))
                    .commit();
            checkMediaPlan(false);

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            }, TimeUnit.SECONDS.toMillis(1));
        }
    };

    /**
     * Static launcher. It takes an Activity, so the start needs no new-task flag.
     */
    public static void startActivity(Activity context) {
        Intent intent = new Intent(context, PlayerActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_player);
        L.v(getClass().getName() + " onCreate");
        // The update check runs in the background. Its only effects are a flag in PlayerApp and a
        // call to mUpdateListener if one is set.
        new GetUpdate().execute();
        mRootView = findViewById(R.id.rootView);
        // Keeps the display on while the root view is shown, which suits an unattended player.
        mRootView.setKeepScreenOn(true);
        mOverlayView = findViewById(R.id.overlayView);
        mOverlayView.setVisibility(View.GONE);
        mChannelNameTextView = (TextView) findViewById(R.id.channelNameTextView);
        mPlayerNameTextView = (TextView) findViewById(R.id.playerNameTextView);
        mPlayBlockTextView = (TextView) findViewById(R.id.playBlockTextView);
        mMediaFileTextView = (TextView) findViewById(R.id.mediafileTextView);
        mHeartbeatTextView = (TextView) findViewById(R.id.heartbeatTextView);
        mLocationTextView = (TextView) findViewById(R.id.locationTextView);
        mNetworkTextView = (TextView) findViewById(R.id.networkTextView);
        mCustomerLogoImageView = (ImageView) findViewById(R.id.customerLogoImageView);
        // Stays hidden until ImageLoader reports a successful load in updateOverlayView.
        mCustomerLogoImageView.setVisibility(View.INVISIBLE);
        findViewById(R.id.resetTextView).setOnClickListener(this);
        PlayerApp.getInstance().setIsDialogConfigOpen(false);
        // A null bundle means a fresh start, so the boot and start times are recorded and the app
        // services are started. On recreation these are kept, and only the UI state is restored.
        if (savedInstanceState == null) {
            final long nowMillis = DateTime.now().getMillis();
            // Boot time is stored as elapsedRealtime, which is milliseconds since device boot.
            // Start time is stored in wall-clock milliseconds.
            PreferencesManager.getInstance().setBootTime(SystemClock.elapsedRealtime());
            PreferencesManager.getInstance().setStartTime(nowMillis);

            PlayerApp.getInstance().startServices();
        } else {
            mCurrentMediaInfo = (MediaInfo) savedInstanceState.getSerializable(KEY_CURRENT_MEDIA_INFO);
            mCurrentChannelName = savedInstanceState.getString(KEY_CURRENT_CHANNEL_NAME);
            PlayerApp.getInstance().setCurrentMediaInfo(mCurrentMediaInfo);
            mShowIdDuration = savedInstanceState.getLong(KEY_SHOW_ID_DURATION, 0);
            mShowIdStartTime = savedInstanceState.getLong(KEY_SHOW_ID_START_TIME, 0);
            // Worked example: a 10 000 ms show-id that started 4 000 ms before recreation leaves 6
            // 000 ms, so the overlay is shown again and hidden after 6 000 ms. If 12 000 ms had
            // passed, the overlay stays hidden.
            final long showIdTimePast = System.currentTimeMillis() - mShowIdStartTime;
            L.v("showIdTimePast: " + showIdTimePast);
            if (showIdTimePast < mShowIdDuration) {
                mOverlayView.setVisibility(View.VISIBLE);
                mHandler.removeCallbacks(mShowIdRunnable);
                mHandler.postDelayed(mShowIdRunnable, mShowIdDuration - showIdTimePast);
            }
        }

        // Logos are cached in memory and on disk. resetViewBeforeLoading(false) keeps the old
        // image on screen while a new one loads.
        mDisplayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).resetViewBeforeLoading(false)
                .build();

        // Registration makes every @Subscribe method in this class receive bus events. onDestroy
        // unregisters, so events stop reaching a finished activity.
        PlayerApp.getInstance().getBus().register(this);
        // PlayerApp reaches getPreview and getMonitorInfo through this provider. The reference is
        // set back to null in onDestroy.
        PlayerApp.getInstance().setPlayerInfoProvider(this);

        PlayerApp.getInstance().setFont(Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf"));

        L.v("IP: " + NetworkUtils.getIPAddress(true));

        // The first plan check is posted on a new Handler instance, not mHandler.
        // mHandler.removeCallbacksAndMessages in onDestroy therefore does not cancel it.
        final Runnable checkRunnable = new Runnable() {
            @Override
            public void run() {
                checkMediaPlan(false);
            }
        };

        new Handler().postDelayed(checkRunnable, 1000);

        // Disk reads, disk writes and all other thread-policy violations on this thread are
        // reported in the log only. The penalty is never a crash.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectAll()
                .penaltyLog().build());

        PlayStatusInfo.getInstance().setProcessId(0);

        //Forcing orientation initially
        PlayerConfig playerConfig = PlayerConfigBackFile.getInstance().getPlayerConfig();
        // Without a cached config, orientation and volume are left as they are until playNextMedia
        // applies the config.
        if (playerConfig != null) {
            setRequestedOrientation(playerConfig.isPortrait() ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (audioManager != null) {
                // Converts the config percentage to a stream step and rounds it. Example: a
                // maximum of 15 at 50 % gives round(7.5) = 8.
                int locationVolumePercent = playerConfig.getAudioLevel();
                int streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int streamVolume = Math.round(
                        (float) streamMaxVolume * locationVolumePercent / 100
                );

                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamVolume, 0);
            }

        }
        // Blocks the ordinary path of onPlayMedia until the first commit, the downloading screen
        // or the failsafe clears the flag.
        isCheckingValidContent = true;
        // The status indicator is created only once. The null check guards against a second
        // creation.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (omniHubStatusIndicator == null) {
                    omniHubStatusIndicator = new OmniHubStatusIndicator(PlayerActivity.this);
                    omniHubStatusIndicator.showButtonOverlay();
                }
            }
        }, TimeUnit.SECONDS.toMillis(5));

        // Double-tap detection on the root view. The first tap sets isClicked for 500 ms, and a
        // tap within that window opens the info popup.
        mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                L.v("Single clicked");
                if (isClicked) {
                    L.v("Double clicked");
                    displayMediaInfoOverlay(mMediaInfo);
                }
                isClicked = true;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isClicked = false;
                    }
                }, 500);
                L.v("");
            }
        });
    }

    /**
     * Unbinds only while bound. The flag is cleared straight away because onServiceDisconnected is
     * not called when the client itself unbinds.
     */
    private void disconnectOMNIHub() {
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
    }

    /**
     * Any pending bind is removed before a new one is posted. Several connection events within the
     * delay therefore end in a single bind after the last of them.
     */
    private void connectOMNIHub(long timeout) {
        if (mConnectOMNIHub != null) {
            mHandler.removeCallbacks(mConnectOMNIHub);
        }
        mHandler.postDelayed(mConnectOMNIHub, timeout);
    }

    @Override
    protected void onStop() {
        disconnectOMNIHub();
        removeAllWebViews();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binds only when a network is connected. Later connectivity changes are handled by
        // onConnectionChange.
        if (NetworkUtils.isConnected(this)) {
            connectOMNIHub(TimeUnit.SECONDS.toMillis(5));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        bundle.putLong(KEY_SHOW_ID_DURATION, mShowIdDuration);
        bundle.putLong(KEY_SHOW_ID_START_TIME, mShowIdStartTime);
        // Removes the track bitmap from the live current item before it is written to the bundle,
        // so a restored item comes back without a bitmap.
        if (mCurrentMediaInfo != null) {
            mCurrentMediaInfo.setTrackBitmap(null);
        }
        bundle.putSerializable(KEY_CURRENT_MEDIA_INFO, mCurrentMediaInfo);
        bundle.putSerializable(KEY_CURRENT_CHANNEL_NAME, mCurrentChannelName);
        super.onSaveInstanceState(bundle);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        disconnectOMNIHub();
        if (omniHubStatusIndicator != null) {
            omniHubStatusIndicator.removeOmniHubStatusIndicator();
        }
        if (postitPopupWindow != null) {
            postitPopupWindow.dismissOverlay();
        }
        mHandler.removeCallbacksAndMessages(null);
        PlayerApp.getInstance().getBus().unregister(this);
        PlayerApp.getInstance().setPlayerInfoProvider(null);

        if (mExecutorService != null) {
            mExecutorService.shutdownNow();
            mExecutorService = null;
        }
        removeAllWebViews();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.resetTextView:
            showRestartDialog();
            break;
        default:
            L.w("Unhandled onClick event for view id: " + view.getId());
            break;
        }
    }

    @Override
    public void onStarted(DateTime startTime, long mediaDuration, MediaInfo mediaInfo) {
        mLastPlayActivity = DateTime.now();
        L.v(String.format(Locale.getDefault(), "onStarted: durationGot: %08d, duration: %08d, %s", mediaDuration,
                mediaInfo.getDuration(), mediaInfo.getMediaTitle()));
    }

    @Override
    public void onProgress(long currentPosition, long mediaDuration, MediaInfo mediaInfo) {
        mLastPlayActivity = DateTime.now();
        if (DateTime.now().getMillis() - mLastPlayActivity.getMillis() < DateUtils.SECOND_IN_MILLIS * 5) {
            PlayStatusInfo.getInstance().setLastPlayedProgressTime(DateTime.now().getMillis());
        }
    }

    @Override
    public void onCompletion(DateTime startTime, DateTime endTime, MediaInfo mediaInfo, boolean isTrackSelectedPlay) {
        filePlayCount++;
        mLastPlayActivity = DateTime.now();
        L.v(String.format("onCompletion: startTime: %s, endTime: %s, %s",
                startTime.toString(Constants.TIME_DATE_FORMAT), endTime.toString(Constants.TIME_DATE_FORMAT),
                mediaInfo.getMediaTitle()));
        if (isDestroyed()) {
            L.e("isDestroyed");
        } else {
            PlayerConfig playerConfig = PlayerConfigBackFile.getInstance().getPlayerConfig();
            if (mediaInfo.getMediaTypeID() != MediaInfo.WIMP_MEDIATYPEID && playerConfig != null
                    && filePlayCount > playerConfig.getPollingBandwidth()) {
                filePlayCount = 0;
                // The stored list is extended and written back in full. A null list starts a new
                // one.
                List<MediaFileStatus> mediaFileStatuses = MediaPlayedStatusBackFile.getInstance()
                        .getMediaPlayedStatusList();
                if (mediaFileStatuses == null) {
                    mediaFileStatuses = new ArrayList<>();
                }
                MediaFileStatus mediaFileStatus = new MediaFileStatus(playerConfig.getMachineApplicationId(),
                        mediaInfo.getMediaID(), mediaInfo.isExistsLocal(), endTime, true, startTime,
                        (int) mediaInfo.getMediaBlockId(), (int) mediaInfo.getPlayBlockId(),
                        (int) playerConfig.getChannelId());
                mediaFileStatuses.add(mediaFileStatus);
                MediaPlayedStatusBackFile.getInstance().setMediaPlayedStatusList(mediaFileStatuses);
            }

            // Cleared before playNextMedia, so that if selection falls through to checkMediaPlan,
            // isReallyPlaying does not block it.
            mIsPlaying = false;
            playNextMedia(isTrackSelectedPlay);
            // An info popup that is still open for the finished item is closed after the next item
            // is started.
            if (PlayerApp.getInstance().isMediaInfoVisible() && mediaInfoPopWindow != null) {
                mediaInfoPopWindow.dismissOverlay();
            }
        }
    }

    /**
     * Opens a new info popup for the given item and dismisses any open one first. With content
     * type "A" it opens only when isReallyPlaying is false. Other content types always open it. A
     * missing config or content type shows nothing.
     */
    public void displayMediaInfoOverlay(MediaInfo mediaInfo) {
        PlayerConfig playerConfig = PlayerConfigBackFile.getInstance().getPlayerConfig();
        if (playerConfig != null && playerConfig.getContentType() != null) {
            if (!playerConfig.getContentType().equalsIgnoreCase("A") || !isReallyPlaying()) {
                if (mediaInfoPopWindow != null) {
                    mediaInfoPopWindow.dismissOverlay();
                }
                mediaInfoPopWindow = new MediaInfoPopWindow(this, mediaInfo);
                mediaInfoPopWindow.showMediaInfoOverlay();
            }
        }
    }

    @SuppressLint("InlinedApi")
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
    public void finishActivity() {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isEventHandled = true;

        L.v("onKeyDown: keyCode: " + keyCode + ", event: " + event.toString());

        PlayerConfig playerConfig = PlayerConfigBackFile.getInstance().getPlayerConfig();
        if (playerConfig != null && playerConfig.getContentType() != null) {
            boolean isTidalContent = playerConfig.getContentType().equalsIgnoreCase("A");
            switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (isTidalContent) {
                    PlayerApp.getInstance().getBus().post(new RemoteButtonEvent("volume_up"));
                } else {
                    // Clears the saved mute flag, unmutes, steps the volume with the system volume
                    // UI and restarts a two-second timer. Repeated presses lead to a single upload
                    // after the last one.
                    PreferencesManager.getInstance().setAudioMute(false);
                    audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
                            AudioManager.FLAG_SHOW_UI);
                    // Removing the previous runnable makes the two seconds count from the latest
                    // press.
                    if (syncVolRunnable != null) {
                        mHandler.removeCallbacks(syncVolRunnable);
                    }
                    syncVolRunnable = new Runnable() {
                        @Override
                        public void run() {
                            saveVolumeInLocalAndServer(false);
                        }
                    };
                    mHandler.postDelayed(syncVolRunnable, TimeUnit.SECONDS.toMillis(2));
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (isTidalContent) {
                    PlayerApp.getInstance().getBus().post(new RemoteButtonEvent("volume_down"));
                } else {
                    // Same sequence as volume up, but lowering the volume by one step.
                    PreferencesManager.getInstance().setAudioMute(false);
                    audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
                            AudioManager.FLAG_SHOW_UI);
                    if (syncVolRunnable != null) {
                        mHandler.removeCallbacks(syncVolRunnable);
                    }
                    syncVolRunnable = new Runnable() {
                        @Override
                        public void run() {
                            saveVolumeInLocalAndServer(false);
                        }
                    };
                    mHandler.postDelayed(syncVolRunnable, TimeUnit.SECONDS.toMillis(2));
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_MUTE:

                if (isTidalContent) {
                    PlayerApp.getInstance().getBus().post(new RemoteButtonEvent("volume_mute_unmute"));
                } else {
                    // Toggles the saved mute flag. Unmuting also shows the system volume UI at the
                    // current level through ADJUST_SAME. Muting changes only the mute state, not
                    // the level.
                    if (PreferencesManager.getInstance().isAudioMute()) {
                        PreferencesManager.getInstance().setAudioMute(false);
                        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME,
                                AudioManager.FLAG_SHOW_UI);
                    } else {
                        PreferencesManager.getInstance().setAudioMute(true);
                        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                    }
                }
                break;
            // Raw key code 264. With type "A" it posts a feedback-form event; otherwise the key is
            // consumed and nothing happens.
            case 264:
                if (isTidalContent) {
                    PlayerApp.getInstance().getBus().post(new RemoteButtonEvent("feedback_form"));
                }
                break;
            default:
                // Keys not listed fall through to the base class, which decides whether they are
                // handled.
                isEventHandled = super.onKeyDown(keyCode, event);
            }
        } else {
            isEventHandled = false;
        }
        return isEventHandled;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean isEventHandled = true;

        L.v("onKeyUp: keyCode: " + keyCode + ", event: " + event.toString());

        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_DOWN:
            // A down release within one second of up offers the reset dialog, but only when
            // isAppRunInAmazonFS() is true. A down release with no preceding up posts the
            // disable_unable_rg remote event instead.
            if (upPressed) {
                if (PlayerApp.getInstance().isAppRunInAmazonFS()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(PlayerActivity.this);
                    builder.setTitle("Confirm");
                    builder.setMessage("Are you sure, you want to reset settings?");

                    builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Reset sequence: stop the queue and executors, delete every plan row
                            // and the local backups, forget the config and cached plans, stop all
                            // services and mark the channel changed. After one second the progress
                            // dialog is closed and launchHome is called. The fragment is removed
                            // last.
                            mProgressDialog = ProgressDialog.show(PlayerActivity.this, "Please wait ...",
                                    "Processing...", true);
                            removeAllWebViews();
                            PlayerApp.getInstance().setByPassMediaPlan(true);
                            PlayerApp.getInstance().getMediaQueue().clear();
                            PlayerApp.getInstance().getRunningTasks().clear();
                            // These executors are static fields on the services. shutdownNow
                            // interrupts running tasks, and the fields are set to null so later
                            // checks see no executor.
                            if (MediaDownloadService.mExecutorService != null) {
                                MediaDownloadService.mExecutorService.shutdownNow();
                                MediaDownloadService.mExecutorService = null;
                            }
                            if (MediaPlanUpdateService.mediaPlanExecutorService != null) {
                                MediaPlanUpdateService.mediaPlanExecutorService.shutdownNow();
                                MediaPlanUpdateService.mediaPlanExecutorService = null;
                            }
                            int count = getContentResolver().delete(MediaPlanTable.CONTENT_URI, null, null);
                            L.v("deletedRows:" + count);
                            FileUtils.cleanLocalBackupfiles();
                            // With the config cleared, checkMediaPlan and playNextMedia stop at
                            // their missing-config branch until a new config is cached.
                            PlayerConfigBackFile.getInstance().setPlayerConfig(null);
                            MediaPlanUpdateService.mOldTidalMediaPlan = null;
                            MediaPlanUpdateService.mOldMediaPlan = null;
                            PlayerApp.getInstance().stopAllServices();

                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mProgressDialog.dismiss();
                                    PlayerApp.getInstance().launchHome();
                                }
                            }, 1000);
                            PlayerApp.getInstance().setChannelChanged(true);
                            getFragmentManager().beginTransaction()
                                    .remove(getFragmentManager().findFragmentById(R.id.mediaContentView)).commit();
                        }
                    });
                    builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            } else {
                PlayerApp.getInstance().getBus().post(new RemoteButtonEvent("disable_unable_rg"));
            }
            break;
        case KeyEvent.KEYCODE_DPAD_LEFT:
        case KeyEvent.KEYCODE_DPAD_RIGHT:
        case KeyEvent.KEYCODE_BACK:
        case KeyEvent.KEYCODE_HOME:
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_S:
        case KeyEvent.KEYCODE_V:
        case KeyEvent.KEYCODE_A:
            break;
        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_C:
            // Opens the reset window for one second on a new Handler, so mHandler cleanup in
            // onDestroy does not cancel it.
            upPressed = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    upPressed = false;
                }
            }, 1000);
            break;
        case 264:
            // Key code 264 on release opens the info popup for the last committed item, whatever
            // the content type.
            displayMediaInfoOverlay(mMediaInfo);
            break;
        case KeyEvent.KEYCODE_MENU:
            // The channel list is offered only when isAppRunInAmazonFS() is true. Otherwise menu
            // is consumed without effect.
            if (PlayerApp.getInstance().isAppRunInAmazonFS()) {
                ChannelsPopupWindow channelsPopupWindow = new ChannelsPopupWindow(PlayerActivity.this, null);
                channelsPopupWindow.showChannelsList();
            }
            break;
        default:
            isEventHandled = super.onKeyUp(keyCode, event);
        }
        return isEventHandled;
    }

    @Subscribe
    public void onPostitWindowShow(PostitWindowShowEvent event) {
        if (postitPopupWindow != null) {
            postitPopupWindow.dismissOverlay();
        }

        postitPopupWindow = new PostitPopupWindow(PlayerActivity.this, event.getmPostitData());
        postitPopupWindow.showPostitPopup();

    }

    /**
     * Builds a spinner loader into the static field that cannot be cancelled by back or outside
     * taps. onPopMessageWindowShow shows it.
     */
    private void initLoader() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Please wait ...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setProgress(0);
    }

    @Subscribe
    public void onPopMessageWindowShow(PopMessageWindowShowEvent event) {
        try {
            if (event.getProgressDialog() == null) {
                initLoader();
            } else {
                progressDialog = event.getProgressDialog();
            }

            PlayerConfigBackFile.getInstance().getPlayerConfig();

            PlayerApp.getInstance().setActivity(this);

            progressDialog.show();
            // Raised so that PlayMediaEvents arriving during the reload do not start the old plan.
            isCheckingValidContent = true;
            PlayerApp.getInstance().getMediaQueue().clear();
            PlayerApp.getInstance().getRunningTasks().clear();
            if (MediaDownloadService.mExecutorService != null) {
                MediaDownloadService.mExecutorService.shutdownNow();
                MediaDownloadService.mExecutorService = null;
            }
            if (MediaPlanUpdateService.mediaPlanExecutorService != null) {
                MediaPlanUpdateService.mediaPlanExecutorService.shutdownNow();
                MediaPlanUpdateService.mediaPlanExecutorService = null;
            }
            MediaPlanUpdateService.mOldTidalMediaPlan = null;
            MediaPlanUpdateService.mOldMediaPlan = null;

            // The table is queried first so that the delete runs only when rows exist. The cursor
            // is closed in either case.
            Cursor cursor = getContentResolver().query(MediaPlanTable.CONTENT_URI, null, null, null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    int deletedRows = getContentResolver().delete(MediaPlanTable.CONTENT_URI, null, null);
                    L.d("Deleted " + deletedRows + " rows.");
                }
                cursor.close();
            }

            removeAllWebViews();

            PlayerApp.getInstance().setChannelChanged(true);
            PlayerApp.getInstance().setScreenDesignDTOs(null);

            Intent configIntent = new Intent(PlayerActivity.this, MediaPlanUpdateService.class);
            // Marks the service start as triggered from here, so the service can tell this start
            // apart from its other starts.
            configIntent.putExtra("INTENT_IS_RELATED_SERVICE_INVOKED", true);
            startService(configIntent);

            // Removing the runnable before posting keeps at most one fallback pending.
            // onLoadMediaPlanFinished removes it and runs the same runnable immediately.
            mHandler.removeCallbacks(mCheckMediaPlanRunnable);
            mHandler.postDelayed(mCheckMediaPlanRunnable, TimeUnit.SECONDS.toMillis(30));
        } catch (Exception e) {
            L.v("Error in changing channel: " + e.getMessage());
        }
    }

    @Subscribe
    public void onReconnectOMNIHub(ReconnectOMNIHubEvent event) {
        if (NetworkUtils.isConnected(this)) {
            L.v("onReconnectOMNIHub: disconnecting OMNIHub");
            disconnectOMNIHub();
            L.v("onReconnectOMNIHub: reconnecting OMNIHub");
            connectOMNIHub(TimeUnit.SECONDS.toMillis(5));
        }
    }

    @Subscribe
    public void onConnectionChange(ConnectionChangeEvent event) {
        if (NetworkUtils.isConnected(this)) {
            L.v("onConnectionChange: reconnecting OMNIHub");
            connectOMNIHub(TimeUnit.SECONDS.toMillis(5));

        } else {
            L.v("onConnectionChange: disconnecting OMNIHub");
            disconnectOMNIHub();
            Toast.makeText(PlayerActivity.this, "No internet connection.", Toast.LENGTH_LONG).show();
        }
    }

    @Subscribe
    public void onDisplayWidget(DisplayWidgetEvent event) {
        ArrayList<ScreenDesignDTO> screenDesignDTOs = event.getmScreenDesignDTOs();
        if (screenDesignDTOs != null && isReallyPlaying()) {
            if (mMediaInfo != null && mMediaInfo.getMediaType() != MediaType.YOUTUBE) {
                ArrayList<ScreenDesignDTO> design = getFilteredScreenDesigns(screenDesignDTOs, mMediaInfo);
                if (design.size() > 0 && design.size() != oldScreenDesignDTOs.size()) {
                    removeAllWebViews();
                    lastPlayblockID = mMediaInfo.getPlayBlockId();
                    oldScreenDesignDTOs = design;
                    Widget.getInstance().onRenderWidget((RelativeLayout) mRootView, PlayerActivity.this, design);
                }
            }
        }
    }

    @Subscribe
    public void onFileDownloadProgress(FileDownloadProgressEvent event) {

        if (PlayerApp.getInstance().isDeviceLocked()) {
            wakeupDevice();
            checkMediaPlan(false);
        }
    }

    /**
     * Clears the locked and out-of-service flags first. Then, only while a download is running, it
     * disables the keyguard and briefly holds a full wake lock with ACQUIRE_CAUSES_WAKEUP to turn
     * the screen on. ON_AFTER_RELEASE keeps the screen on after the immediate release.
     */
    private void wakeupDevice() {
        PlayerApp.getInstance().setIsOutOfServeiceFragmentAttached(false);
        PlayerApp.getInstance().setIsDeviceLocked(false);
        if (PlayerApp.getInstance().isDownloading()) {
            KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            KeyguardManager.KeyguardLock kl = km.newKeyguardLock("ImsKeyguardLock");
            if (kl != null) {
                kl.disableKeyguard();
            }
            //Query for wake up the device
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "ImsWakeLock");
            if (wakeLock != null) {
                wakeLock.acquire();
                wakeLock.release();
            }
        }
    }

    @Subscribe
    public void onChannelChange(final MediaInfoCachedEvent event) {
        if (getFilesCount() > 0) {
            int deletedRows = getContentResolver().delete(MediaPlanTable.CONTENT_URI, null, null);
            L.d("Deleted " + deletedRows + " rows.");
        }

        if (PlayerApp.getInstance().getMediaQueue() != null) {
            PlayerApp.getInstance().getMediaQueue().clear();
        }
    }

    @Subscribe
    public void onPlayerConfigUpdate(PlayerConfigUpdateEvent event) {
        if (event.isPlayerConfigAvailble()) {
            if (mAlarmManager != null) {
                PendingIntent pendingIntent = getPlayerConfigUpdatePendingIntent(event.getPlayerName());
                mAlarmManager.cancel(pendingIntent);
            }
        }
    }

    @Subscribe
    public void onConfigUpdated(PlayerConfigCachedEvent event) {
        checkMediaPlan(false);
        updateOverlayView(mCurrentMediaInfo);
    }

    @Subscribe
    public void onTimeChanged(TimeChangedEvent event) {
        checkMediaPlan(false);
    }

    @Subscribe
    public void onShowId(ShowIdEvent event) {
        if (event.isShowId()) {
            if (mCurrentMediaInfo != null && mCurrentMediaInfo.getMediaType() == MediaInfo.MediaType.YOUTUBE) {
                // don't show overlay for youtube
            } else {
                mShowIdDuration = event.getDuration();
                mShowIdStartTime = System.currentTimeMillis();
                mOverlayView.setVisibility(View.VISIBLE);
                mHandler.removeCallbacks(mShowIdRunnable);
                mHandler.postDelayed(mShowIdRunnable, event.getDuration());
            }
        } else {
            mOverlayView.setVisibility(View.GONE);
            mHandler.removeCallbacks(mShowIdRunnable);
        }
    }

    @Subscribe
    public void onPlayMedia(PlayMediaEvent event) {
        L.v("onPlayMedia");
        // While a check or reload is pending, only an empty-plan event gets through. Its flag
        // tells checkMediaPlan to stop the "A" loading state.
        if (!isCheckingValidContent || event.isEmptyMediaPlan()) {
            checkMediaPlan(event.isEmptyMediaPlan());
        }
    }

    @Subscribe
    public void onStreamingLive(StreamingLiveEvent event) {
        if (PlayerApp.getInstance().isLiveOverride()) {
            L.v("media is gonna override");
        }
    }

    @Subscribe
    public void onNewMediaPlayed(NewMediaPlayedEvent event) {
        mCurrentMediaInfo = event.getMediaInfo();
        if (mCurrentMediaInfo == null) {
            L.w("Media info not found!");
        } else {

            PlayerConfig playerConfig = PlayerConfigBackFile.getInstance().getPlayerConfig();
            if (playerConfig != null) {
                mCurrentChannelName = playerConfig.getChannelName();
            } else {
                mCurrentChannelName = getString(R.string.label_not_available);
            }

            updateOverlayView(mCurrentMediaInfo);
        }
    }

    @Subscribe
    public void onDisableMonitor(DisableMonitorEvent event) {
        lockDevice(event.getDuration());
    }

    @Subscribe
    public void onFileDownloaded(FileDownloadedEvent event) {
        checkMediaPlan(false);
    }

    /**
     * TIDAL items rely on mIsPlaying alone. Other items also need a fragment callback within the
     * last minute. Example: mIsPlaying is true but the last callback was 90 s ago, so the result
     * is false and checkMediaPlan may start playback again.
     */
    private boolean isReallyPlaying() {
        if (mMediaInfo != null && mMediaInfo.getMediaType() == MediaType.TIDAL) {
            return mIsPlaying;
        } else {
            return mIsPlaying && DateTime.now().getMillis() - mLastPlayActivity.getMillis() < DateUtils.MINUTE_IN_MILLIS;
        }
    }

    /**
     * Starting point for playback. It does nothing while playback is live, and with no config it
     * only hides the overlay. With plan rows it brings the saved index into range, seeds the queue
     * index when the queue is empty, tops up the queue and plays. With no rows it shows the
     * no-content screen and, for content type "A", sets the loading flag unless the plan is known
     * to be empty.
     */
    private void checkMediaPlan(boolean isEmptyMediaPlan) {
        L.d("checkMediaPlan");
        if (isReallyPlaying()) {
            L.v("Is playing...");
        } else {
            PlayerConfig playerConfig = PlayerConfigBackFile.getInstance().getPlayerConfig();
            if (playerConfig == null) {
                L.w("Player config not found.");
                showNotConfiguredWarning();
            } else {
                long mediaPlanSize = getFilesCount();
                L.d("mediaPlanSize: " + mediaPlanSize);
                if (mediaPlanSize > 0) {
                    // The saved index grows by one on every commit, so it is reduced modulo the
                    // plan size here. Example: a saved index of 27 with 10 rows becomes 7; a
                    // negative index becomes 0.
                    int lastPlayedIndex = PreferencesManager.getInstance().getLastPlayedIndex();
                    if (lastPlayedIndex >= 0) {
                        lastPlayedIndex = (int) (lastPlayedIndex % mediaPlanSize);
                    } else {
                        lastPlayedIndex = 0;
                    }

                    PreferencesManager.getInstance().setLastPlayedIndex(lastPlayedIndex);
                    PlayStatusInfo.getInstance().setLastPlayedIndex(lastPlayedIndex);
                    // The saved index is applied to the queue only when the queue is empty, so a
                    // queue that already exists keeps its position.
                    if (PlayerApp.getInstance().getMediaQueue().size() == 0) {
                        PlayerApp.getInstance().getCurrentPlayIndex().set(lastPlayedIndex);
                    }
                    fillMediaQueue(false);

                    playNextMedia(false);
                } else {
                    // For type "A", an empty plan with isEmptyMediaPlan false means the plan is
                    // still loading. With the flag true the load has finished and the plan is
                    // empty.
                    if ("A".equalsIgnoreCase(playerConfig.getContentType())) {
                        if (isEmptyMediaPlan) {
                            PlayerApp.getInstance().setTidalMediaPlanLoading(false);
                        } else {
                            PlayerApp.getInstance().setTidalMediaPlanLoading(true);
                        }
                    }
                    showDownloading(getString(R.string.label_no_valid_content));
                }
                L.v("end check media plan");
            }
        }
    }

    /**
     * Keeps at least ten items queued after the current index. It is synchronized on the activity
     * and on PlayerApp's queue lock, because playNextMedia and MyObserver also touch the queue.
     * Without clear it first trims played items and returns early when enough remain. Otherwise it
     * reads every plan row, sorts them and appends whole copies of the sorted plan. Errors are
     * caught and the cursor is always closed.
     */
    private synchronized void fillMediaQueue(boolean clear) {
        L.v(String.format(Locale.getDefault(), "fillMediaQueue (before), size: %d, index: %d",
                PlayerApp.getInstance().getMediaQueue().size(), PlayerApp.getInstance().getCurrentPlayIndex().get()));
        Cursor cursor = null;
        try {
            synchronized (PlayerApp.getInstance().getMediaQueueLock()) {
                if (clear) {
                    PlayerApp.getInstance().getMediaQueue().clear();
                } else {
                    // Trimming step. Once more than 20 items have been played and at least 10 lie
                    // ahead, everything before the index is dropped and the index is moved back to
                    // 0. Example: index 25 and size 40 remove 25 items, leaving size 15 and index
                    // 0.
                    if (PlayerApp.getInstance().getCurrentPlayIndex().get() > 20 &&
                            PlayerApp.getInstance().getMediaQueue().size()
                                    >= PlayerApp.getInstance().getCurrentPlayIndex().get() + 10) {
                        while (PlayerApp.getInstance().getCurrentPlayIndex().get() > 0) {
                            PlayerApp.getInstance().getMediaQueue().remove(0);
                            PlayerApp.getInstance().getCurrentPlayIndex().decrementAndGet();
                        }
                    }
                    // Early return when more than ten items remain after the index. Example: with
                    // index 3, a size of 14 (more than 13) returns, while a size of 13 refills.
                    if (PlayerApp.getInstance().getMediaQueue().size() > PlayerApp.getInstance().getCurrentPlayIndex().get()
                            + 10) {
                        L.v("return: Media queue has enough tracks to play");
                        return;
                    }
                }
                // The whole table is read on each refill. The shared play index is not changed
                // here, except by the trimming step above.
                cursor = getContentResolver().query(MediaPlanTable.CONTENT_URI, null, null, null, null);
                if (cursor == null || cursor.getCount() == 0) {
                    L.v("return: Media plan is empty");
                    return;
                }

                List<MediaInfo> mediaPlan = new ArrayList<>();
                while (cursor.moveToNext()) {
                    MediaInfo media = new MediaInfo(cursor);
                    mediaPlan.add(media);
                }

                // Sort media plan.
                List<MediaInfo> sorted = MediaPlanUtils.sortMediaPlan(mediaPlan, mOffsets);

                // Appends whole copies of the sorted plan until at least ten items are queued.
                // Example: a sorted plan of 4 items added to an empty queue gives sizes 4, 8 and
                // then 12.
                do {
                    PlayerApp.getInstance().getMediaQueue().addAll(sorted);
                }
                while (PlayerApp.getInstance().getMediaQueue().size() < 10);
            }
        } catch (Exception e) {
            L.e("Exception in fillMediaQueue : " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            L.v(String.format(Locale.getDefault(), "fillMediaQueue (after), size: %d, index: %d",
                    PlayerApp.getInstance().getMediaQueue().size(), PlayerApp.getInstance().getCurrentPlayIndex().get()));
        }
    }

    /**
     * Retries selection after 100 ms on a new Handler rather than calling playNextMedia directly.
     * Each skipped item therefore returns before the next attempt, and the main thread runs
     * between attempts.
     */
    void playNextMediaR() {
        final Runnable playNextRunnable = new Runnable() {
            @Override
            public void run() {
                playNextMedia(false);
            }
        };

        new Handler().postDelayed(playNextRunnable, 100);
    }

    /**
     * Picks and starts the next item. Normal play moves the shared queue index forward and retries
     * through playNextMediaR whenever an item fails a filter. A track-selected play uses
     * PlayerApp's selected track directly. On success it commits the fragment for the item's type,
     * advances the saved index, resets the failsafe counters and applies orientation, volume and
     * widgets.
     */
    public synchronized void playNextMedia(boolean isTrackSelectedPlay) {
        PlayerConfig playerConfig = PlayerConfigBackFile.getInstance().getPlayerConfig();
        if (playerConfig == null) {
            L.w("Player config not found.");
            showNotConfiguredWarning();
            return;
        }
        // A selected track bypasses the queue, so the queue is not refilled in that case.
        if (!isTrackSelectedPlay) {
            // We want to keep the media queue filled
            fillMediaQueue(false);
        }

        MediaInfo mediaInfo;
        synchronized (PlayerApp.getInstance().getMediaQueueLock()) {
            // An empty queue goes back to checkMediaPlan, which either refills the queue from the
            // table or shows the no-content screen.
            if (PlayerApp.getInstance().getMediaQueue().isEmpty()) {
                L.d("Media queue is empty.");
                checkMediaPlan(false);
                return;
            }

            // Recorded before any filtering, on every attempt that finds a non-empty queue.
            PreferencesManager.getInstance().setLastValidDatetime(System.currentTimeMillis());

            LocationServiceHours locationServiceHours = LocationServiceHoursBackFile.getInstance()
                    .getLocationServiceHours();
            boolean isdeviceLocked = PlayerApp.getInstance().isDeviceLocked();
            // Outside service hours, the out-of-service fragment replaces the content once, unless
            // the device is marked locked, and no item is played. commitAllowingStateLoss allows
            // the swap even after the activity's state has been saved.
            if (locationServiceHours != null && !UIUtils.isWithinServiceHours(locationServiceHours)) {
                PlayerApp.getInstance().setIsPlayingTidal(false);
                L.v("Out of service hours");
                if (!isdeviceLocked && !PlayerApp.getInstance().isOutOfServeiceFragmentAttached()) {
                    clearPreviousViewAndTask();
                    getFragmentManager().beginTransaction()
                            .replace(R.id.mediaContentView, new NoLocationServiceHoursFragment())
                            .commitAllowingStateLoss();
                }
                return;
            } else if (playerConfig.getContentType() != null && playerConfig.getContentType().equalsIgnoreCase("A")) {
                TidalSessionResult mTidalSessionResult = TidalSessionBackFile.getInstance().getTidalSession();
                if (mTidalSessionResult == null) {
                    isCheckingValidContent = false;
                    new PlayerApp.TidalSession().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    if (playerConfig.isPortrait()) {
                        UIUtils.displayScreenMessage(R.drawable.bnr_default_port, R.drawable.ic_flag,
                                R.string.label_invalid_tidal_configuration,
                                R.string.label_contact_dravavan_administrator, false, this,
                                playerConfig.isPortrait(), R.id.rootView, false);
                    } else {
                        UIUtils.displayScreenMessage(R.drawable.bnr_default, R.drawable.ic_flag,
                                R.string.label_invalid_tidal_configuration,
                                R.string.label_contact_dravavan_administrator, false, this,
                                playerConfig.isPortrait(), R.id.rootView, false);
                    }
                    return;
                } else {
                    if (!mTidalSessionResult.getUsername().equals(playerConfig.getLicenceUserName())
                            || !mTidalSessionResult.getPassword().equals(playerConfig.getLicencePassword())) {
                        new PlayerApp.TidalSession().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }

            if (!isTrackSelectedPlay) {
                // Failsafe mechanism
                final long mediaPlanSize = getFilesCount();
                L.v("mPlayNextMediaCounter: " + mPlayNextMediaCounter + ", mediaPlanSize: " + mediaPlanSize);
                // Failsafe mechanism
                if (mPlayNextMediaCounter++ > mediaPlanSize) {

                    if (mediaNotScheduledCount >= mediaPlanSize) {
                        L.v("Out of media schedule");
                        PlayerApp.getInstance().setIsPlayingTidal(false);
                        if (!isdeviceLocked && !PlayerApp.getInstance().isOutOfServeiceFragmentAttached()) {
                            removeAllWebViews();
                            getFragmentManager().beginTransaction()
                                    .replace(R.id.mediaContentView, new NoLocationServiceHoursFragment())
                                    .commitAllowingStateLoss();
                        }
                    } else {
                        isCheckingValidContent = false;
                        showDownloading(getString(R.string.label_no_valid_content));
                    }
                    mPlayNextMediaCounter = 0;
                    mediaNotScheduledCount = 0;
                    return;
                }

                // Media queue iteration
                int index = PlayerApp.getInstance().getCurrentPlayIndex().getAndIncrement();
                L.v("Index: " + index);
                if (index >= PlayerApp.getInstance().getMediaQueue().size()) {
                    // We want to keep the media queue filled
                    fillMediaQueue(false);
                    PlayerApp.getInstance().getCurrentPlayIndex().set(0);
                    playNextMediaR();
                    return;
                }

                mediaInfo = PlayerApp.getInstance().getMediaQueue().get(index);

                // Checking for null mediaInfo
                if (mediaInfo == null) {
                    L.w("Media info is null");
                    playNextMediaR();
                    return;
                } else {
                    // Media queue filtering
                    if (PlayerApp.getInstance().isLiveOverride()) {
                        if (!mediaInfo.isLiveOverride()) {
                            L.v("Media is not live override");
                            playNextMediaR();
                            return;
                        }
                    } else {
                        if (mediaInfo.isLiveOverride()) {
                            L.v("Media is live override but not allowed to stream");
                            playNextMediaR();
                            return;
                        }
                    }

                    // Items that are not links must already be downloaded. An uncached item is
                    // skipped without counting as a schedule skip.
                    if (!mediaInfo.isLink() && !mediaInfo.getLocalFile().exists()) {
                        L.w("Media not cached: " + mediaInfo.getLocalFile().getAbsolutePath());
                        playNextMediaR();
                        return;
                    }

                    // In alert mode, if any plan row is both alert and exclusive (checked by
                    // hasExclusive), only exclusive items play; otherwise every item may play.
                    // Outside alert mode, alert and exclusive items are skipped.
                    boolean alert = PreferencesManager.getInstance().isAlertMode();
                    if (alert) {
                        L.v("Player is in Alert mode.");
                        if (hasExclusive()) {
                            L.v("Exclusive enabled.");
                            if (!mediaInfo.isPlayblockExclusive()) {
                                L.v("Media is not exclusive, skipping.");
                                playNextMediaR();
                                return;
                            }
                        }
                    } else {
                        if (mediaInfo.isPlayblockAlert() || mediaInfo.isPlayblockExclusive()) {
                            L.v("Player is not in Alert mode.");
                            playNextMediaR();
                            return;
                        }
                    }

                    // A release or expiration date of 0 ms means no limit, since only positive
                    // dates are checked. Items skipped here count toward mediaNotScheduledCount.
                    if (mediaInfo.getReleaseDate().getMillis() > 0
                            && DateTime.now().isBefore(mediaInfo.getReleaseDate().getMillis())) {
                        L.v("Release date hasn't come: " + mediaInfo.getReleaseDate());
                        mediaNotScheduledCount++;
                        playNextMediaR();
                        return;
                    }
                    if (mediaInfo.getExpirationDate().getMillis() > 0
                            && DateTime.now().isAfter(mediaInfo.getExpirationDate().getMillis())) {
                        L.v("Media is expired: " + mediaInfo.getExpirationDate());
                        mediaNotScheduledCount++;
                        playNextMediaR();
                        return;
                    }
                    // Covers both the weekday flags and the time-of-day window.
                    if (!canPlayWithDay(mediaInfo)) {
                        L.v("Media can't be played at this day.");
                        mediaNotScheduledCount++;
                        playNextMediaR();
                        return;
                    }

                    // Explicit content checking
                    if (mediaInfo.getMediaType() != null && mediaInfo.getMediaType() == MediaType.TIDAL) {
                        if (!playerConfig.isExplicit()) {
                            if (mediaInfo.isExplicit()) {
                                L.v("Media can't be played with explicit content.");
                                playNextMediaR();
                                return;
                            }
                        }
                    }

                    // rating checking
                    if (mediaInfo.getMediaType() != null && mediaInfo.getMediaType() == MediaType.TIDAL) {
                        // Skips TIDAL items whose popularity is between 1 and 30. Example: 20 is
                        // skipped, while 40, 0 or an empty value plays. A value that is not a
                        // number makes parseInt throw out of this method.
                        if (!TextUtils.isEmpty(mediaInfo.getTrackPopularity())) {
                            if (Integer.parseInt(mediaInfo.getTrackPopularity()) > 0
                                    && Integer.parseInt(mediaInfo.getTrackPopularity()) <= 30) {
                                L.v("Media can't be played with rating less than or equal than one");
                                playNextMediaR();
                                return;
                            }
                        }
                    }

                    // Weather filters come last, so they are evaluated only for items that passed
                    // every other check.
                    if (!canPlayMediaWithTemperature(mediaInfo)) {
                        playNextMediaR();
                        return;
                    }

                    if (!canPlayMediaWithRain(mediaInfo)) {
                        playNextMediaR();
                        return;
                    }
                }
            } else {
                // A track-selected play with no selected track does nothing, and the previous
                // fragment stays in place.
                if (PlayerApp.getInstance().getTrackSelected() == null) {
                    return;
                }
                mediaInfo = PlayerApp.getInstance().getTrackSelected();
            }
        }
        MediaInfo.MediaType mediaType = mediaInfo.getMediaType();
        L.d("fileName: " + mediaInfo.getFileName() + ", mediaType: " + mediaType + ", local: "
                + mediaInfo.isExistsLocal() + " rating:" + mediaInfo.getTrackPopularity() + " media name "
                + mediaInfo.getMediaTitle());

        // The saved play block id and PlayerApp's current item are updated before the fragment is
        // created.
        PreferencesManager.getInstance().setMediaPlayBlockId(mediaInfo.getPlayBlockId());
        PlayerApp.getInstance().setCurrentMediaInfo(mediaInfo);
        // The last web page view is blanked and forgotten, so its page stops loading before the
        // new fragment takes over.
        if (PlayerApp.getInstance().getLastWebPageView() != null) {
            PlayerApp.getInstance().getLastWebPageView().loadUrl("about:blank");
            PlayerApp.getInstance().setLastWebPageView(null);
        }
        // Play media
        BaseMediaFragment fragment;

        // Each media type maps to one fragment class. An unknown type is skipped by retrying.
        // YouTube items remove the widget web views first, since nothing may be drawn over that
        // player.
        switch (mediaType) {
            case IMAGE: {
                fragment = ImageFragment.newInstance(mediaInfo);
                break;
            }
            case AUDIO: {
                fragment = AudioFragment.newInstance(mediaInfo);
                break;
            }
            case VIDEO:
            case FLV: {
                fragment = VideoFragment.newInstance(mediaInfo);
                break;
            }
            case YOUTUBE: {
                fragment = YoutubeFragment.newInstance(mediaInfo);
                removeAllWebViews();
                break;
            }
            case DRM: {
                fragment = ExoDRMVideoFragment.newInstance(mediaInfo);
                break;
            }
            case RTSP: {
                fragment = RTSPVideoFragment.newInstance(mediaInfo);
                break;
            }
            case ISM: {
                fragment = StreamVideoFragment.newInstance(mediaInfo);
                break;
            }
            case TIDAL: {
                fragment = ExoAudioFragment.newInstance(mediaInfo);
                // The audio fragment becomes mUpdateListener, so GetUpdate notifies it when a
                // newer version is found.
                setUpdateListener((ExoAudioFragment) fragment);
                // TIDAL items count toward filePlayCount when they start. A report is sent once
                // the count reaches the polling bandwidth (>=), whereas onCompletion needs the
                // count to exceed it.
                filePlayCount++;
                DateTime endTime = new DateTime();
                // Estimated end time is now plus the duration in whole seconds. Example: 215 000
                // ms gives 215 s from now.
                endTime = endTime.plusSeconds((int) mediaInfo.getDuration() / 1000);
                if (filePlayCount >= playerConfig.getPollingBandwidth()) {
                    L.v("Reporting tidal file status");
                    filePlayCount = 0;
                    reportTidalMediaFile(mediaInfo, endTime, playerConfig);
                }
                break;
            }
            case UDP: {
                fragment = ExoUdpStreamFragment.newInstance(mediaInfo);

                break;
            }
            case LINK: {
                fragment = WebFragment.newInstance(mediaInfo);
                break;
            }
            case PDF: {
                fragment = PdfFragment.newInstance(mediaInfo);
                break;
            }
            default:
                playNextMediaR();
                return;
        }

        // These flags make isReallyPlaying true at once, so plan checks caused by later events
        // leave this item alone. The fragment reports back to this activity through both
        // listeners.
        mIsPlaying = true;
        isCheckingValidContent = false;
        fragment.setMediaListener(this);
        fragment.setInfoScreenListener(this);
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.mediaContentView, fragment).commitAllowingStateLoss();

        // The saved index is the plan position checkMediaPlan uses on its next start. It is taken
        // modulo the plan size there.
        int index = PreferencesManager.getInstance().getLastPlayedIndex();
        PreferencesManager.getInstance().setLastPlayedIndex(index + 1);
        PlayStatusInfo.getInstance().setLastPlayedIndex(index + 1);

        mPlayNextMediaCounter = 0;
        mediaNotScheduledCount = 0;
        mMediaInfo = mediaInfo;
        // The config is read again so that orientation and audio follow the latest cached values.
        PlayerConfig latestConfig = PlayerConfigBackFile.getInstance().getPlayerConfig();
        setRequestedOrientation(latestConfig.isPortrait() ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // For content other than "A": when the audio-device preference is "1" and the item uses
        // audio, the volume is set from the config percentage unless the user has muted. Otherwise
        // the stream is muted. For "A", the stream is muted only when the saved mute flag is set.
        if (latestConfig.getContentType() != null) {
            if (!latestConfig.getContentType().equalsIgnoreCase("A")) {
                audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                String audioDevice = PreferencesManager.getInstance().getAudioDevice();
                boolean isAudioDevice = audioDevice.equalsIgnoreCase("1");
                if (isAudioDevice) {
                    if (mediaInfo.isUseAudio()) {
                        PlayerApp.getInstance().setVolMuteByConfig(false);
                        int playerVolumePercentage = latestConfig.getAudioLevel();
                        if (playerVolumePercentage >= 0) {
                            if (!PreferencesManager.getInstance().isAudioMute()) {
                                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                                // Integer arithmetic truncates. Example: a maximum of 15 at 50 %
                                // gives 15*50/100 = 7.
                                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                                        audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                                                * playerVolumePercentage / 100, 0);
                            }
                        }
                    } else {
                        setAudioMute(AudioManager.STREAM_MUSIC);
                    }
                } else {
                    setAudioMute(AudioManager.STREAM_MUSIC);
                }

                // Widgets are rendered only when the play block changes, so items of the same
                // block keep the web views already shown. With no design list at all, every widget
                // web view is removed.
                ArrayList<ScreenDesignDTO> list = PlayerApp.getInstance().getScreenDesignDTOs();

                if (list != null) {
                    if (mRootView == null) {
                        mRootView = findViewById(R.id.rootView);
                    }
                    if (lastPlayblockID != mediaInfo.getPlayBlockId()) {
                        if (mediaInfo.getMediaType() != MediaType.YOUTUBE) {
                            removeAllWebViews();
                            ArrayList<ScreenDesignDTO> design = getFilteredScreenDesigns(list, mediaInfo);
                            if (design.size() > 0) {
                                lastPlayblockID = mediaInfo.getPlayBlockId();
                                oldScreenDesignDTOs = design;
                                Widget.getInstance()
                                        .onRenderWidget((RelativeLayout) mRootView, PlayerActivity.this, design);
                            }
                        }

                    }

                } else {
                    removeAllWebViews();
                }
            } else {
                boolean audioMute = PreferencesManager.getInstance().isAudioMute();
                if (audioMute) {
                    setAudioMute(AudioManager.STREAM_MUSIC);
                }
            }
        }
    }

    /**
     * Reads the current music volume as a percentage, stores it in the cached config and reports
     * it under attribute id 1125. Example: volume 7 of 15 gives 700/15 = 46. Without a config
     * nothing is stored or reported, and syncVolRunnable stays set.
     */
    private void saveVolumeInLocalAndServer(boolean isMute) {
        final PlayerConfig playerConfig = PlayerConfigBackFile.getInstance().getPlayerConfig();
        int currentLevel =
                (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100) / audioManager
                        .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (playerConfig != null) {
            playerConfig.setAudioLevel(isMute ? 0 : currentLevel);
            PlayerConfigBackFile.getInstance().setPlayerConfig(playerConfig);
            final String value = String.valueOf(isMute ? 0 : currentLevel);

            DravavanApiUtil.reportMachineApplicationAttributes(1125, value);

            this.syncVolRunnable = null;
        }
    }

    /**
     * Mutes the stream and first saves the current level as a percentage in the preferences. It
     * also marks the mute as coming from the config. Example: volume 9 of 15 stores 60.
     */
    private void setAudioMute(int streamType) {
        PlayerApp.getInstance().setVolMuteByConfig(true);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager != null) {
            int streamVolume = audioManager.getStreamVolume(streamType);
            int streamMaxVolume = audioManager.getStreamMaxVolume(streamType);

            int audioLevel = ((streamVolume * 100) / streamMaxVolume);
            PreferencesManager.getInstance().setAudioLevel(audioLevel);
            audioManager.setStreamMute(streamType, true);
        }
    }

    /**
     * Removes every WebView child of the root layout and resets lastPlayblockID, so the next item
     * renders its widgets again. Children that are not WebViews, such as the overlay, stay. When
     * isAppRunInPhilips() is true, a fixed command string is also sent through Widget.
     */
    private void removeAllWebViews() {
        lastPlayblockID = 0;
        if (mRootView != null) {
            int count = ((RelativeLayout) mRootView).getChildCount();
            // Iterate backwards so removing a child doesn't shift the ones still to be checked
            for (int i = count - 1; i >= 0; i--) {
                View view = (((RelativeLayout) mRootView).getChildAt(i));
                if (view instanceof WebView) {
                    L.v("Remove webView from parent" + view.getId());
                    ((RelativeLayout) mRootView).removeView(view);

                }
            }
            // Cleared here so that playNextMedia does not load a blank page into a view that has
            // already been removed.
            PlayerApp.getInstance().setLastWebPageView(null);
            if (PlayerApp.getInstance().isAppRunInPhilips()) {
                Widget.getInstance().openPhilipsTCPClientAndSendSCIPCommand("090100f300ff000004");
            }
        }
    }

    /**
     * Keeps the designs whose play block id equals the item's. An empty result means the block has
     * no widgets.
     */
    private ArrayList<ScreenDesignDTO> getFilteredScreenDesigns(ArrayList<ScreenDesignDTO> list, MediaInfo mediaInfo) {
        ArrayList<ScreenDesignDTO> design = new ArrayList<>();
        for (ScreenDesignDTO screenDesignDTO : list) {
            if (screenDesignDTO.getPlayblockID() == mediaInfo.getPlayBlockId()) {
                design.add(screenDesignDTO);
            }
        }
        return design;
    }

    /**
     * Stores the item as PlayerApp's last TIDAL item, then starts ReportTidalMediaPlayedService
     * with the machine application id and the estimated end time as extras.
     */
    private void reportTidalMediaFile(MediaInfo mediaInfo, DateTime endTime, PlayerConfig playerConfig) {
        Intent in = new Intent(PlayerActivity.this, ReportTidalMediaPlayedService.class);
        in.putExtra("EXTRA_KEY_MACHINE_APPLICATION_ID", playerConfig.getMachineApplicationId());
        in.putExtra("EXTRA_KEY_END_TIME", endTime);
        PlayerApp.getInstance().setLastTidalMediaInfo(mediaInfo);
        startService(in);
    }

    /**
     * Only removes the widget web views. The current fragment is replaced by the caller.
     */
    private void clearPreviousViewAndTask() {
        removeAllWebViews();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
    }

    /**
     * Counts the plan rows matching the alert-and-exclusive condition with both arguments set to
     * "1". A null cursor or a count of 0 gives false.
     */
    private boolean hasExclusive() {
        boolean result = false;

        final String[] projection = {"count(*) AS count"};
        final String selection = MediaPlanTable.WHERE_ALERT_MODE_AND_EXCLUSIVE;
        final String[] selectionArgs = {"1", "1"};
        Cursor c = getContentResolver().query(MediaPlanTable.CONTENT_URI, projection, selection, selectionArgs, null);
        if (c != null) {
            int count = 0;
            if (c.moveToFirst()) {
                count = c.getInt(0);
            }
            c.close();
            result = count > 0;
        }

        return result;
    }

    /**
     * Shows the downloading screen with the message and hides the overlay. An existing
     * DownloadingFragment is kept, with its old message. Clearing isCheckingValidContent lets
     * later PlayMediaEvents trigger checks again.
     */
    private void showDownloading(String msg) {
        isCheckingValidContent = false;
        Fragment fragment = getFragmentManager().findFragmentById(R.id.mediaContentView);
        if (fragment == null || !(fragment instanceof DownloadingFragment)) {
            getFragmentManager().beginTransaction().replace(R.id.mediaContentView, DownloadingFragment.newInstance(msg))
                    .commitAllowingStateLoss();
        }
        mOverlayView.setVisibility(View.GONE);
    }

    /**
     * The only visible effect is hiding the overlay. No warning screen is drawn.
     */
    private void showNotConfiguredWarning() {
        mOverlayView.setVisibility(View.GONE);
    }

    /**
     * Fills the show-id overlay: player name with machine and time; channel with file count and
     * total size; play block; file and duration; last heartbeat and temperature; location; network
     * and IP; and the location logo. A missing item, config or location hides the overlay instead,
     * and so does a YouTube item.
     */
    private void updateOverlayView(MediaInfo mediaInfo) {
        if (mediaInfo == null) {
            L.w("Media info not found!");
            mOverlayView.setVisibility(View.GONE);
        } else {
            if (mediaInfo.getMediaType() == MediaInfo.MediaType.YOUTUBE) {
                L.d("Hiding overlay cause youtube player doesn't allow overlay views.");
                mOverlayView.setVisibility(View.GONE);
            } else {
                PlayerConfig playerConfig = PlayerConfigBackFile.getInstance().getPlayerConfig();
                if (playerConfig == null) {
                    L.w("Player config not found!");
                    mOverlayView.setVisibility(View.GONE);
                } else {
                    DbMachineLocation machineLocation = MachineDbLocationBackFile.getInstance().getDbMachineLocation();
                    if (machineLocation == null) {
                        L.w("Machine location data not found!");
                        mOverlayView.setVisibility(View.GONE);
                    } else {
                        // The second AbsoluteSizeSpan argument is true, so the size 14 is in
                        // density-independent pixels.
                        Spannable versionName = new SpannableString(String.format("v%s", "2.0.610"));
                        versionName.setSpan(new AbsoluteSizeSpan(14, true), 0, versionName.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        String machineName = playerConfig.getMachineName();
                        Spannable machineNameSpannable = new SpannableString(machineName);
                        machineNameSpannable.setSpan(new AbsoluteSizeSpan(14, true), 0, machineNameSpannable.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        final String time = getString(R.string.label_time_s,
                                DateTime.now().toString(Constants.TIME_DATE_FORMAT));
                        Spannable timeSpannable = new SpannableString(time);
                        timeSpannable.setSpan(new AbsoluteSizeSpan(14, true), 0, timeSpannable.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        SpannableStringBuilder playerAndVersion = new SpannableStringBuilder(getString(R.string.app_name));
                        playerAndVersion.append('\n');
                        playerAndVersion.append(versionName);
                        playerAndVersion.append(' ');
                        playerAndVersion.append(machineNameSpannable);
                        playerAndVersion.append('\n');
                        playerAndVersion.append(timeSpannable);
                        mPlayerNameTextView.setText(playerAndVersion);

                        // The count and size cover the whole plan table, not the queue. The
                        // channel line reads as the name followed by the plural file count and the
                        // formatted size in parentheses.
                        int filesCount = getFilesCount();
                        String filesCountText = getResources().getQuantityString(R.plurals.files_count, filesCount,
                                filesCount);
                        long filesSize = getFilesSize();
                        mChannelNameTextView.setText(
                                String.format("%s (%s %s)", mCurrentChannelName, filesCountText, Utils.getFormattedSize(filesSize))
                        );

                        @SuppressWarnings("deprecation")
                        Spannable playBlockName = new SpannableString(mediaInfo.getPlayBlockTitle());
                        // An empty play block title leaves the previous text in this view.
                        if (!TextUtils.isEmpty(playBlockName)) {
                            playBlockName.setSpan(
                                    new ForegroundColorSpan(getResources().getColor(R.color.white_50_percent)), 0,
                                    playBlockName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                            );
                            SpannableStringBuilder playBlock = new SpannableStringBuilder();
                            playBlock.append(getString(R.string.label_play_block));
                            // Tablets show the label and value on one line separated by tabs;
                            // other devices put the value on a new line.
                            playBlock.append(Utils.isTablet(this) ? ":\t\t" : "\n");
                            playBlock.append(playBlockName);
                            mPlayBlockTextView.setText(playBlock);
                        }

                        Spannable mediaFileName = new SpannableString(
                                String.format("%s (%s)", mediaInfo.getFileName(), Utils.getFormattedDuration(mediaInfo.getDuration()))
                        );
                        if (!TextUtils.isEmpty(mediaFileName)) {
                            mediaFileName.setSpan(
                                    new ForegroundColorSpan(getResources().getColor(R.color.white_50_percent)), 0,
                                    mediaFileName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                            );
                            SpannableStringBuilder mediaFile = new SpannableStringBuilder(getString(R.string.label_media_file));
                            mediaFile.append(Utils.isTablet(this) ? ":\t\t" : "\n");
                            mediaFile.append(mediaFileName);
                            mMediaFileTextView.setText(mediaFile);
                        }

                        // A heartbeat time of 0 or less shows N/A instead of a date.
                        final long lastHeartbeatTime = PreferencesManager.getInstance().getLastHeartbeatTime();
                        String lastHeartbeat = getString(R.string.label_last_heartbeat_s,
                                lastHeartbeatTime > 0 ? new DateTime(lastHeartbeatTime).toString(Constants.TIME_DATE_FORMAT)
                                        : "N/A");
                        int temperature = getCurrentTemperature();
                        // -9999 is what getCurrentTemperature returns when there is no weather
                        // data, and it is shown as not available.
                        String currentTemperature = temperature == -9999 ? getString(R.string.label_temperature_not_available)
                                : getString(R.string.label_temperature_d_c, String.valueOf(temperature));

                        SpannableStringBuilder heartbeat = new SpannableStringBuilder();
                        heartbeat.append(lastHeartbeat);
                        heartbeat.append("\n");
                        heartbeat.append(currentTemperature);
                        mHeartbeatTextView.setText(heartbeat);

                        Spannable locationNameSpannable = new SpannableString(machineLocation.getLocationName());
                        locationNameSpannable.setSpan(new StyleSpan(Typeface.BOLD), 0, locationNameSpannable.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        String address = machineLocation.getAddress();
                        String zip = machineLocation.getZip();
                        String city = machineLocation.getCity();
                        String country = machineLocation.getCountry();

                        Spannable locationDescriptionSpannable = new SpannableString(
                                String.format("%s %s %s %s", address, zip, city, country));
                        locationDescriptionSpannable.setSpan(new AbsoluteSizeSpan(14, true), 0,
                                locationDescriptionSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        SpannableStringBuilder location = new SpannableStringBuilder(locationNameSpannable);
                        location.append('\n');
                        location.append(locationDescriptionSpannable);
                        mLocationTextView.setText(location);

                        String networkName = NetworkUtils.getNetworkTypeName(this);
                        String ip = NetworkUtils.getIPAddress(true);
                        // The network name is upper-cased, or left empty when unknown, and
                        // followed by the IP address.
                        String network = String.format("%s %s", networkName != null ? networkName.toUpperCase() : "", ip);
                        SpannableStringBuilder connectedTo = new SpannableStringBuilder();
                        connectedTo.append(getString(R.string.label_connected_to_omni));
                        connectedTo.append("\n");
                        connectedTo.append(network);
                        mNetworkTextView.setText(connectedTo);

                        // The logo is hidden before each load and shown only on success. A failed
                        // or cancelled load keeps it hidden.
                        mCustomerLogoImageView.setVisibility(View.INVISIBLE);
                        final String url = UIUtils.getLocationLogo(machineLocation.getLocationID(), false);
                        ImageLoader.getInstance().displayImage(url, mCustomerLogoImageView, mDisplayOptions,
                                new SimpleImageLoadingListener() {
                                    @Override
                                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                        mCustomerLogoImageView.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                        mCustomerLogoImageView.setVisibility(View.INVISIBLE);
                                    }

                                    @Override
                                    public void onLoadingCancelled(String imageUri, View view) {
                                        mCustomerLogoImageView.setVisibility(View.INVISIBLE);
                                    }
                                });
                    }
                }
            }
        }
    }

    /**
     * Sums the duration column over all plan rows. The result is 0 when the query fails, returns
     * no cursor or has no row.
     */
    private long getMediaPlanDuration() {
        Cursor c = null;
        long duration = 0;
        try {
            final String projection = "SUM(" + MediaInfo.Columns.DURATION + ")";
            c = getContentResolver().query(MediaPlanTable.CONTENT_URI, new String[]{projection}, null, null, null);

            if (c == null) {
                return duration;
            }
            if (c.moveToNext()) {
                duration = c.getLong(0);
            }
        } catch (Exception e) {
            L.e("Error in getting media plan duration : " + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return duration;
    }

    /**
     * Sums the file-size column over all plan rows. The result is 0 on a null cursor or an error.
     */
    public long getFilesSize() {
        Cursor cursor = null;
        long count = 0;

        try {
            final String[] projection = {"SUM(" + MediaInfo.Columns.FILE_SIZE + ")"};
            cursor = getContentResolver().query(MediaPlanTable.CONTENT_URI, projection, null, null, null);

            if (cursor == null) {
                return count;
            }
            if (cursor.moveToNext()) {
                count = cursor.getLong(0);
            }
        } catch (Exception e) {
            L.e("Error in getting files size : " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Number of rows matching the exists-on-server-and-local condition with both arguments set to
     * "1". It is the cached count in the monitor snapshot.
     */
    private int getCachedFilesCount() {
        int count = 0;

        final String selection = MediaPlanTable.WHERE_EXISTS_SERVER_AND_LOCAL;
        final String[] selectionArgs = {"1", "1"};
        Cursor cursor = getContentResolver().query(MediaPlanTable.CONTENT_URI, null, selection, selectionArgs, null, null);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }

        return count;
    }

    /**
     * Number of plan rows, counted from a full cursor. The result is 0 on a null cursor or an
     * error. This is the plan size used throughout the activity.
     */
    public int getFilesCount() {
        Cursor cursor = null;
        int count = 0;
        try {
            cursor = getContentResolver().query(MediaPlanTable.CONTENT_URI, null, null, null, null, null);
            if (cursor == null) {
                return count;
            }
            count = cursor.getCount();
        } catch (Exception e) {
            L.e("Error in getting files count : " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    private int getMediaPlanSize() {
        return getFilesCount();
    }

    @Override
    public Bitmap getPreview() {
        Fragment fragment = getFragmentManager().findFragmentById(R.id.mediaContentView);
        Bitmap bitmap = null;
        if (fragment != null && fragment instanceof BaseMediaFragment) {
            bitmap = ((BaseMediaFragment) fragment).getPreview();
        }
        return bitmap;
    }

    @Subscribe
    public void onRemoteButtonEvent(RemoteButtonEvent event) {
        PlayerConfig playerConfig = PlayerConfigBackFile.getInstance().getPlayerConfig();
        if (playerConfig != null && !TextUtils.isEmpty(playerConfig.getContentType()) &&
                !playerConfig.getContentType().equalsIgnoreCase("A")) {
            RemoteButtonEvent.RemoteButton button = RemoteButtonEvent.RemoteButton.getButton(event.getRemoteButton());
            String volume = event.getVolume();
            if (!TextUtils.isEmpty(volume)) {
                if (Integer.parseInt(volume) < 0) {
                    volume = "0";
                } else if (Integer.parseInt(volume) > 100) {
                    volume = "100";
                }
                switch (button) {
                    case VOLUME_SET:
                        int volumeLevel = Integer.parseInt(volume);

                        PreferencesManager.getInstance().setAudioMute(false);
                        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                                audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * volumeLevel / 100, 0);
                        // Reports the new level immediately, without the two-second wait used by
                        // the volume keys.
                        saveVolumeInLocalAndServer(false);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public MonitorInfoResult getMonitorInfo() {
        MonitorInfoResult monitorInfoResult = new MonitorInfoResult();

        PlayerConfig playerConfig = PlayerConfigBackFile.getInstance().getPlayerConfig();
        if (playerConfig != null) {
            monitorInfoResult.setPlayerName(playerConfig.getMachineName());
        }
        monitorInfoResult.setDeviceId(android.os.Build.SERIAL);

        DbMachineLocation machineLocation = MachineDbLocationBackFile.getInstance().getDbMachineLocation();
        if (machineLocation != null) {
            monitorInfoResult.setCustomerName(machineLocation.getCustomerName());
            monitorInfoResult.setLocationName(machineLocation.getLocationName());
            monitorInfoResult.setLocationDescription(machineLocation.getLocationDescription());
            // The location's from and to values are parsed as integers, so a value that is not a
            // number throws out of this method.
            MonitorInfoResult.Address address = new MonitorInfoResult.Address(
                    Integer.parseInt(machineLocation.getFrom()), Integer.parseInt(machineLocation.getTo()),
                    machineLocation.getCity(), machineLocation.getCountry(), machineLocation.getAddress(),
                    machineLocation.getZip());
            monitorInfoResult.setAddress(address);
        }

        // The shared index already points past the playing item because playNextMedia uses
        // getAndIncrement, so the current item is index - 1. Example: index 5 gives current 4,
        // previous 3 and next 5. Index 1 gives current 0 and previous 0.
        int currentIndex = PlayerApp.getInstance().getCurrentPlayIndex().get() - 1;
        if (currentIndex >= 0 && currentIndex < PlayerApp.getInstance().getMediaQueue().size()) {
            MediaInfo currentMediaInfo = PlayerApp.getInstance().getMediaQueue().get(currentIndex);
            monitorInfoResult.setAudio(currentMediaInfo.hasAudio());
            monitorInfoResult.setPlayblock(currentMediaInfo.getPlayBlockTitle());
            monitorInfoResult.setCurrentFile(currentMediaInfo.getFileName());
        }

        int previousIndex = currentIndex - 1 < 0 ? 0 : currentIndex - 1;
        if (previousIndex < PlayerApp.getInstance().getMediaQueue().size()) {
            MediaInfo previousMediaInfo = PlayerApp.getInstance().getMediaQueue().get(previousIndex);
            monitorInfoResult.setPrevious(previousMediaInfo.getFileName());
        }

        // At the end of the queue, the next item wraps to position 0.
        int nextIndex = currentIndex + 1 >= PlayerApp.getInstance().getMediaQueue().size() ? 0 : currentIndex + 1;
        if (nextIndex < PlayerApp.getInstance().getMediaQueue().size()) {
            MediaInfo nextMediaInfo = PlayerApp.getInstance().getMediaQueue().get(nextIndex);
            monitorInfoResult.setNext(nextMediaInfo.getFileName());
        }

        monitorInfoResult.setShowId(mOverlayView.getVisibility() == View.VISIBLE);

        long lastBoot = PreferencesManager.getInstance().getBootTime();
        long startTime = PreferencesManager.getInstance().getStartTime();
        DateTime productionSince = playerConfig != null ? playerConfig.getProductionSince() : null;
        monitorInfoResult.setLastReboot(new DateTime(lastBoot));
        monitorInfoResult.setPlayerStarted(new DateTime(startTime));
        monitorInfoResult.setProductionDate(productionSince);

        // Geometry is taken from the root view's on-screen position and measured size.
        Point screenPos = new Point((int) mRootView.getX(), (int) mRootView.getY());
        Point screenSize = new Point(mRootView.getWidth(), mRootView.getHeight());
        MonitorInfoResult.Resolution resolution = new MonitorInfoResult.Resolution(screenPos.x, screenPos.y, screenSize.x, screenSize.y);
        monitorInfoResult.setResolution(resolution);

        if (playerConfig != null) {
            MonitorInfoResult.Resolution manualResolution = new MonitorInfoResult.Resolution(playerConfig.getPositionX(),
                    playerConfig.getPositionY(), playerConfig.getPositionW(), playerConfig.getPositionH());
            monitorInfoResult.setManualResolution(manualResolution);
        }

        long mediaPlanDuration = getMediaPlanDuration();
        int cachedFilesCount = getCachedFilesCount();
        int totalFilesCount = getMediaPlanSize();
        MonitorInfoResult.MediaPlan mediaPlan = new MonitorInfoResult.MediaPlan(cachedFilesCount, totalFilesCount, mediaPlanDuration);
        monitorInfoResult.setMediaplan(mediaPlan);

        long lastCheck = PreferencesManager.getInstance().getLastCheck();
        long passedMillis = System.currentTimeMillis() - lastCheck;
        // Seconds until the next plan check. Example: a repeat delay of 600 000 ms and a last
        // check 120 000 ms ago give 480. An overdue check gives a negative value.
        long nextCheck = (MediaPlanUpdateService.REPEAT_DELAY - passedMillis) / 1000;
        monitorInfoResult.setNextCheck(nextCheck);
        monitorInfoResult.setDeviceIp(NetworkUtils.getIPAddress(true));

        monitorInfoResult.setDeviceOs(android.os.Build.VERSION.RELEASE);
        return monitorInfoResult;
    }

    /**
     * Applies only when the item has temperature control. An unknown temperature (-9999) blocks
     * the item. With the greater-or-equal flag the current temperature must be strictly above the
     * item's value; without it the temperature must be at or below the value. Example: for an item
     * at 20 with the flag, 21 plays and 20 is skipped; without the flag, 20 plays and 21 is
     * skipped.
     */
    private boolean canPlayMediaWithTemperature(MediaInfo mediaInfo) {
        L.v("Temperature control: " + mediaInfo.isTemperatureControl() + ", " + mediaInfo.getTemperature()
                + (mediaInfo.isTemperatureGTEqual() ? " and above" : " bellow"));
        if (mediaInfo.isTemperatureControl()) {
            int currentTemperature = getCurrentTemperature();
            L.v("Current location temperature: " + currentTemperature);
            if (currentTemperature == -9999) {
                return false;
            } else if (mediaInfo.isTemperatureGTEqual() && currentTemperature <= mediaInfo.getTemperature()) {
                L.v(String.format(Locale.getDefault(), "Temperature %d is higher than requested %d", currentTemperature,
                        mediaInfo.getTemperature()));
                return false;
            } else if (!mediaInfo.isTemperatureGTEqual() && currentTemperature > mediaInfo.getTemperature()) {
                L.v(String.format(Locale.getDefault(), "Temperature %d is lower than requested %d", currentTemperature,
                        mediaInfo.getTemperature()));
                return false;
            }
        }
        return true;
    }

    /**
     * With rain control, weather data must exist and the current rain state must match the item's
     * on-rain flag. Items without rain control always pass.
     */
    private boolean canPlayMediaWithRain(MediaInfo mediaInfo) {
        L.v("Rain control: " + mediaInfo.isRainControl() + ", on rain: " + mediaInfo.isOnRain());
        if (mediaInfo.isRainControl()) {
            WeatherData weatherData = WeatherDataBackFile.getInstance().getWeatherData();
            if (weatherData == null) {
                L.w("Weather data not found.");
                return false;
            }
            boolean raining = weatherData.isRainingNow();
            if (mediaInfo.isOnRain() && !raining) {
                L.v("It's not raining now.");
                return false;
            } else if (!mediaInfo.isOnRain() && raining) {
                L.v("It's raining now.");
                return false;
            }
        }
        return true;
    }

    /**
     * Both today's weekday flag and the time-of-day window must allow the item.
     */
    private boolean canPlayWithDay(MediaInfo mediaInfo) {
        int day = DateTime.now().getDayOfWeek();
        boolean isPlayableByDay;
        switch (day) {
            case DateTimeConstants.MONDAY:
                isPlayableByDay = mediaInfo.isMonday();
                break;
            case DateTimeConstants.TUESDAY:
                isPlayableByDay = mediaInfo.isTuesday();
                break;
            case DateTimeConstants.WEDNESDAY:
                isPlayableByDay = mediaInfo.isWednesday();
                break;
            case DateTimeConstants.THURSDAY:
                isPlayableByDay = mediaInfo.isThursday();
                break;
            case DateTimeConstants.FRIDAY:
                isPlayableByDay = mediaInfo.isFriday();
                break;
            case DateTimeConstants.SATURDAY:
                isPlayableByDay = mediaInfo.isSaturday();
                break;
            case DateTimeConstants.SUNDAY:
                isPlayableByDay = mediaInfo.isSunday();
                break;
            default:
                isPlayableByDay = true;
        }

        return isPlayableByDay && timeCheck(mediaInfo);
    }

    /**
     * Returns -9999 when there is no weather data; callers treat that value as unknown.
     */
    private int getCurrentTemperature() {
        WeatherData weatherData = WeatherDataBackFile.getInstance().getWeatherData();
        if (weatherData == null) {
            L.w("Weather data not found.");
            return -9999;
        }
        return weatherData.getCurrentTemperature();
    }

    /**
     * Inclusive window in seconds since midnight. Example: from 28 800 to 64 800 allows 08:00:00
     * to 18:00:00, both ends included. A window with from greater than to matches no time of day.
     */
    private boolean timeCheck(MediaInfo mediaInfo) {
        return DateTime.now().getSecondOfDay() >= mediaInfo.getMFFromTime()
                && DateTime.now().getSecondOfDay() <= mediaInfo.getMFToTime();
    }

    /**
     * If TurnOffReceiver is not yet an active device admin, opens the system prompt to activate
     * it. lockNow in scheduleNextWakeupAndLock requires active admin rights.
     */
    private void checkForDeviceAdmin() {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName adminComponent = new ComponentName(getApplicationContext(), TurnOffReceiver.class);
        if (devicePolicyManager != null && !devicePolicyManager.isAdminActive(adminComponent)) {
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Need this permission to turn off screen");
            startActivity(intent);
        }
    }

    /**
     * Marks the device locked and then tries to lock the screen.
     */
    private void lockDevice(long unlockDuration) {
        long delays = 600;
        PlayerApp.getInstance().setIsDeviceLocked(true);
        L.v("delays:" + delays);
        scheduleNextWakeupAndLock();
    }

    /**
     * Keeps the AlarmManager in mAlarmManager so onPlayerConfigUpdate can cancel its alarm. Locks
     * the screen at once when TurnOffReceiver is an active admin. Without admin rights, only the
     * locked flag remains.
     */
    private void scheduleNextWakeupAndLock() {

        mAlarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);

        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName adminComponent = new ComponentName(getApplicationContext(), TurnOffReceiver.class);
        if (devicePolicyManager != null && devicePolicyManager.isAdminActive(adminComponent)) {
            PlayerApp.getInstance().setIsDeviceLocked(true);
            devicePolicyManager.lockNow();
        }
    }

    /**
     * Confirmation before PlayerApp restarts the player. Cancel closes the dialog with no other
     * action.
     */
    private void showRestartDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.title_warning)
                .setMessage(R.string.message_restart_player)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PlayerApp.getInstance().restartPlayer(false);
                    }
                }).setNegativeButton(android.R.string.cancel, null).create();
        dialog.show();
    }

    /**
     * If the saved last-valid time is more than an hour ahead of the clock, sets the system clock
     * to it with a date command run through su. The format fields give year, month, day, hour,
     * minute and second, with all fields except the year padded to two digits. Errors are caught.
     */
    private void restoreLastValidDate() {
        long lastValidDate = PreferencesManager.getInstance().getLastValidDatetime();
        long diff = lastValidDate - System.currentTimeMillis();
        L.i("Last valid date: " + lastValidDate + ", current date: " + System.currentTimeMillis() + ", diff: " + diff);
        if (diff > TimeUnit.HOURS.toMillis(1)) {
            try {
                DateTime date = new DateTime(lastValidDate);
                String dateStr = String.format(Locale.getDefault(), "%d%02d%02d.%02d%02d%02d", date.getYear(),
                        date.getMonthOfYear(), date.getDayOfMonth(), date.getHourOfDay(), date.getMinuteOfHour(),
                        date.getSecondOfMinute());
                Runtime.getRuntime().exec(new String[]{"su", "-c", "date -s " + dateStr});
                L.i("Last valid date restored: " + date);
            } catch (Exception e) {
                L.e("Error", e);
            }
        }
    }

    /**
     * Schedules PlayerConfigUpdateService to repeat every PlayerConfigUpdateService.REPEAT_DELAY
     * with RTC_WAKEUP. The first trigger, 5 000 ms after the epoch, is already in the past, so the
     * first run happens at once.
     */
    private void getPlayerConfig(String playerName) {
        mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = getPlayerConfigUpdatePendingIntent(playerName);
        if (mAlarmManager != null) {
            mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, TimeUnit.SECONDS.toMillis(5),
                    PlayerConfigUpdateService.REPEAT_DELAY, pendingIntent);
        }
    }

    /**
     * Uses request code 0 and no flags. Calling it again returns a PendingIntent that matches the
     * scheduled one, which is what cancel needs.
     */
    private PendingIntent getPlayerConfigUpdatePendingIntent(String playerName) {
        Intent intent = new Intent(this, PlayerConfigUpdateService.class);
        intent.putExtra("EXTRA_KEY_MACHINE_NAME", playerName);
        return PendingIntent.getService(this, 0, intent, 0);

    }

    /**
     * Only the TIDAL branch of playNextMedia calls this, passing the new ExoAudioFragment.
     */
    public void setUpdateListener(UpdateListener updateListener) {
        mUpdateListener = updateListener;
    }

    @Override
    public void showInfoScreen() {
        L.v("Singal clicked");
        if (isClicked) {
            L.v("Double clicked");
            displayMediaInfoOverlay(mMediaInfo);
        }
        isClicked = true;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isClicked = false;
            }
        }, 500);
        L.v("");
    }

    @Override
    public void onLoadMediaPlanFinished() {
        mHandler.removeCallbacks(mCheckMediaPlanRunnable);
        mHandler.post(mCheckMediaPlanRunnable);
    }

    /**
     * Notified from GetUpdate's background thread, not the main thread.
     */
    public interface UpdateListener {
        public void onAppUpdateAvailable();
    }

    /**
     * Checks the Play Store listing for a newer version of the app.
     */
    private class GetUpdate extends AsyncTask<Void, Void, Void> {
        /**
         * Stays empty when the page cannot be fetched or parsed.
         */
        String version = "";

        @Override
        protected Void doInBackground(Void... voids) {

            try {
                version = Jsoup.connect("https://play.google.com/store/apps/details?id=" + getPackageName() + "&hl=it")
                        .timeout(30000)
                        .userAgent(
                                "Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                        .referrer("http://www.google.com").get().select("div[itemprop=softwareVersion]").first().ownText();
                if (!TextUtils.isEmpty(version)
                        && Integer.parseInt(version.substring(version.lastIndexOf('.') + 1)) > 610) {
                    L.v("new version available:" +version.substring(version.lastIndexOf('.') + 1));
                    PlayerApp.getInstance().setIsGPApplicationUpdateAvailable(true);
                    if (mUpdateListener != null) {
                        mUpdateListener.onAppUpdateAvailable();
                    }
                } else {
                    PlayerApp.getInstance().setIsGPApplicationUpdateAvailable(false);
                }
            } catch (Exception e) {
                L.v("Exception in getting update" + e.getMessage());
            }

            return null;
        }
    }

    /**
     * Requests ratings for the current item plus the queued items from getMediaQueueList(9). On
     * success it refreshes the rating time of every requested row and stores each returned rating
     * times 20 as popularity in the row and in its queue entry. A rating for the current item is
     * also posted as UpdateTidalRatingEvent.
     */
    private class TidalFeedback implements Runnable {
        boolean mIsFirstCall = false;

        TidalFeedback(boolean isFirstCall) {
            mIsFirstCall = isFirstCall;
        }

        public void run() {
            try {
                String licenseUserName = "";
                PlayerConfig playerConfig = PlayerConfigBackFile.getInstance().getPlayerConfig();
                if (playerConfig != null && playerConfig.getLicenceUserName() != null) {
                    licenseUserName = playerConfig.getLicenceUserName();
                }
                final List<MediaInfo> mediaInfos = new ArrayList<>();
                if (PlayerApp.getInstance().getCurrentMediaInfo() != null) {
                    mediaInfos.add(PlayerApp.getInstance().getCurrentMediaInfo());
                }
                mediaInfos.addAll(PlayerApp.getInstance().getMediaQueueList(9));
                TidalFeedbackDataGetRequestData requestData;
                // A first call asks from now with the first-call flag. Later calls start from the
                // current item's last rating time, so they need a current item.
                if (mIsFirstCall) {
                    requestData = new TidalFeedbackDataGetRequestData(0.0, 0, "TIDAL", true,
                            UIUtils.getCommaSeparatedMediaIDs(mediaInfos), DateTime.now(), licenseUserName);
                } else {
                    requestData = new TidalFeedbackDataGetRequestData(0.0, 0, "TIDAL", false,
                            UIUtils.getCommaSeparatedMediaIDs(mediaInfos),
                            PlayerApp.getInstance().getCurrentMediaInfo().getLastUpdatedRatingTime(), licenseUserName);
                }
                PlayerApp.getInstance().getImsContentServer().getTidalFeedback(requestData,
                        new Callback<TidalFeedbackGetResult>() {
                            @Override
                            public void success(TidalFeedbackGetResult tidalFeedbackGetResult, Response response) {
                                L.d("getTidalFeedback success");
                                // Every requested item gets the current time as its rating time
                                // and is rewritten to its row by media id.
                                for (MediaInfo mediaInfo : mediaInfos) {
                                    mediaInfo.setLastUpdatedRatingTime(DateTime.now());
                                    mediaInfo.setIsFirstCall(false);
                                    Uri uri = ContentUris.withAppendedId(MediaPlanTable.CONTENT_URI, mediaInfo.getMediaID());
                                    int rowsUpdated = getContentResolver().update(uri, mediaInfo.toContentValues(), null, null);
                                    L.d("Updated " + rowsUpdated + " rows.");
                                }

                                if (tidalFeedbackGetResult != null && tidalFeedbackGetResult.getTidalFeedbackDatas() != null) {
                                    PlayerApp.getInstance()
                                            .setTidalFeedbackDatas(tidalFeedbackGetResult.getTidalFeedbackDatas());
                                    for (TidalFeedbackData data : tidalFeedbackGetResult.getTidalFeedbackDatas()) {
                                        Uri uri = ContentUris.withAppendedId(MediaPlanTable.CONTENT_URI, data.getTrackId());
                                        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                                        // The row is looked up by track id. A returned rating
                                        // whose track has no row is skipped.
                                        if (cursor.moveToNext()) {
                                            MediaInfo mediaInfo = new MediaInfo(cursor);
                                            mediaInfo.setTrackPopularity(String.valueOf(data.getRating() * 20));
                                            uri = ContentUris.withAppendedId(MediaPlanTable.CONTENT_URI, mediaInfo.getMediaID());
                                            int rowsUpdated = getContentResolver()
                                                    .update(uri, mediaInfo.toContentValues(), null, null);
                                            List<MediaInfo> playedMedia = PlayerApp.getInstance().getMediaQueue();
                                            L.v("Before rating update : " + data.getTrackId() + " rating: "
                                                    + data.getRating() * 20);
                                            if (playedMedia != null && playedMedia.size() > 0) {
                                                // contains and indexOf depend on MediaInfo's
                                                // equality. When it matches, the queue entry is
                                                // replaced with the re-read row.
                                                if (playedMedia.contains(mediaInfo)) {
                                                    playedMedia.set(playedMedia.indexOf(mediaInfo), mediaInfo);
                                                }
                                            }
                                            L.d("Updated " + rowsUpdated + " rows.");
                                            if (mediaInfo.getMediaID() == PlayerApp.getInstance().getCurrentMediaInfo()
                                                    .getMediaID()) {
                                                PlayerApp.getInstance().getBus().post(
                                                        new UpdateTidalRatingEvent(data.getRating()));
                                            }
                                        }
                                        cursor.close();
                                    }
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                L.w("getTidalFeedback: " + error.getMessage(), error);
                            }
                        });
            } catch (Exception e) {
                L.v("Error:" + e.getMessage());
            }
        }
    }

    /**
     * Hands the designs, the root layout and the activity to Widget.onRenderWidget from
     * doInBackground, which runs off the main thread.
     */
    private class RenderWidgets extends AsyncTask<Void, Void, Void> {
        ArrayList<ScreenDesignDTO> mDesignDTOs;
        Activity mActivity;
        RelativeLayout mRootView;

        public RenderWidgets(ArrayList<ScreenDesignDTO> designDTOs, RelativeLayout rootView, Activity activity) {
            this.mDesignDTOs = designDTOs;
            this.mActivity = activity;
            this.mRootView = rootView;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Widget.getInstance().onRenderWidget(mRootView, mActivity, mDesignDTOs);
            return null;
        }
    }

    /**
     * Content observer whose change callbacks top up the queue through fillMediaQueue. The handler
     * passed to the constructor decides which thread those callbacks run on.
     */
    private class MyObserver extends ContentObserver {

        public MyObserver(Handler h) {
            super(h);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Forwards to the two-argument form, so both entry points behave the same.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            L.v("onChange: " + selfChange);
            fillMediaQueue(false);
        }

    }

}
