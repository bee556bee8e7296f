/*
 * Plays one audio track with ExoPlayer and shows the player screen around it: track title, artist,
 * album and rating, a playlist of the upcoming queue, weather, location and device details, and
 * volume and replay-gain labels. onCreateView does one of two things. For a non-TIDAL item with no
 * local file it ends the track at once. Otherwise it builds the views, creates the player, and
 * starts playback, either straight from the local path or, for a TIDAL track not stored locally,
 * through PlayerUrlLoadExecutor on the single-thread mExecutorService. When a play-state change is
 * committed, the player listener arms mPlayNextMediaRunnable as a duration-plus-5-second fallback
 * and starts a MediaObserver thread that feeds position to the progress views. End of stream,
 * non-EOF player errors, the next button, the fast-forward key, the NEXT command and the url-load
 * timeout each stop the observer, cancel pending work through removeAllAsynTasksAndRunnables, and
 * then call onCompletion(false).
 */
package net.dravavan.android.imsmediaplayer.mobileop3.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.extractor.Extractor;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultHttpDataSource;
import com.squareup.otto.Subscribe;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.dravavan.android.imsmediaplayer.common.model.DbMachineLocation;
import net.dravavan.android.imsmediaplayer.common.model.MachineDbLocationBackFile;
import net.dravavan.android.imsmediaplayer.common.model.PlayerCommand;
import net.dravavan.android.imsmediaplayer.common.model.PlayerConfigBackFile;
import net.dravavan.android.imsmediaplayer.common.model.TidalSessionBackFile;
import net.dravavan.android.imsmediaplayer.common.model.WeatherDataBackFile;
import net.dravavan.android.imsmediaplayer.common.model.WeatherDataInfo;
import net.dravavan.android.imsmediaplayer.common.model.config.PlayerConfig;
import net.dravavan.android.imsmediaplayer.common.model.media.MediaInfo;
import net.dravavan.android.imsmediaplayer.common.model.network.WeatherData;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.TidalFeedbackData;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.TidalFeedbackSaveRequest;
import net.dravavan.android.imsmediaplayer.common.model.tidal.TidalSessionResult;
import net.dravavan.android.imsmediaplayer.common.settings.PreferencesManager;
import net.dravavan.android.imsmediaplayer.common.utils.Constants;
import net.dravavan.android.imsmediaplayer.common.utils.FileUtils;
import net.dravavan.android.imsmediaplayer.common.utils.NetworkUtils;
import net.dravavan.android.imsmediaplayer.mobileop3.PlayerApp;
import net.dravavan.android.imsmediaplayer.mobileop3.R;
import net.dravavan.android.imsmediaplayer.mobileop3.adaptor.PlaylistAdapter;
import net.dravavan.android.imsmediaplayer.mobileop3.db.table.MediaPlanTable;
import net.dravavan.android.imsmediaplayer.mobileop3.event.CurrentWeatherDataEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.event.FileDownloadProgressEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.event.MediaPlaybackEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.event.PlayerCommandEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.event.PlayerConfigCachedEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.event.RemoteButtonEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.event.SetTrackVolumeEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.event.UpdateTidalRatingEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.exoplayer.TidalFileDataSource;
import net.dravavan.android.imsmediaplayer.mobileop3.receiver.VolumeChangeReceiver;
import net.dravavan.android.imsmediaplayer.mobileop3.service.MediaDownloadService;
import net.dravavan.android.imsmediaplayer.mobileop3.service.MediaPlanUpdateService;
import net.dravavan.android.imsmediaplayer.mobileop3.ui.activity.Feedback;
import net.dravavan.android.imsmediaplayer.mobileop3.ui.activity.PlayerActivity;
import net.dravavan.android.imsmediaplayer.mobileop3.ui.listener.TidalFeedbackListener;
import net.dravavan.android.imsmediaplayer.mobileop3.ui.popupwindow.ChannelsPopupWindow;
import net.dravavan.android.imsmediaplayer.mobileop3.ui.popupwindow.VolumeControlPopupWindow;
import net.dravavan.android.imsmediaplayer.mobileop3.utils.DravavanApiUtil;
import net.dravavan.android.imsmediaplayer.mobileop3.utils.ImageLoadExecutor;
import net.dravavan.android.imsmediaplayer.mobileop3.utils.ImageLoadTask;
import net.dravavan.android.imsmediaplayer.mobileop3.utils.L;
import net.dravavan.android.imsmediaplayer.mobileop3.utils.UIUtils;
import net.dravavan.android.imsmediaplayer.mobileop3.utils.WiMPUrlLoadTask;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Implements several listener interfaces so other objects can call back into this fragment. The
 * volume popup reaches it through the onVolume* methods and saveVolumeOnServer, the feedback form
 * through updatePopularityInlocal, image loaders through getTrack, and the activity through
 * onAppUpdateAvailable. Bus subscriptions are registered in onCreateView and removed in
 * onDestroyView.
 */
public class ExoAudioFragment extends BaseMediaFragment implements ImageLoadTask.PlayListListener,
        VolumeControlPopupWindow.OnVolumeControlListener, TidalFeedbackListener, ImageLoadExecutor.PlayListListener, PlayerActivity.UpdateListener {

    private static final int DIALOG_ID_UPDATE_APP_DEVICE = 110;
    private static final String RAW_RES_FOLDER = "raw";
    private ImageView nextImageView, explicitOverlay, muteUnmuteImageView;
    private ImageView weatherLogoImageView, pausePlayImageView;
    private ImageLoadTask weatherImageLoadTask, playerImageLoadTask;
    private PlayerUrlLoadTask task;
    private PlaylistAdapter playlistAdapter;
    private ListView playListView;
    private TextView currentTimeTextView, errorText, tidalUserNameTextView, loggedInTextView,
            endTimeTextView, temperatureTextView, streamingTextView, trackDownload, playerNameTextView, gainText, adjustmentVolText, temperatureDesTextView;
    private RatingBar ratingBar;
    private RelativeLayout currentTrackMainLayout, rootLayout;
    private TextView artistTitleTextView, albumTitleTextView;
    /**
     * Number of queue entries requested for the playlist. It starts at 100, and
     * addMoreListItemOnScroll adds 10 per call, reloading the list only while the new count stays
     * within the activity's file count.
     */
    private int displayListItemCount = 100;

    /**
     * mHandler runs the UI-side timers: the play-next fallback, the url-load timeout, the
     * double-tap reset and the delayed icon changes. mHandlerPlayer is handed to each audio
     * renderer for its event callbacks. Each Handler binds to the looper of the thread that
     * constructs the fragment.
     */
    private final Handler mHandler = new Handler(), mHandlerPlayer = new Handler();
    /**
     * Created in onCreateView and released and set to null in onDestroyView, in destroyExoFragment
     * and in the Exit action, so later callers check for null first.
     */
    private ExoPlayer mPlayer;
    /**
     * Position-polling thread for the current playback. onPlayWhenReadyCommitted stops any
     * previous one before starting a new one, and each exit path stops it before ending the track.
     */
    private MediaObserver mObserver = null;
    private ProgressBar mProgressBar;
    private Point layoutPoint;
    /**
     * Last position MediaObserver pushed to the views. The observer compares the player position
     * against it so it only updates the UI when the position has moved.
     */
    private int mCurrentPosition;

    private static final String EXTRA_KEY_CURRENT_POSITION = "EXTRA_KEY_CURRENT_POSITION";
    /**
     * Reference level added to the track's replay gain in getNormalizedVolume; it is zero, so the
     * track gain is used as is.
     */
    private static final double STANDARD_RG = 0;
    /**
     * Copies of the first displayListItemCount queue entries, each stamped with its expected start
     * time. The playlist adapter shows this list, and the playlist controls edit it.
     */
    private ArrayList<MediaInfo> mediaInfos;
    private VolumeControlPopupWindow volumeControlPopupWindow;

    /**
     * Static, so every instance shares the last AudioManager obtained in onCreateView. The volume
     * handlers use it directly without a null check.
     */
    private static AudioManager audioManager;
    private LinearLayout explicitOverlayLayout;
    /**
     * isVCVisible is set when the volume popup is shown and cleared in saveVolumeOnServer.
     * isClicked marks a logo tap made within the last second, so a second tap inside that window
     * opens the actions dialog.
     */
    private boolean isVCVisible, isClicked;
    /**
     * Formats the login time shown under the user name, for example "05.03.2016 14:07".
     */
    private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    /**
     * 180000 ms, the interval between pixel shifts. pixelShift reposts itself at this interval
     * once onPlayWhenReadyCommitted starts it.
     */
    private final long PIXEL_SHIFT_DELAY = 180000L;// 3 min
    private final Handler mHandlerPixelShift = new Handler();

    private ComponentName eventReceiver;
    private TidalExtraInfo tidalExtraInfo;
    /**
     * Single-worker pool created lazily by whichever caller needs it first: url loading, the
     * session login, weather and logo images, playlist covers, or the EOF retry. Its tasks run one
     * at a time in submission order. It is shut down and set to null on teardown.
     */
    private ExecutorService mExecutorService;
    private AlertDialog userSelAlertDialog;
    /**
     * Re-enters pixelShift, which reposts this same runnable on mHandlerPixelShift, so the shift
     * repeats until the callbacks are removed in onDestroyView or destroyExoFragment.
     */
    private final Runnable mPixelShiftRunnable = new Runnable() {
        @Override
        public void run() {
            pixelShift();
        }
    };

    private Feedback feedback;
    private VolumeChangeReceiver volumeChangeReceiver;
    private ProgressDialog mProgressDialog = null;
    private MediaController mediaController;
    private boolean flagLoading;
    private boolean isBannerAttached = false;
    private MediaSession mediaSession;
    private PendingIntent mediaPendingIntent;
    private Intent mediaButtonIntent;
    private Activity mActivity;
    private PlayerConfig playerConfig;
    /**
     * Set when playback has to wait for a TIDAL stream url. When it is false, onCreateView
     * prepares the player itself, and onPlayWhenReadyCommitted switches the streaming icon to the
     * local icon.
     */
    private boolean usingTask;
    private int selectedIndex = -1;
    private TidalFeedbackData mTidalFeedbackData;
    private ArrayList<ImageLoadTask> playlistImageLoadTasks;
    private SaveTidalFeedback saveTidalFeedback;
    /**
     * Remaining retries for checkAsynTasks. It starts at 2 and is decremented on every call, so
     * the third call with the url task still pending ends the track.
     */
    private int retryCounter = 2;
    /**
     * Set to true by the url loaders as soon as the stream url call returns, even with a null url.
     * mPlayerUrlLoadRunnable only ends the track while this is still false.
     */
    private boolean isMediaUrlLoad = false;
    /**
     * Position to seek to once playback is committed; -1 means no seek, and
     * onPlayWhenReadyCommitted only seeks when the value is 0 or more.
     */
    private int mSavedSeekTo = -1;


    public ExoAudioFragment() {
    }

    /**
     * Packs the track into the arguments Bundle under "EXTRA_KEY_MEDIA_INFO". The MediaInfo must
     * be Serializable because it goes through putSerializable.
     */
    public static ExoAudioFragment newInstance(MediaInfo mediaInfo) {

        Bundle args = new Bundle();
        args.putSerializable("EXTRA_KEY_MEDIA_INFO", mediaInfo);
        ExoAudioFragment fragment = new ExoAudioFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Maps ExoPlayer state constants to readable names, used only to build the state-change log
     * text in onPlayerStateChanged.
     */
    private static final SparseArray<String> EXO_PLAYER_STATES = new SparseArray<>(5);

    static {
        EXO_PLAYER_STATES.put(ExoPlayer.STATE_BUFFERING, "STATE_BUFFERING");
        EXO_PLAYER_STATES.put(ExoPlayer.STATE_ENDED, "STATE_ENDED");
        EXO_PLAYER_STATES.put(ExoPlayer.STATE_IDLE, "STATE_IDLE");
        EXO_PLAYER_STATES.put(ExoPlayer.STATE_PREPARING, "STATE_PREPARING");
        EXO_PLAYER_STATES.put(ExoPlayer.STATE_READY, "STATE_READY");
    }

    /**
     * Converts a gain in dB to a linear volume factor.
     */
    private static double dBVolToFloatVol(double gain) {
        // Standard decibel-to-amplitude conversion, 10^(gain/20). For example, 6 dB gives about
        // 1.995, 0 dB gives 1 and -6 dB gives about 0.501. getNormalizedVolume uses it to turn
        // replay gain into a percentage change.
        return Math.pow(10, gain / 20);
    }

    /**
     * Converts a linear volume factor to a gain in dB.
     */
    private static float floatVolTodBVol(double volume) {
        // Inverse of dBVolToFloatVol. For example, 0.5 gives about -6.02 dB and 1 gives 0. A
        // volume of 0 gives negative infinity, because Math.log10(0) is -Infinity.
        return (float) (20.0 * Math.log10(volume));
    }


    /**
     * Builds the screen and starts playback. The order matters: the bus is registered, fonts are
     * set on PlayerApp, and earlier feedback is looked up before any view is filled. The player is
     * created before the listeners that use it, and playback is started last inside a try block
     * whose failures end the track. The method returns null for a non-TIDAL item without a local
     * file, after ending the track.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_tidal, container, false);
        L.v("onCreateView ExoFragment");
        // Snapshot of the cached config. saveAudioLevel and onSetVolume later refresh this field
        // when the level changes, and the replay-gain code reads the audio level from it.
        playerConfig = PlayerConfigBackFile.getInstance().getPlayerConfig();
        PlayerApp.getInstance().setMediaPaused(false);
        // Subscribes the @Subscribe methods below. The matching unregister is in onDestroyView
        // only; destroyExoFragment does not unregister.
        PlayerApp.getInstance().getBus().register(this);
        PlayerApp.getInstance().setFont(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-Regular.ttf"));
        PlayerApp.getInstance().setFontItalic(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-Italic.ttf"));
        PlayerApp.getInstance().setFontLight(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-Light.ttf"));
        // Runs before the rating listener is installed, so mTidalFeedbackData already holds any
        // earlier feedback for this media ID when the user rates.
        setAndGetTrackFeedback();
        // Only non-TIDAL items need a file on disk here. A TIDAL item without a local file is
        // streamed later through PlayerUrlLoadExecutor.
        if (mMediaInfo.getMediaType() != MediaInfo.MediaType.TIDAL && (mMediaInfo.getLocalFile() == null || !mMediaInfo.getLocalFile().exists())) {
            L.w("Local file not found: " + mMediaInfo.getFileName());
            // Clears the stale "exists locally" flag and writes it back through
            // updateMediaInfoLocalCache, so the item is no longer marked as stored.
            if (mMediaInfo.isExistsLocal()) {
                mMediaInfo.setExistsLocal(false);
                updateMediaInfoLocalCache(mMediaInfo);
            }
            if (mObserver != null) {
                mObserver.stop();
            }
            removeAllAsynTasksAndRunnables(mHandler, mRunnableArrayList, playlistImageLoadTasks, mAsyncTaskArrayList, saveTidalFeedback);
            onCompletion(false);
            // Returning a null view leaves the fragment without a layout, so none of the view
            // fields below are set in this case.
            view = null;
        } else {
            onMediaPlaybackStarted(mMediaInfo);
            ImageView logoDravavanImageView = (ImageView) view.findViewById(R.id.logoDravavanImageView);
            TextView trackTextView = (TextView) view.findViewById(R.id.trackTitle);
            ImageView showChannelsImageView = (ImageView) view.findViewById(R.id.showChannel);
            artistTitleTextView = (TextView) view.findViewById(R.id.artistTitle);
            albumTitleTextView = (TextView) view.findViewById(R.id.albumTitle);
            ratingBar = (RatingBar) view.findViewById(R.id.trackstar);
            trackTextView.setTypeface(PlayerApp.getInstance().getFont(), Typeface.BOLD);
            artistTitleTextView.setTypeface(PlayerApp.getInstance().getFont(), Typeface.BOLD);
            albumTitleTextView.setTypeface(PlayerApp.getInstance().getFontItalic(), Typeface.BOLD);
            playerNameTextView = (TextView) view.findViewById(R.id.playerNameTextView);

            albumTitleTextView.setTextColor(Color.parseColor("#7C7979"));
            trackTextView.setText(mMediaInfo.getMediaTitle());
            // Secret double tap on the logo: the first tap only sets isClicked for 1000 ms, and a
            // second tap inside that window opens an Exit/Configure dialog.
            logoDravavanImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (isClicked && isAdded()) {
                        // One-element array so the single-choice listener, an anonymous class, can
                        // write the chosen index that the Ok button reads; the default 0 means
                        // Exit.
                        final int[] selection = new int[]{0};
                        AlertDialog.Builder adb = new AlertDialog.Builder(mActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                        CharSequence[] items = {"Exit", "Configure"};
                        adb.setCancelable(false);
                        adb.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                L.v("");
                                selection[0] = which;
                            }
                        });
                        adb.setNegativeButton("Cancel", null);
                        adb.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Configure resets the device. It bypasses the media plan, empties
                                // the queue and running tasks, stops both service executors,
                                // deletes all MediaPlanTable rows and local backup files, and
                                // drops the cached config and old plans. It then stops all
                                // services and, after 2 s, dismisses the progress dialog and
                                // launches home.
                                if (selection[0] == 1) {
                                    mProgressDialog = ProgressDialog.show(mActivity, "Please wait ...", "Processing...", true);
                                    PlayerApp.getInstance().setByPassMediaPlan(true);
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
                                    // Null selection and arguments delete every row of the media
                                    // plan table; the count is logged only.
                                    int deletedRows = mActivity.getContentResolver().delete(MediaPlanTable.CONTENT_URI, null, null);
                                    L.v("deletedRows:" + deletedRows);
                                    FileUtils.cleanLocalBackupfiles();
                                    PlayerConfigBackFile.getInstance().setPlayerConfig(null);
                                    MediaPlanUpdateService.mOldTidalMediaPlan = null;
                                    MediaPlanUpdateService.mOldMediaPlan = null;
                                    PlayerApp.getInstance().stopAllServices();

                                    // The 2 s delay keeps the progress dialog visible while the
                                    // fragment is removed below; the runnable uses
                                    // mProgressDialog, which was just assigned.
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            mProgressDialog.dismiss();
                                            PlayerApp.getInstance().launchHome();
                                        }
                                    }, 2000);
                                    PlayerApp.getInstance().setChannelChanged(true);
                                    // Removes whatever fragment occupies R.id.mediaContentView,
                                    // normally this one, after marking the channel as changed.
                                    getActivity().getFragmentManager().beginTransaction().remove(getActivity().getFragmentManager().findFragmentById(R.id.mediaContentView)).commit();
                                } else {
                                    // Exit releases the player, finishes the activity, starts the
                                    // home screen as a new task and then terminates the process
                                    // with System.exit(0).
                                    if (mPlayer != null) {
                                        mPlayer.release();
                                        mPlayer = null;
                                    }
                                    mActivity.finish();
                                    Intent intent = new Intent(Intent.ACTION_MAIN);
                                    intent.addCategory(Intent.CATEGORY_HOME);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                    System.exit(0);
                                }
                                L.v("");
                            }
                        });
                        adb.setTitle("Actions");
                        userSelAlertDialog = adb.create();
                        userSelAlertDialog.show();
                    }
                    isClicked = true;
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isClicked = false;
                        }
                    }, 1000L);
                }
            });

            // Artist, album and popularity must all be present to fill the header from the
            // MediaInfo; if any is empty they are fetched by TidalExtraInfo instead.
            if (!TextUtils.isEmpty(mMediaInfo.getTrackArtist())
                    && !TextUtils.isEmpty(mMediaInfo.getTrackAlbum())
                    && !TextUtils.isEmpty(mMediaInfo.getTrackPopularity())
                    ) {
                artistTitleTextView.setText(mMediaInfo.getTrackArtist());
                albumTitleTextView.setText(mMediaInfo.getTrackAlbum());
                // Popularity is on a 0–100 scale and the bar shows stars, so dividing by 20 maps
                // 80 to 4.0 stars. A non-numeric popularity throws NumberFormatException here.
                ratingBar.setRating(Float.parseFloat(mMediaInfo.getTrackPopularity()) / 20);
                ratingBar.setHovered(true);
            } else {

                // pos -1 tells TidalExtraInfo.onPostExecute to write into the header views rather
                // than into a playlist row.
                tidalExtraInfo = new TidalExtraInfo(mMediaInfo, "http://www.api.wimpmusic.com/v1/tracks/" + mMediaInfo.getMediaID() + "?token=YOUR_TIDAL_TOKEN&countryCode=NO", -1);
                tidalExtraInfo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // Tracking the task lets removeAllAsynTasksAndRunnables cancel it when the track
                // ends.
                mAsyncTaskArrayList.add(tidalExtraInfo);
            }

            try {
                PlayerApp.getInstance().setCurrentMediaInfo(mMediaInfo);
                long lastHeartbeatTime = PreferencesManager.getInstance().getLastHeartbeatTime();
                String lastHeartbeat = getString(R.string.label_last_heartbeat_s, lastHeartbeatTime > 0 ? new DateTime(lastHeartbeatTime).toString(Constants.TIME_DATE_FORMAT) : "N/A");
                String temperature;
                int temp = getCurrentTemperature();

                // -9999 is the marker getCurrentTemperature returns when no weather data is
                // cached.
                if (temp == -9999) {
                    temperature = getString(R.string.label_temperature_not_available);
                } else {
                    temperature = getString(R.string.label_temperature_d_c, String.valueOf(temp));
                }

                SpannableStringBuilder heartbeatSpannable = new SpannableStringBuilder();
                heartbeatSpannable.append(lastHeartbeat);
                heartbeatSpannable.append("\n");
                heartbeatSpannable.append(temperature);
            } catch (Exception ex) {
                L.e("Heartbeat AudioPlayer: " + ex.getMessage());
            }

            try {
                String networkType = NetworkUtils.getNetworkTypeName(getActivity());
                String ipAddress = NetworkUtils.getIPAddress(true);
                // A null network type becomes an empty prefix, so the text reads " <ip>" instead
                // of failing on toUpperCase.
                String network = String.format("%s %s", networkType != null ? networkType.toUpperCase() : "", ipAddress);

                SpannableStringBuilder networkSpannable = new SpannableStringBuilder();
                networkSpannable.append(getString(R.string.label_connected_to_omni));
                networkSpannable.append("\n");
                networkSpannable.append(network);
            } catch (Exception ex) {
                L.e("Network AudioPlayer: " + ex.getMessage());
            }

            PlayerApp.getInstance().setIsPlayingTidal(true);

            try {
                audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
                playListView = (ListView) view.findViewById(R.id.playListView);
                currentTimeTextView = (TextView) view.findViewById(R.id.currentTime);
                endTimeTextView = (TextView) view.findViewById(R.id.endTime);

                weatherLogoImageView = (ImageView) view.findViewById(R.id.weatherLogoImageView);
                temperatureTextView = (TextView) view.findViewById(R.id.temperatureTextView);
                streamingTextView = (TextView) view.findViewById(R.id.streamingText);
                explicitOverlay = (ImageView) view.findViewById(R.id.explicitOverlay);
                trackDownload = (TextView) view.findViewById(R.id.trackDownload);
                gainText = (TextView) view.findViewById(R.id.gainText);
                adjustmentVolText = (TextView) view.findViewById(R.id.adjustmentVolText);
                errorText = (TextView) view.findViewById(R.id.errorText);

                temperatureDesTextView = (TextView) view.findViewById(R.id.temperatureDesTextView);
                currentTrackMainLayout = (RelativeLayout) view.findViewById(R.id.currentTrackMainLayout);
                rootLayout = (RelativeLayout) view.findViewById(R.id.mainLayout);
                mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
                mProgressBar.setProgress(0);
                mProgressBar.setClickable(false);
                pausePlayImageView = (ImageView) view.findViewById(R.id.pausePlayIconImageView);
                explicitOverlayLayout = (LinearLayout) view.findViewById(R.id.explicitOverlayLayout);
                nextImageView = (ImageView) view.findViewById(R.id.nextIconImageView);
                muteUnmuteImageView = (ImageView) view.findViewById(R.id.muteUnmuteIconImageView);
                final ImageView backgroundImageView = (ImageView) view.findViewById(R.id.backgroundImageView);
                final ImageView trackImageView = (ImageView) view.findViewById(R.id.currentTrackImageView);
                TextView addressFirstLineTextView = (TextView) view.findViewById(R.id.addressFirstLineTextView);
                TextView addressSecondLineTextView = (TextView) view.findViewById(R.id.addressSecondLineTextView);
                DbMachineLocation dbMachineLocation = MachineDbLocationBackFile.getInstance().getDbMachineLocation();
                ImageView feedbackImageView = (ImageView) view.findViewById(R.id.broadcastIconImageView);
                TextView playBlockTextView = (TextView) view.findViewById(R.id.playBlockTitle);
                TextView channelNameTextView = (TextView) view.findViewById(R.id.channelName);
                tidalUserNameTextView = (TextView) view.findViewById(R.id.tidal_user_name);
                loggedInTextView = (TextView) view.findViewById(R.id.logged_in);

                addressFirstLineTextView.setTypeface(PlayerApp.getInstance().getFont());
                temperatureDesTextView.setTypeface(PlayerApp.getInstance().getFont());
                temperatureTextView.setTypeface(PlayerApp.getInstance().getFont());
                currentTimeTextView.setTypeface(PlayerApp.getInstance().getFont());
                endTimeTextView.setTypeface(PlayerApp.getInstance().getFont());
                playListView.setFooterDividersEnabled(false);
                playBlockTextView.setTypeface(PlayerApp.getInstance().getFontItalic(), Typeface.BOLD);
                tidalUserNameTextView.setTypeface(PlayerApp.getInstance().getFont(), Typeface.BOLD);
                loggedInTextView.setTypeface(PlayerApp.getInstance().getFont(), Typeface.BOLD);
                channelNameTextView.setTypeface(PlayerApp.getInstance().getFontItalic(), Typeface.BOLD);

                playBlockTextView.setText(mMediaInfo.getPlayBlockTitle());


                int i = 0;
                long trackTime = 0;
                // Takes up to displayListItemCount entries from the shared queue and replaces each
                // with a clone carrying its expected start time.
                mediaInfos = new ArrayList<MediaInfo>(PlayerApp.getInstance().getMediaQueueList(displayListItemCount));
                for (final MediaInfo mediaInfo : mediaInfos) {
                    MediaInfo mediaInfoClone = (MediaInfo) mediaInfo.clone();
                    if (i == 0) {
                        // The first queued entry starts when the current track finishes. With the
                        // current duration at 200000 ms, it is stamped now + 200000 ms. Each later
                        // entry adds the previous entry's duration: if entry 0 lasts 180000 ms,
                        // entry 1 gets now + 380000 ms.
                        trackTime = System.currentTimeMillis() + PlayerApp.getInstance().getCurrentMediaInfo().getDuration();
                        mediaInfoClone.setTrackPlayTime(trackTime);
                    } else {
                        trackTime = trackTime + mediaInfos.get(i - 1).getDuration();
                        mediaInfoClone.setTrackPlayTime(trackTime);
                    }

                    mediaInfos.set(i, mediaInfoClone);
                    i++;
                }

                // The adapter gets the globally selected track index so it can mark that row.
                playlistAdapter = new PlaylistAdapter(getActivity(), R.layout.media_play_list, mediaInfos, PlayerApp.getInstance().getTrackSelectedIndex());
                displayPlayList(mediaInfos);

                // Cover downloads for the playlist start 3 s after the view is built, so they are
                // queued behind any url load already on the single-worker executor.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getPlaylistWithTrackImage(playlistAdapter);
                    }
                }, 3000L);

                channelNameTextView.setText(PlayerConfigBackFile.getInstance().getPlayerConfig().getChannelName());
                TidalSessionResult tidalSessionResult = TidalSessionBackFile.getInstance().getTidalSession();
                // Shows the replay gain with one decimal and a sign. For example, 3.27 shows "+3.3
                // db" in one colour, -1.5 shows "-1.5 db" in another, and 0 shows "0 db" in a
                // third.
                double trackGain = mMediaInfo.getTrackReplayGain();
                if (trackGain > 0.0) {
                    gainText.setText(getActivity().getString(R.string.indent) + "+" + new DecimalFormat("##.#").format(trackGain) + " db");
                    gainText.setTextColor(Color.parseColor("#FF67F614"));
                } else if (trackGain < 0.0) {
                    gainText.setText(getActivity().getString(R.string.indent) + new DecimalFormat("##.#").format(trackGain) + " db");
                    gainText.setTextColor(Color.parseColor("#FFFC1010"));
                } else {
                    gainText.setText(getActivity().getString(R.string.indent) + new DecimalFormat("##.#").format(trackGain) + " db");
                    gainText.setTextColor(Color.parseColor("#FF29E4F9"));

                }
                // The user name and login line are shown only when both a config and a session are
                // cached.
                if (playerConfig != null && tidalSessionResult != null) {
                    tidalUserNameTextView.setText(playerConfig.getLicenceUserName());
                    if (tidalSessionResult.getCountryCode() != null) {
                        // Looks up a flag resource named after the lowercased country code in the
                        // raw folder. getIdentifier returns 0 when there is no such resource, and
                        // 0 means no drawable, so an unknown country shows no flag.
                        tidalUserNameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, getActivity().getResources().getIdentifier(tidalSessionResult.getCountryCode().toLowerCase(), RAW_RES_FOLDER, getActivity().getPackageName()), 0);
                        loggedInTextView.setText(getActivity().getString(R.string.label_logged_in) + simpleDateFormat.format(PreferencesManager.getInstance().getTidalLoggedDatetime()));
                    }
                }
                // First line is the location name. The address follows on a second line, cut to 44
                // characters plus ".." when longer than 45: a 50-character address shows 44
                // characters and "..".
                if (dbMachineLocation != null) {
                    addressFirstLineTextView.setText(new StringBuilder().append(dbMachineLocation.getLocationName()).append("\n").append(TextUtils.isEmpty(UIUtils.getLocationAddress(dbMachineLocation)) ?
                            "" : UIUtils.getLocationAddress(dbMachineLocation).length() > 45 ?
                            UIUtils.getLocationAddress(dbMachineLocation).substring(0, 44) + ".." :
                            UIUtils.getLocationAddress(dbMachineLocation)).toString());
                }

                L.v("AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER: " + audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER));
                // ExoPlayer 1.x factory arguments: one renderer, a 2500 ms minimum buffer before
                // starting, and 5000 ms before resuming after a rebuffer.
                mPlayer = ExoPlayer.Factory.newInstance(1, 2500, 5000);
                // mExoPlayerListener drives the rest of the playback life cycle: end of track,
                // commit of play/pause and errors.
                mPlayer.addListener(mExoPlayerListener);
                L.v("PROPERTY_OUTPUT_SAMPLE_RATE: " + audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));

                // Opens the feedback form seeded with the current star rating; the form reports
                // back through the TidalFeedbackListener methods.
                feedbackImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!isAdded() || ratingBar == null) {
                            return;
                        }

                        feedback = new Feedback(getActivity(), ratingBar.getRating(), mMediaInfo.getMediaID());
                        feedback.setOnFeedbackListener(ExoAudioFragment.this);
                        feedback.showFeedbackForm();
                    }
                });
                // Toggles play/pause only while a live observer exists, that is, after playback
                // has been committed at least once. It keeps the icon, the paused flags and the
                // bus in step.
                pausePlayImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MediaInfo mediaInfo = PlayerApp.getInstance().getCurrentMediaInfo();
                        if (mObserver != null && !mObserver.getStop().get()) {
                            if (mPlayer.getPlayWhenReady()) {
                                mPlayer.setPlayWhenReady(false);
                                pausePlayImageView.setImageResource(R.drawable.ic_play);
                                if (mediaInfo != null) {
                                    mediaInfo.setIsPause(true);
                                    PlayerApp.getInstance().setMediaPaused(true);
                                }
                                // The bus event is posted through mHandler, so subscribers get it
                                // on a later pass of the message loop rather than inside this
                                // click.
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        PlayerApp.getInstance().getBus().post(new MediaPlaybackEvent("action_pause", "FROM_MAIN_UI"));
                                    }
                                });
                            } else {

                                if (mediaInfo != null) {
                                    PlayerApp.getInstance().setMediaPaused(false);
                                    mediaInfo.setIsPause(false);
                                    mHandler.removeCallbacks(mPlayNextMediaRunnable);
                                    // On resume, the fallback is re-armed for the full track
                                    // duration plus 5 s from now, not for the time left in the
                                    // track.
                                    mHandler.postDelayed(mPlayNextMediaRunnable, mMediaInfo.getDuration() + 5000L);
                                }
                                mPlayer.setPlayWhenReady(true);
                                pausePlayImageView.setImageResource(R.drawable.ic_pause);
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        PlayerApp.getInstance().getBus().post(new MediaPlaybackEvent("action_play", "FROM_MAIN_UI"));
                                    }
                                });
                            }
                        }
                        PlayerApp.getInstance().setCurrentMediaInfo(mediaInfo);
                    }
                });
                muteUnmuteImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showVolumeControl();
                    }
                });
                // Skips the track using the same stop-observer, cancel-work and
                // onCompletion(false) sequence as the other exit paths.
                nextImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mObserver != null) {
                            mObserver.stop();
                        }
                        removeAllAsynTasksAndRunnables(mHandler, mRunnableArrayList, playlistImageLoadTasks, mAsyncTaskArrayList, saveTidalFeedback);
                        onCompletion(false);
                    }
                });

                // Waits for the first layout pass so the cover and the blurred background are
                // applied to a measured layout. The finally block removes the listener, so it runs
                // once.
                currentTrackMainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        try {
                            if (!isBannerAttached) {
                                trackImageView.setImageResource(R.drawable.default_track);
                                isBannerAttached = true;
                                if (mMediaInfo.getMediaType() == MediaInfo.MediaType.TIDAL) {

                                    if (trackImageView != null) {
                                        // The explicit overlay appears only when the config
                                        // enables it and the track itself is marked explicit.
                                        if (playerConfig != null && playerConfig.isExplicit() && mMediaInfo.isExplicit()) {
                                            explicitOverlayLayout.setVisibility(View.VISIBLE);
                                            explicitOverlay.setImageResource(R.drawable.logo_explicit);
                                            explicitOverlay.setBackgroundColor(Color.argb(150, 0, 0, 0));
                                        }
                                        // Uses the cached 500x500 cover file when it is non-empty.
                                        // Otherwise it downloads a 640x640 cover whose path is the
                                        // cover id with dashes turned into slashes, so "ab-cd"
                                        // becomes ".../ab/cd/640x640.jpg".
                                        File file = ImageLoadTask.getTidalFile(mMediaInfo.getMediaBlockId(), "500", "500");
                                        if (file.exists() && file.length() > 0) {
                                            Bitmap bitmap = getBitmapFromFile(file);
                                            if (bitmap != null) {
                                                trackImageView.setImageBitmap(bitmap);

                                                if (isAdded()) {
                                                    ImageLoadTask.setBlurredBackgroundLayout(bitmap, currentTrackMainLayout, backgroundImageView, getActivity());
                                                }
                                            }

                                        } else if (!TextUtils.isEmpty(mMediaInfo.getTrackCover())) {
                                            new ImageLoadTask("https://resources.tidal.com/images/" + mMediaInfo.getTrackCover().replace('-', '/') + "/640x640.jpg", trackImageView, currentTrackMainLayout, backgroundImageView, getActivity(), mMediaInfo)
                                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        }
                                    } else {
                                        L.e("trackImageView is null.");
                                    }
                                }

                            }
                        } finally {
                            // Set again here so the flag is true even if the block above threw
                            // before setting it.
                            isBannerAttached = true;
                            currentTrackMainLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }

                    }
                });
                showChannelsImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        ChannelsPopupWindow channelsPopupWindow = new ChannelsPopupWindow(mActivity, ExoAudioFragment.this);
                        channelsPopupWindow.showChannelsList();
                    }
                });

                // Only user-made changes send feedback. Programmatic setRating calls from
                // metadata, events or updatePopularityInlocal pass fromUser false and are ignored.
                ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                    @Override
                    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                        String licenseUserName = "";
                        PlayerConfig playerConfig = PlayerConfigBackFile.getInstance().getPlayerConfig();
                        if (playerConfig != null && playerConfig.getLicenceUserName() != null) {
                            licenseUserName = playerConfig.getLicenceUserName();
                        }
                        if (fromUser) {
                            TidalFeedbackData tidalFeedbackData;
                            // When earlier feedback exists, its dance, defect and previous values
                            // are carried over so only the star rating changes. Otherwise those
                            // fields are zero.
                            if (mTidalFeedbackData != null) {
                                tidalFeedbackData = new TidalFeedbackData(0, (int) mMediaInfo.getMediaID(), (int) ratingBar.getRating(), mTidalFeedbackData.getDanceRating(), mTidalFeedbackData.getDefectNumber(), new DateTime(System.currentTimeMillis()), mTidalFeedbackData.getPreviousRating(), mTidalFeedbackData.getPreviousDance(), mTidalFeedbackData.getPreviousDefect(), 0, "TIDAL", String.valueOf(mMediaInfo.getMediaID()), "TIDAL", licenseUserName);
                            } else {
                                tidalFeedbackData = new TidalFeedbackData(0, (int) mMediaInfo.getMediaID(), (int) ratingBar.getRating(), 0, 0, new DateTime(System.currentTimeMillis()), 0, 0, 0, 0, "TIDAL", String.valueOf(mMediaInfo.getMediaID()), "TIDAL", licenseUserName);
                            }
                            // true asks SaveTidalFeedback to mirror the saved rating into the
                            // local popularity on success.
                            saveTidalFeedback = new SaveTidalFeedback(tidalFeedbackData, true);
                            saveTidalFeedback.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                });

                try {


                    // Recorded so PlayerUrlLoadExecutor can tell whether a null result still
                    // belongs to the track on screen.
                    PlayerApp.getInstance().setLastRequestedMediaID(mMediaInfo.getMediaID());
                    // getLocalFile must be non-null here; a null file throws and is caught below,
                    // which ends the track.
                    String uri = mMediaInfo.getLocalFile().toString();

                    if (mMediaInfo.getMediaType() == MediaInfo.MediaType.TIDAL && !mMediaInfo.getLocalFile().exists()) {
                        usingTask = true;
                        if (mExecutorService == null) {
                            // mExecutorService has a single worker, so a login queued below, url
                            // loading and the image loads queued on it run one at a time, in
                            // submission order.
                            mExecutorService = Executors.newFixedThreadPool(1);
                        }
                        TidalSessionResult tidalSessionResult1 = TidalSessionBackFile.getInstance().getTidalSession();
                        PlayerConfig playerConfig1 = PlayerConfigBackFile.getInstance().getPlayerConfig();
                        if (tidalSessionResult1 != null) {
                            if (tidalSessionResult1.getUsername() != null && tidalSessionResult1.getPassword() != null) {
                                // A session whose username or password no longer matches the
                                // player config is dropped and a new one is created. The login
                                // runs on mExecutorService, ahead of the url load below.
                                if (!tidalSessionResult1.getUsername().equals(playerConfig1.getLicenceUserName()) || !tidalSessionResult1.getPassword().equals(playerConfig1.getLicencePassword())) {
                                    TidalSessionBackFile.getInstance().setTidalSession(null);
                                    new PlayerApp.TidalSession().executeOnExecutor(mExecutorService);
                                }
                            }
                        } else {
                            // No cached session at all, so a login is queued before the url load.
                            new PlayerApp.TidalSession().executeOnExecutor(mExecutorService);
                        }


                        // Runs after any login queued above because the executor has one worker;
                        // it fetches the stream url and prepares the player on the UI thread.
                        mExecutorService.execute(new PlayerUrlLoadExecutor(mMediaInfo, mPlayer, getActivity()));

                    }
                    // Local playback path: prepares the renderer here instead of waiting for a
                    // url.
                    if (!usingTask) {
                        if (errorText != null) {
                            errorText.setText("");
                        }
                        gainText.setVisibility(View.VISIBLE);
                        L.d("Uri: " + uri);
                        L.d("duration: " + mMediaInfo.getDuration());
                        // Allocates the sample buffer in 64 KB segments.
                        Allocator allocator = new DefaultAllocator(BUFFER_SEGMENT_SIZE);

                        // Construct renderers.
                        DataSource dataSource;
                        // A path beginning with "/" is read through TidalFileDataSource; anything
                        // else is fetched over HTTP with the "Android" user agent.
                        if (uri.startsWith("/")) {
                            dataSource = new TidalFileDataSource();
                        } else {
                            dataSource = new DefaultHttpDataSource(USER_AGENT, null);
                        }
                        // The load limit is BUFFER_SEGMENT_COUNT * BUFFER_SEGMENT_SIZE, which is 4
                        // MB.
                        ExtractorSampleSource sampleSource = new ExtractorSampleSource(
                                Uri.parse(uri), dataSource, allocator, BUFFER_SEGMENT_COUNT * BUFFER_SEGMENT_SIZE, new Extractor[0]);
                        // Renderer events are delivered on mHandlerPlayer to
                        // mMediaCodecAudioTrackRendererEventListener.
                        MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource, null, true, mHandlerPlayer, mMediaCodecAudioTrackRendererEventListener);

                        // Inject the renderer and start playback.
                        mPlayer.prepare(audioRenderer);
                        mPlayer.setPlayWhenReady(true);
                        if (playerConfig != null && PreferencesManager.getInstance().isRGImplemented()) {
                            // MSG_SET_VOLUME passes the replay-gain-adjusted volume to the renderer.
                            // When replay gain is off or no config is cached, no volume message is
                            // sent.
                            audioRenderer.handleMessage(MediaCodecAudioTrackRenderer.MSG_SET_VOLUME, getNormalizedVolume(playerConfig.getAudioLevel(), mMediaInfo));
                        }
                        // Shows the streaming label and switches it to the local icon after 3 s.
                        streamingTextView.setVisibility(View.VISIBLE);
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                streamingTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_local, 0, 0, 0);
                            }
                        }, TimeUnit.SECONDS.toMillis(3));
                    }
                } catch (Exception ex) {
                    // Any failure while preparing playback ends the track through the same cleanup
                    // sequence as the skip button.
                    L.e("Error", ex);
                    if (mObserver != null) {
                        mObserver.stop();
                    }
                    removeAllAsynTasksAndRunnables(mHandler, mRunnableArrayList, playlistImageLoadTasks, mAsyncTaskArrayList, saveTidalFeedback);
                    onCompletion(false);
                }
            } catch (Exception ex) {
                L.e("Error", ex);
                if (mObserver != null) {
                    mObserver.stop();
                }

                removeAllAsynTasksAndRunnables(mHandler, mRunnableArrayList, playlistImageLoadTasks, mAsyncTaskArrayList, saveTidalFeedback);
                onCompletion(false);
            }
            // Fills the device and weather areas even if playback setup failed above, and records
            // mTrackImageRunnable so removeAllAsynTasksAndRunnables can cancel it.
            WeatherDataInfo weatherDataInfo = PlayerApp.getInstance().getWeatherDataInfo();
            displayPlayerData(view);
            displayWeatherData(weatherDataInfo);
            mRunnableArrayList.add(mTrackImageRunnable);

        }
        return view;
    }

    /**
     * Takes focus on the root view so key events from a remote reach the key listener below.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down events are handled; key-up and unhandled keys return false and
                // pass on.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Back restarts the current track from 0 and re-arms the fallback for the full
                    // duration plus 5 s. It consumes the key, so Back does not leave the screen.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (mPlayer != null) {
                            PlayerApp.getInstance().setMediaPaused(false);
                            mPlayer.seekTo(0);
                            mHandler.removeCallbacks(mPlayNextMediaRunnable);
                            mHandler.postDelayed(mPlayNextMediaRunnable, mMediaInfo.getDuration() + 5000L);
                        }
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                        if (mObserver != null) {
                            mObserver.stop();
                        }
                        removeAllAsynTasksAndRunnables(mHandler, mRunnableArrayList, playlistImageLoadTasks, mAsyncTaskArrayList, saveTidalFeedback);
                        onCompletion(false);
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {

                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                        MediaInfo mediaInfo = PlayerApp.getInstance().getCurrentMediaInfo();
                        if (mObserver != null && !mObserver.getStop().get()) {
                            if (mPlayer.getPlayWhenReady()) {
                                mPlayer.setPlayWhenReady(false);
                                pausePlayImageView.setImageResource(R.drawable.ic_play);
                                if (mediaInfo != null) {
                                    mediaInfo.setIsPause(true);
                                    PlayerApp.getInstance().setMediaPaused(true);
                                }
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        PlayerApp.getInstance().getBus().post(new MediaPlaybackEvent("action_pause", "FROM_MAIN_UI"));
                                    }
                                });
                            } else {

                                if (mediaInfo != null) {
                                    PlayerApp.getInstance().setMediaPaused(false);
                                    mediaInfo.setIsPause(false);
                                    mHandler.removeCallbacks(mPlayNextMediaRunnable);
                                    mHandler.postDelayed(mPlayNextMediaRunnable, mMediaInfo.getDuration() + 5000L);
                                }
                                mPlayer.setPlayWhenReady(true);
                                pausePlayImageView.setImageResource(R.drawable.ic_pause);
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        PlayerApp.getInstance().getBus().post(new MediaPlaybackEvent("action_play", "FROM_MAIN_UI"));
                                    }
                                });
                            }
                        }
                        PlayerApp.getInstance().setCurrentMediaInfo(mediaInfo);
                        return true;

                    }
                }

                return false;
            }
        });
    }

    @Subscribe
    public void onPlaybackEvent(MediaPlaybackEvent event) {
        if (event == null) {
            return;
        }

        // Events this fragment posts carry "FROM_MAIN_UI" as their source, so they fail this check
        // and are not handled here.
        if (!event.getIsFromWhere().equalsIgnoreCase("")) {
            return;
        }

        switch (event.getAction()) {
            case "action_play":

                break;

            case "action_pause":

                break;

            case "action_next":

                break;
        }
    }


    @Subscribe
    public void onConfigUpdated(PlayerConfigCachedEvent event) {
        PlayerConfig playerConfig = PlayerConfigBackFile.getInstance().getPlayerConfig();

        if (playerConfig == null || tidalUserNameTextView == null || tidalUserNameTextView == null) {
            return;
        }
        tidalUserNameTextView.setText(playerConfig.getLicenceUserName());
        TidalSessionResult tidalSessionResult = TidalSessionBackFile.getInstance().getTidalSession();
        if (tidalSessionResult != null && tidalSessionResult.getCountryCode() != null) {
            tidalUserNameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, getActivity().getResources().getIdentifier(tidalSessionResult.getCountryCode().toLowerCase(), RAW_RES_FOLDER, getActivity().getPackageName()), 0);
            loggedInTextView.setText(getActivity().getString(R.string.label_logged_in) + simpleDateFormat.format(PreferencesManager.getInstance().getTidalLoggedDatetime()));
        }

    }


    /**
     * Same form as the feedback icon click, reachable from the remote's FEEDBACK_FORM button. It
     * does nothing when detached or when no view exists.
     */
    private void showFeedbackForm() {
        if (!isAdded() || ratingBar == null) {
            return;
        }

        feedback = new Feedback(getActivity(), ratingBar.getRating(), mMediaInfo.getMediaID());
        feedback.setOnFeedbackListener(ExoAudioFragment.this);
        feedback.showFeedbackForm();
    }

    /**
     * Places the volume popup using the screen coordinates of the track layout and of the mute
     * icon. The popup is created once and reused until onPlayWhenReadyCommitted replaces it.
     */
    private void showVolumeControl() {
        isVCVisible = true;
        int[] location = new int[2];
        if (currentTrackMainLayout != null) {
            currentTrackMainLayout.getLocationOnScreen(location);
            layoutPoint = new Point();
            layoutPoint.x = location[0];
            layoutPoint.y = location[1];
            Point imagePoint = new Point();
            muteUnmuteImageView.getLocationOnScreen(location);
            imagePoint.x = location[0];
            imagePoint.y = location[1];
            if (isAdded()) {
                if (volumeControlPopupWindow == null) {
                    volumeControlPopupWindow = new VolumeControlPopupWindow(getActivity(), audioManager);
                }
                volumeControlPopupWindow.showVolumeControlView(currentTrackMainLayout, layoutPoint, imagePoint);
                volumeControlPopupWindow.setOnVolumeControlListener(this);
            }
        }
    }


    /**
     * Returns the cached current temperature, or -9999 when no weather data is cached.
     */
    private int getCurrentTemperature() {

        int temperature;

        WeatherData weatherData = WeatherDataBackFile.getInstance().getWeatherData();

        if (weatherData == null) {
            L.w("Weather data not found.");

            temperature = -9999;//Not available
        } else {
            temperature = weatherData.getCurrentTemperature();
        }

        return temperature;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the playback position in milliseconds, cast to int, under
        // EXTRA_KEY_CURRENT_POSITION.
        if (mPlayer != null) {
            outState.putInt(EXTRA_KEY_CURRENT_POSITION, (int) mPlayer.getCurrentPosition());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept so dialogs, toasts and the image executors have a context even where getActivity is
        // not called.
        mActivity = activity;
    }

    /**
     * Tears down everything the fragment started: dialog, executor, observer thread, player,
     * handler callbacks, tasks, pixel-shift timer, receiver and feedback listener, and finally the
     * bus subscription.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (userSelAlertDialog != null) {
            userSelAlertDialog.cancel();
        }
        // shutdownNow stops the url, login and image work still queued on the single worker.
        if (mExecutorService != null) {
            mExecutorService.shutdownNow();
            mExecutorService = null;
        }
        if (mObserver != null) {
            mObserver.stop();
            mObserver = null;
        }
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }

        if (mHandler != null) {
            mHandler.removeCallbacks(mPlayNextMediaRunnable);
            mHandler.removeCallbacks(mTrackImageRunnable);
            mHandler.removeCallbacks(mCheckAsynTasks);
        }

        if (tidalExtraInfo != null) {
            tidalExtraInfo.cancel(true);
        }

        if (task != null) {
            task.cancel(true);
        }

        if (weatherImageLoadTask != null) {
            weatherImageLoadTask.cancel(true);
        }

        if (playerImageLoadTask != null) {
            playerImageLoadTask.cancel(true);
        }
        if (playlistImageLoadTasks != null) {
            for (ImageLoadTask imageLoadTask : playlistImageLoadTasks) {
                imageLoadTask.cancel(true);
            }
        }

        if (mHandlerPixelShift != null) {
            mHandlerPixelShift.removeCallbacks(mPixelShiftRunnable);
        }

        if (volumeChangeReceiver != null) {
            getActivity().unregisterReceiver(volumeChangeReceiver);
        }

        if (feedback != null) {
            feedback.setOnFeedbackListener(null);
        }
        PlayerApp.getInstance().getBus().unregister(this);
    }


    /**
     * Performs the same teardown as onDestroyView, except that it does not unregister from the
     * bus, so the fragment keeps receiving events afterwards.
     */
    public void destroyExoFragment() {
        if (userSelAlertDialog != null) {
            userSelAlertDialog.cancel();
        }
        if (mExecutorService != null) {
            mExecutorService.shutdownNow();
            mExecutorService = null;
        }
        if (mObserver != null) {
            mObserver.stop();
            mObserver = null;
        }
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }

        if (mHandler != null) {
            mHandler.removeCallbacks(mPlayNextMediaRunnable);
            mHandler.removeCallbacks(mTrackImageRunnable);
            mHandler.removeCallbacks(mCheckAsynTasks);
        }

        if (tidalExtraInfo != null) {
            tidalExtraInfo.cancel(true);
        }

        if (task != null) {
            task.cancel(true);
        }

        if (weatherImageLoadTask != null) {
            weatherImageLoadTask.cancel(true);
        }

        if (playerImageLoadTask != null) {
            playerImageLoadTask.cancel(true);
        }
        if (playlistImageLoadTasks != null) {
            for (ImageLoadTask imageLoadTask : playlistImageLoadTasks) {
                imageLoadTask.cancel(true);
            }
        }

        if (mHandlerPixelShift != null) {
            mHandlerPixelShift.removeCallbacks(mPixelShiftRunnable);
        }

        if (volumeChangeReceiver != null) {
            getActivity().unregisterReceiver(volumeChangeReceiver);
        }

        if (feedback != null) {
            feedback.setOnFeedbackListener(null);
        }

    }

    @Subscribe
    public void onUpdateRating(UpdateTidalRatingEvent event) {
        // A rating of 1 is ignored and leaves the stars unchanged.
        if (event.getRating() != 1 && ratingBar != null) {
            ratingBar.setRating(event.getRating());
        }
    }

    @Subscribe
    public void onUpdateWeatherData(CurrentWeatherDataEvent event) {
        displayWeatherData(event.getWeatherDataInfo());
    }

    /**
     * Handles remote-control buttons. The volume steps are based on the cached playerConfig field
     * and change the level by 7, clamped to 0..100. From 95, VOLUME_UP gives onVolumeUp(100). From
     * 5, VOLUME_DOWN gives onVolumeDown(0), which mutes. Each volume case then shows the popup.
     */
    @Subscribe
    public void onRemoteButtonEvent(RemoteButtonEvent event) {
        RemoteButtonEvent.RemoteButton remoteButton = RemoteButtonEvent.RemoteButton.getButton(event.getRemoteButton());
        // Reads the cached field; a null config would throw here before the switch.
        int audioLevel = playerConfig.getAudioLevel();


        switch (remoteButton) {
            case FEEDBACK_FORM:
                showFeedbackForm();
                break;

            case VOLUME_MUTE_UNMUTE:
                if (!PreferencesManager.getInstance().isAudioMute()) {
                    onVolumeMute();
                } else {
                    onVolumeUnMute(audioLevel);
                }
                showVolumeControl();
                break;

            case VOLUME_UP:
                if ((audioLevel + 7) >= 100) {
                    onVolumeUp(100);
                } else {
                    onVolumeUp(audioLevel + 7);
                }
                showVolumeControl();
                break;

            case VOLUME_DOWN:
                if ((audioLevel - 7) <= 0) {
                    onVolumeDown(0);
                } else {
                    onVolumeDown(audioLevel - 7);
                }
                showVolumeControl();
                break;

            case VOLUME_SET: {
                PlayerConfig playerConfig = PlayerConfigBackFile.getInstance().getPlayerConfig();

                if (playerConfig != null) {
                    int volByWS = playerConfig.getAudioLevel();// keep  player volume same as the volume set on WS.
                    PreferencesManager.getInstance().setAudioMute(false);
                    audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                    // Integer math scales the 0..100 level to the stream's range. With a maximum
                    // of 15 and a level of 50, 15 * 50 / 100 gives 7.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * volByWS / 100, 0);
                    DravavanApiUtil.reportMachineApplicationAttributes(1125, String.valueOf(volByWS));
                }
                break;
            }
            // Toggles replay gain. Turning it off clears the adjustment label. Turning it on calls
            // getNormalizedVolume only for its label; the returned factor is not sent to the
            // current renderer.
            case DISABLE_UNABLE_RG:
                boolean isRGImplemented = PreferencesManager.getInstance().isRGImplemented();
                if (isRGImplemented) {
                    PreferencesManager.getInstance().setIsRGImplemented(false);
                    adjustmentVolText.setText("");
                } else {
                    PreferencesManager.getInstance().setIsRGImplemented(true);
                    getNormalizedVolume(playerConfig.getAudioLevel(), mMediaInfo);
                }
                break;
        }
    }

    @Subscribe
    public void onSetVolume(SetTrackVolumeEvent event) {
        L.v("currentVolume:" + event.getVolume());

        // While a TIDAL track plays, the event only updates the mute state and level on the
        // current MediaInfo and the icon. Otherwise the level is saved to the config, applied to
        // the stream and reported.
        if (event.isTidalPlaying()) {
            MediaInfo mediaInfo = PlayerApp.getInstance().getCurrentMediaInfo();
            // Mute is shown only when the level is 0 and the mute preference is also set; a 0
            // level without that preference keeps the volume icon.
            if (event.getVolume() == 0 && PreferencesManager.getInstance().isAudioMute()) {
                if (mediaInfo != null) {
                    mediaInfo.setIsMute(true);
                    mediaInfo.setAudioLevel(event.getVolume());
                }
                muteUnmuteImageView.setImageResource(R.drawable.ic_mute);
            } else {
                if (mediaInfo != null) {
                    mediaInfo.setIsMute(false);
                    mediaInfo.setAudioLevel(event.getVolume());
                }
                muteUnmuteImageView.setImageResource(R.drawable.ic_volume);
            }
            PlayerApp.getInstance().setCurrentMediaInfo(mediaInfo);

        } else {
            PlayerConfig mPlayerConfig = PlayerConfigBackFile.getInstance().getPlayerConfig();
            if (mPlayerConfig != null) {
                mPlayerConfig.setAudioLevel(event.getVolume());
                this.playerConfig = mPlayerConfig;
                PlayerConfigBackFile.getInstance().setPlayerConfig(mPlayerConfig);
            }

            // A level of 0 sets the stream volume to 0 and shows the mute icon; any other level
            // goes through onVolumeUp, which unmutes and saves.
            if (event.getVolume() == 0) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * event.getVolume() / 100, 0);
                muteUnmuteImageView.setImageResource(R.drawable.ic_mute);
            } else {
                onVolumeUp(event.getVolume());
            }
            DravavanApiUtil.reportMachineApplicationAttributes(1125, String.valueOf(event.getVolume()));

        }
    }

    @Subscribe
    public void onFileDownloadProgress(FileDownloadProgressEvent event) {
        // Highlights the download of the track now playing and shows other downloads in white; the
        // label hides when progress reaches 100.
        if (mMediaInfo != null) {
            if (event.getMediaId() == mMediaInfo.getMediaID()) {
                // Highlight the download of the currently playing track.
                trackDownload.setVisibility(View.VISIBLE);
                trackDownload.setCompoundDrawablesWithIntrinsicBounds(R.drawable.download_red, 0, 0, 0);
                trackDownload.setTextColor(Color.RED);
            } else {
                trackDownload.setVisibility(View.VISIBLE);
                trackDownload.setCompoundDrawablesWithIntrinsicBounds(R.drawable.download_white, 0, 0, 0);
                trackDownload.setTextColor(Color.WHITE);
            }
            if (event.getProgress() == 100) {
                trackDownload.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Applies play, pause, mute, unmute and next commands. Any exception inside is caught so a bad
     * command cannot break event delivery.
     */
    @Subscribe
    public void onExecutePlayerCommand(PlayerCommandEvent event) {
        try {
            PlayerCommand mCommand = event.getCommand();

            switch (mCommand) {
                case PLAY:
                    if (mPlayer != null) {
                        mPlayer.setPlayWhenReady(true);
                        PlayerApp.getInstance().setMediaPaused(false);
                        pausePlayImageView.setImageResource(R.drawable.ic_pause);
                        MediaInfo mediaInfo = PlayerApp.getInstance().getCurrentMediaInfo();
                        if (mediaInfo != null) {
                            mediaInfo.setIsPause(false);
                        }
                        PlayerApp.getInstance().setCurrentMediaInfo(mediaInfo);
                    }
                    break;

                case PAUSE:
                    // Pause acts only while the player is set to play, so a repeated pause leaves
                    // the flags and icon unchanged.
                    if (mPlayer != null && mPlayer.getPlayWhenReady()) {
                        mPlayer.setPlayWhenReady(false);
                        PlayerApp.getInstance().setMediaPaused(true);
                        pausePlayImageView.setImageResource(R.drawable.ic_play);
                        MediaInfo mediaInfo = PlayerApp.getInstance().getCurrentMediaInfo();
                        if (mediaInfo != null) {
                            mediaInfo.setIsPause(true);
                        }
                        PlayerApp.getInstance().setCurrentMediaInfo(mediaInfo);
                    }
                    break;

                case MUTE:
                    if (audioManager != null) {
                        MediaInfo mediaInfo = PlayerApp.getInstance().getCurrentMediaInfo();
                        if (mediaInfo != null) {
                            mediaInfo.setIsMute(true);
                        }
                        PlayerApp.getInstance().setCurrentMediaInfo(mediaInfo);
                        // Mute and unmute act on the music stream, which is shared with other
                        // apps.
                        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                    }
                    break;

                case UNMUTE:
                    if (audioManager != null) {
                        MediaInfo mediaInfo = PlayerApp.getInstance().getCurrentMediaInfo();
                        if (mediaInfo != null) {
                            mediaInfo.setIsMute(false);
                        }
                        PlayerApp.getInstance().setCurrentMediaInfo(mediaInfo);
                        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                    }
                    break;

                case NEXT:
                    if (mObserver != null) {
                        mObserver.stop();
                    }
                    removeAllAsynTasksAndRunnables(mHandler, mRunnableArrayList, playlistImageLoadTasks, mAsyncTaskArrayList, saveTidalFeedback);
                    onCompletion(false);
                    break;


            }
        } catch (Exception ex) {
            L.e("onExecutePlayerCommand error: " + ex);
        }

    }

    /**
     * Segment size for DefaultAllocator; the sample source's total buffer is this size times
     * BUFFER_SEGMENT_COUNT.
     */
    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;//64KB
    private static final int BUFFER_SEGMENT_COUNT = 64;//64 * 64KB = 4MB
    /**
     * User agent sent by DefaultHttpDataSource for streamed urls.
     */
    private static final String USER_AGENT = "Android";

    /**
     * Formats milliseconds as HH:MM:SS by subtracting whole hours and minutes. For example,
     * 3725000 ms gives "01:02:05". Hours do not wrap at 24.
     */
    private String getFormattedTime(long time) {
        String timeStr = String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(time),
                TimeUnit.MILLISECONDS.toMinutes(time) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(time)),
                TimeUnit.MILLISECONDS.toSeconds(time) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time))
        );

        return timeStr;
    }

    /**
     * Background loop that copies the player position to the progress bar and time labels and
     * reports it through onProgress and the current MediaInfo, until stop() is called.
     */
    private class MediaObserver implements Runnable {

        /**
         * AtomicBoolean because stop() is called on the UI thread while run() reads the flag on
         * the observer thread.
         */
        private AtomicBoolean stop = new AtomicBoolean(false);

        public void stop() {
            stop.set(true);
        }

        public AtomicBoolean getStop() {
            return stop;
        }

        @Override
        public void run() {
            while (!stop.get()) {
                try {
                    // Skips the UI work when the position has not moved, for example while paused.
                    if (mCurrentPosition != mPlayer.getCurrentPosition()) {
                        mCurrentPosition = (int) mPlayer.getCurrentPosition();
                        final int duration = (int) mPlayer.getDuration();


                        // View changes must happen on the UI thread. The end label shows the time
                        // left: duration 200000 and position 50000 give "-00:02:30".
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mProgressBar.setProgress(mCurrentPosition);
                                currentTimeTextView.setText(getFormattedTime(mCurrentPosition));
                                endTimeTextView.setText("-" + getFormattedTime(duration - mCurrentPosition));
                            }
                        });

                        onProgress(mCurrentPosition);

                        mMediaInfo.setCurrentTime(mCurrentPosition);
                        PlayerApp.getInstance().setCurrentMediaInfo(mMediaInfo);
                    }

                    // Any exception, including the interruption of this sleep, is swallowed and
                    // the loop goes on. Only the stop flag ends the thread.
                    Thread.sleep(POSITION_INCREMENT_MS);

                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Shows the temperature with a superscript °C and the description. When a network is
     * available, it queues the weather icon on the single-worker executor. Missing parts of the
     * weather data are skipped.
     */
    private void displayWeatherData(WeatherDataInfo weatherDataInfo) {
        if (weatherDataInfo != null && weatherDataInfo.getCurrentWeatherInfo() != null) {
            if (weatherDataInfo.getCurrentWeatherInfo().getTemperatureWeatherInfo() != null) {
                //Temperature
                temperatureTextView.setText(String.valueOf(weatherDataInfo.getCurrentWeatherInfo().getTemperatureWeatherInfo().getTempValue()) + Html.fromHtml("<sup>&deg;C</sup>"));
            }

            if (weatherDataInfo.getCurrentWeatherInfo().getSymbolWeatherInfo() != null) {
                //Temperature description
                temperatureDesTextView.setText(weatherDataInfo.getCurrentWeatherInfo().getSymbolWeatherInfo().getFile());

                if (NetworkUtils.isConnected(getActivity()) && weatherLogoImageView != null) {
                    if (mExecutorService == null) {
                        mExecutorService = Executors.newFixedThreadPool(1);
                    }
                    mExecutorService.execute(new ImageLoadExecutor(weatherDataInfo.getCurrentWeatherInfo().getSymbolWeatherInfo().getFileUrl(), weatherLogoImageView, mActivity));
                }
            }
        }
    }

    /**
     * Shows the device name, IP address and version, adds an update icon and click handler when an
     * update is available, and queues the company logo download.
     */
    private void displayPlayerData(View view) {

        // Player name & Version
        TextView playerVersionTextView = (TextView) view.findViewById(R.id.playerVersionTextView);
        playerNameTextView.setTypeface(PlayerApp.getInstance().getFont());

        playerVersionTextView.setTypeface(PlayerApp.getInstance().getFont());
        String versionLoc;
        // Versions longer than 30 characters are cut to 30 and followed by "...".
        if (PreferencesManager.getInstance().getMachineVersion().length() > 30) {
            versionLoc = PreferencesManager.getInstance().getMachineVersion().substring(0, 30) + "...";
        } else {
            versionLoc = PreferencesManager.getInstance().getMachineVersion();
        }
        playerNameTextView.setText(PreferencesManager.getInstance().getMachineName() + "/" + NetworkUtils.getIPAddress(true) + getString(R.string.omni_play) + versionLoc);

        if (PlayerApp.getInstance().isGPApplicationUpdateAvailable()) {
            playerNameTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_download, 0, 0, 0);
            playerNameTextView.setCompoundDrawablePadding(5);
            playerNameTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUpdateDialog();
                }
            });
        }


        ImageView comLogoImageView = (ImageView) view.findViewById(R.id.comLogoImageView);
        // Company logo
        if (comLogoImageView != null && MachineDbLocationBackFile.getInstance().getDbMachineLocation() != null) {
            if (mExecutorService == null) {
                mExecutorService = Executors.newFixedThreadPool(1);
            }
            // The logo url carries the location ID in place of %d, and is queued behind any
            // earlier work on the single worker.
            mExecutorService.execute(new ImageLoadExecutor(String.format(UIUtils.getServiceUrl(true) + "/thumbnailer.ashx?ID=%d&WHAT=LOCATIONLOGO&tmp=0&nodef=300", MachineDbLocationBackFile.getInstance().getDbMachineLocation().getLocationID()), comLogoImageView, mActivity));
        }
    }

    /**
     * Queues a cover download for each playlist entry whose 500x500 cover is not cached but which
     * has a cover id. Results come back to the adapter at the entry's index.
     */
    private void getPlaylistWithTrackImage(PlaylistAdapter playlistAdapter) {
        try {

            if (mExecutorService == null) {
                mExecutorService = Executors.newFixedThreadPool(1);
            }
            playlistImageLoadTasks = new ArrayList<>();

            for (MediaInfo mediaInfo : mediaInfos) {
                if (mediaInfo != null) {
                    File file = ImageLoadTask.getTidalFile(mediaInfo.getMediaBlockId(), "500", "500");
                    // Load the cover only when it is not cached locally.
                    if (!(file.exists() && file.length() > 0) && !(TextUtils.isEmpty(mediaInfo.getTrackCover()))) {
                        // indexOf returns the first equal entry, so duplicate entries all report
                        // the first one's position.
                        mExecutorService.execute(new ImageLoadExecutor("https://resources.tidal.com/images/" + mediaInfo.getTrackCover().replace('-', '/') + "/640x640.jpg", mediaInfo, playlistAdapter, mediaInfos.indexOf(mediaInfo), mActivity));
                    }
                }
            }
        } catch (Exception ex) {
            L.e("Error", ex);
        }
    }


    /**
     * Callback for a loaded playlist entry. It writes the entry back at pos, or into the last slot
     * when pos equals the list size, then refreshes the adapter if still attached.
     */
    @Override
    public void getTrack(MediaInfo mediaInfo, int pos) {

        if (mediaInfo != null) {
            if (pos == mediaInfos.size()) {
                mediaInfos.set(pos - 1, mediaInfo);

            } else {
                mediaInfos.set(pos, mediaInfo);

            }
            if (isAdded() && playlistAdapter != null) {
                playlistAdapter.updateResults(mediaInfos, PlayerApp.getInstance().getTrackSelectedIndex());
            }
        }

    }

    /**
     * Grows the list by 10 entries. For example, with 100 shown and 150 files the count becomes
     * 110 and the list reloads. With 105 files the count becomes 110 and nothing reloads.
     */
    private void addMoreListItemOnScroll() {
        int filesCount = ((PlayerActivity) getActivity()).getFilesCount();
        displayListItemCount = displayListItemCount + 10;

        if (displayListItemCount <= filesCount) {

            mediaInfos = new ArrayList<>(PlayerApp.getInstance().getMediaQueueList(displayListItemCount));
            playlistAdapter.updateResults(mediaInfos, PlayerApp.getInstance().getTrackSelectedIndex());

            flagLoading = false;
        }
    }

    /**
     * Binds the adapter, clears any selected track and handles each row's PLAY, NEXT and REMOVE
     * actions.
     */
    private void displayPlayList(final List<MediaInfo> mediaInfos) {
        playListView.setAdapter(playlistAdapter);
        PlayerApp.getInstance().setTrackSelected(null);

        playlistAdapter.setOnTrackListListener(new PlaylistAdapter.TrackListListener() {
            @Override
            public void trackPlayControl(int position, String trackControl) {
                // The index is stored before the action so the adapter and later refreshes know
                // which row was used.
                PlayerApp.getInstance().setTrackSelectedIndex(position);
                PlaylistAdapter.TrackControls trackControls = PlaylistAdapter.TrackControls.getTrackControlsByName(trackControl);
                switch (trackControls) {
                    case PLAY:
                        // The shared queue is edited only while holding PlayerApp's queue lock.
                        synchronized (PlayerApp.getInstance().getMediaQueueLock()) {
                            // PLAY removes the chosen entry from the queue, marks it as the
                            // selected track and ends the current track with onCompletion(true).
                            PlayerApp.getInstance().getMediaQueue().removeAll(Arrays.asList(mediaInfos.get(position)));
                        }
                        PlayerApp.getInstance().setTrackSelected(mediaInfos.get(position));
                        onCompletion(true);
                        break;

                    case NEXT:
                        synchronized (PlayerApp.getInstance().getMediaQueueLock()) {
                            UIUtils.getMediaInfosByMediaID(PlayerApp.getInstance().getMediaQueue(), mediaInfos.get(position).getMediaID());
                            PlayerApp.getInstance().getMediaQueue().removeAll(Arrays.asList(mediaInfos.get(position)));
                            // NEXT moves the entry to the queue's current play index. It is
                            // removed first so it is not left twice in the queue.
                            PlayerApp.getInstance().getMediaQueue().add(PlayerApp.getInstance().getCurrentPlayIndex().get(), mediaInfos.get(position));
                        }

                        // The local list mirrors the move by placing the entry first, then scrolls
                        // to the top; -1 clears the row highlight.
                        MediaInfo actualNextTrackToplay = mediaInfos.get(position);
                        mediaInfos.removeAll(Arrays.asList(mediaInfos.get(position)));
                        mediaInfos.add(0, actualNextTrackToplay);
                        playlistAdapter.updateResults(mediaInfos, -1);
                        playListView.setSelection(0);
                        break;

                    case REMOVE:

                        String licenseUserName = "";
                        PlayerConfig playerConfig = PlayerConfigBackFile.getInstance().getPlayerConfig();
                        if (playerConfig != null && playerConfig.getLicenceUserName() != null) {
                            licenseUserName = playerConfig.getLicenceUserName();
                        }


                        // REMOVE sets popularity "20", which is 1 star, on every local entry whose
                        // media ID matches, saves the chosen entry, sends a 1-star feedback, and
                        // drops matching entries from the queue and the list.
                        List<MediaInfo> deletedList = UIUtils.getMediaInfosByMediaID(PlayerApp.getInstance().getMediaQueue(), mediaInfos.get(position).getMediaID());
                        for (MediaInfo mediaInfo : deletedList) {
                            // Each matched queue entry must also be in the local list; indexOf
                            // returns -1 otherwise and get(-1) throws.
                            mediaInfos.get(mediaInfos.indexOf(mediaInfo)).setTrackPopularity("20");
                        }
                        if (isAdded()) {
                            updateMediaInfoLocalCache(mediaInfos.get(position));
                        }


                        TidalFeedbackData tidalFeedbackData = new TidalFeedbackData(0, (int) mediaInfos.get(position).getMediaID(), 1, 0, 0, new DateTime(System.currentTimeMillis()), 0, 0, 0, 0, "TIDAL", String.valueOf(mediaInfos.get(position).getMediaID()), "TIDAL", licenseUserName);
                        // false: the removed track is not the one on screen, so the header rating
                        // is not updated on success.
                        saveTidalFeedback = new SaveTidalFeedback(tidalFeedbackData, false);
                        saveTidalFeedback.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        synchronized (PlayerApp.getInstance().getMediaQueueLock()) {
                            PlayerApp.getInstance().getMediaQueue().removeAll(Arrays.asList(mediaInfos.get(position)));
                        }
                        mediaInfos.removeAll(Arrays.asList(mediaInfos.get(position)));
                        playlistAdapter.updateResults(mediaInfos, position);

                        break;
                }
            }
        });
    }

    /**
     * Decodes the file at full size (inSampleSize 1) with ALPHA_8 as the preferred config. It
     * returns null when the file cannot be decoded.
     */
    private Bitmap getBitmapFromFile(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.ALPHA_8;
        options.inDither = true;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * Moves the whole screen by 2 px each PIXEL_SHIFT_DELAY. In a left-to-right layout the padding
     * cycles left → right → top → bottom → left, because each branch tests the side set by the
     * previous step. When the root layout is missing, it only reschedules.
     */
    private void pixelShift() {
        if (rootLayout == null) {
            mHandlerPixelShift.postDelayed(mPixelShiftRunnable, PIXEL_SHIFT_DELAY);
        } else {
            if (rootLayout.getPaddingBottom() > 0) {
                rootLayout.setPadding(2, 0, 0, 0);
            } else if (rootLayout.getPaddingTop() > 0) {
                rootLayout.setPadding(0, 0, 0, 2);
            } else if (rootLayout.getPaddingStart() > 0) {
                rootLayout.setPadding(0, 0, 2, 0);
            } else if (rootLayout.getPaddingEnd() > 0) {
                rootLayout.setPadding(0, 2, 0, 0);
            } else {
                rootLayout.setPadding(2, 0, 0, 0);
            }

            mHandlerPixelShift.postDelayed(mPixelShiftRunnable, PIXEL_SHIFT_DELAY);
        }
    }

    /**
     * Callbacks in the shape of a video renderer listener. The frame, size and surface callbacks
     * are empty; the others pass their message to L.v.
     */
    MediaCodecVideoTrackRenderer.EventListener mMediaCodecVideoTrackRendererEventListener =
    new MediaCodecVideoTrackRenderer.EventListener() {
        @Override
        public void onDroppedFrames(int count, long elapsedMs) {

        }

        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

        }

        @Override
        public void onDrawnToSurface(Surface surface) {

        }

        @Override
        public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {
            L.v("onDecoderInitializationError: " + e.getMessage());
        }

        @Override
        public void onCryptoError(MediaCodec.CryptoException e) {
            L.v("onCryptoError: " + e.getMessage());
        }

        @Override
        public void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs) {
            L.v("onDecoderInitialized: " + decoderName);
        }
    };

    /**
     * Any level of 0 or more unmutes the stream before the level is saved.
     */
    @Override
    public void onVolumeSet(int audioLevel) {
        if (audioLevel >= 0) {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            PreferencesManager.getInstance().setAudioMute(false);
            muteUnmuteImageView.setImageResource(R.drawable.ic_volume);
        }
        saveAudioLevel(audioLevel);
    }

    @Override
    public void onVolumeUp(int audioLevel) {
        // Same as onVolumeSet. Negative levels skip the unmute but are still passed to
        // saveAudioLevel.
        if (audioLevel >= 0) {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            PreferencesManager.getInstance().setAudioMute(false);
            muteUnmuteImageView.setImageResource(R.drawable.ic_volume);
        }
        saveAudioLevel(audioLevel);
    }

    @Override
    public void onVolumeDown(int audioLevel) {
        // Only a level of exactly 0 mutes the stream and sets the mute preference; lower non-zero
        // levels just save.
        if (audioLevel == 0) {
            PreferencesManager.getInstance().setAudioMute(true);
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
            muteUnmuteImageView.setImageResource(R.drawable.ic_mute);
        }
        saveAudioLevel(audioLevel);
    }

    /**
     * Writes the level into the cached config and this fragment's copy, then scales it to the
     * stream's range: with a maximum of 15, a level of 70 sets 10. FLAG_PLAY_SOUND plays the
     * system volume-change sound. Nothing is saved when no config is cached.
     */
    private void saveAudioLevel(int audioLevel) {
        //save device new audio level in the player config saved to memory.
        PlayerConfig playerConfig = PlayerConfigBackFile.getInstance().getPlayerConfig();
        if (playerConfig != null) {
            playerConfig.setAudioLevel(audioLevel);
            this.playerConfig = playerConfig;
            PlayerConfigBackFile.getInstance().setPlayerConfig(playerConfig);
            int maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVol * audioLevel / 100, AudioManager.FLAG_PLAY_SOUND);

            if (audioLevel >= 0) {
                muteUnmuteImageView.setImageResource(R.drawable.ic_volume);
            }
            // An auth token of -1.0 only leads to a log entry; nothing else depends on it here.
            if (PreferencesManager.getInstance().getAuthToken() == -1.0) {
                L.v("Auth token not found");
            }
        }
    }

    @Override
    public void onVolumeMute() {
        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
        PreferencesManager.getInstance().setAudioMute(true);
        muteUnmuteImageView.setImageResource(R.drawable.ic_mute);
    }

    @Override
    public void onVolumeUnMute(int audioLevel) {

        // The level argument is not used: unmute restores the stream at whatever volume it already
        // had.
        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
        PreferencesManager.getInstance().setAudioMute(false);
        muteUnmuteImageView.setImageResource(R.drawable.ic_volume);
    }

    /**
     * Called when the volume popup closes. It stores this fragment's config copy and reports the
     * final level under attribute 1125.
     */
    @Override
    public void saveVolumeOnServer(int currentVolume) {
        isVCVisible = false;
        PlayerConfigBackFile.getInstance().setPlayerConfig(playerConfig);

        DravavanApiUtil.reportMachineApplicationAttributes(1125, String.valueOf(currentVolume));
    }

    /**
     * Mirrors a saved rating into the local popularity, scaling stars by 20: 3 stars become "80"?
     * No: 3 stars become "60", and 4 stars become "80". The change is written to the local cache
     * while attached.
     */
    @Override
    public void updatePopularityInlocal(int rating) {
        ratingBar.setRating(rating);
        if (mMediaInfo != null) {
            mMediaInfo.setTrackPopularity(String.valueOf(rating * 20));
            if (isAdded()) {
                updateMediaInfoLocalCache(mMediaInfo);
            }
        }
    }

    /**
     * Finds earlier feedback whose refID, parsed as a long, equals this track's media ID. If
     * several match, the last one wins. A non-numeric refID throws NumberFormatException.
     */
    private void setAndGetTrackFeedback() {
        ArrayList<TidalFeedbackData> tidalFeedbackDatas = PlayerApp.getInstance().getTidalFeedbackDatas();
        if (tidalFeedbackDatas != null) {
            for (int i = 0; i < tidalFeedbackDatas.size(); i++) {
                if (mMediaInfo != null && Long.parseLong(tidalFeedbackDatas.get(i).getRefID()) == mMediaInfo.getMediaID()) {
                    mTidalFeedbackData = tidalFeedbackDatas.get(i);
                }
            }
        }
    }

    /**
     * Retry step for the url task. Each call uses up one retry. While the task is still pending or
     * running and no url has come back, it cancels the task, starts a new one and checks again in
     * 10 s. With retryCounter at 2, calls leave 1, then 0, then -1, and the call that reaches -1
     * ends the track.
     */
    private void checkAsynTasks() {
        retryCounter--;
        if (task != null) {
            L.v("retryCounter s:" + retryCounter);
            AsyncTask.Status status = getStatus(task, "TidalStreamLoadTask");

            if (status == AsyncTask.Status.RUNNING || status == AsyncTask.Status.PENDING) {
                L.v("retryCounter:" + retryCounter);
                if (retryCounter < 0) {
                    removeAllAsynTasksAndRunnables(mHandler, mRunnableArrayList, playlistImageLoadTasks, mAsyncTaskArrayList, saveTidalFeedback);
                    onCompletion(false);
                } else {
                    if (!isMediaUrlLoad) {
                        L.v("Stream url load task being cancelled  " + isMediaUrlLoad);
                        task.cancel(true);
                        task = new PlayerUrlLoadTask(mMediaInfo, mPlayer, getActivity());
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        mAsyncTaskArrayList.add(task);
                    }
                    mHandler.postDelayed(mCheckAsynTasks, 10000L);
                    mRunnableArrayList.add(mCheckAsynTasks);
                }
            } else {
                if (mHandler != null) {
                    mHandler.removeCallbacks(mCheckAsynTasks);
                }
            }
        }
    }

    /**
     * Returns the task's status as one of the three AsyncTask states, logging the pending and
     * running cases under the given name.
     */
    private AsyncTask.Status getStatus(AsyncTask asyncTask, String AsynTaskName) {
        AsyncTask.Status status = null;

        if (asyncTask.getStatus() ==
                AsyncTask.Status.FINISHED) { // AsyncTask is done and onPostExecute was called
            status = AsyncTask.Status.FINISHED;
        } else if (asyncTask.getStatus() == AsyncTask.Status.PENDING) {
            L.v(AsynTaskName + " Pending");
            status = AsyncTask.Status.PENDING;
        } else if (asyncTask.getStatus() ==
                AsyncTask.Status.RUNNING) { // AsyncTask is currently doing work in doInBackground()
            L.v(AsynTaskName + " Running");
            status = AsyncTask.Status.RUNNING;
        }
        return status;
    }

    /**
     * Removes each recorded runnable from the handler and cancels the playlist, other and feedback
     * tasks with interruption. The lists themselves are not cleared, so entries stay recorded
     * afterwards.
     */
    private void removeAllAsynTasksAndRunnables(Handler handler, List<Runnable> runnables, ArrayList<ImageLoadTask> playListAsyncTasks, ArrayList<AsyncTask> othersAsyncTasks, SaveTidalFeedback saveTidalFeedback) {
        if (handler != null && runnables.size() > 0) {

            for (Runnable runnable : runnables) {
                if (runnable != null) {
                    handler.removeCallbacks(runnable);
                }
            }
        }
        if (playListAsyncTasks != null && playListAsyncTasks.size() > 0) {
            for (AsyncTask asyncTask : playListAsyncTasks) {
                if (asyncTask != null) {
                    asyncTask.cancel(true);
                }
            }
        }

        // othersAsyncTasks is not null-checked, so callers must pass a list.
        if (othersAsyncTasks.size() > 0) {
            for (AsyncTask asyncTask : othersAsyncTasks) {
                if (asyncTask != null) {
                    asyncTask.cancel(true);
                }
            }
        }
        if (saveTidalFeedback != null) {
            saveTidalFeedback.cancel(true);
        }
    }

    /**
     * Fetches track JSON for one MediaInfo and fills in album, artist and popularity. pos -1
     * targets the header views; another value targets that playlist row through getTrack.
     */
    private class TidalExtraInfo extends AsyncTask<Void, Void, String> {

        private MediaInfo mediaInfo;
        private String url;
        private int pos;
        private BufferedReader reader = null;

        public TidalExtraInfo(MediaInfo mediaInfo, String url, int pos) {
            this.mediaInfo = mediaInfo;
            this.url = url;
            this.pos = pos;


        }

        /**
         * Issues a GET on the url and returns the body, or null on any failure. Lines are joined
         * without separators, which is enough for JSON.
         */
        @Override
        protected String doInBackground(Void... params) {
            try {
                URL tidalUrl = new URL(url);

                HttpURLConnection httpURLConnection = (HttpURLConnection) tidalUrl.openConnection();
                httpURLConnection.setDoInput(true);
                httpURLConnection.connect();

                // defaults to GET
                InputStream stream = httpURLConnection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(stream));
                StringBuilder buffer = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }

                return buffer.toString();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            return null;
        }

        /**
         * Writes album title, artist name and popularity from the JSON into the MediaInfo. It
         * copies album and artist into queue entries with the same media ID that lack them, and
         * updates the stored row when it lacks them. Missing JSON keys raise JSONException, which
         * stops the rest of the update.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);


            if (result != null) {
                try {
                    JSONObject trackJson = new JSONObject(result);
                    mediaInfo.setTrackAlbum(trackJson.getJSONObject("album").getString("title"));
                    mediaInfo.setTrackArtist(trackJson.getJSONObject("artist").getString("name"));
                    mediaInfo.setTrackPopularity(trackJson.getString("popularity"));

                    // The header is filled only for pos -1 with all three views present; otherwise
                    // the entry goes to getTrack.
                    if (artistTitleTextView != null && albumTitleTextView != null && ratingBar != null && pos == -1) {


                        artistTitleTextView.setText(mediaInfo.getTrackArtist());
                        albumTitleTextView.setText(mediaInfo.getTrackAlbum());
                        ratingBar.setRating(Float.parseFloat(mediaInfo.getTrackPopularity()) / 20);
                    } else {
                        getTrack(mediaInfo, pos);
                    }
                    ArrayList<MediaInfo> mediaInfos = PlayerApp.getInstance().getMediaQueue();
                    for (int i = 0; i < mediaInfos.size(); i++) {
                        MediaInfo mediaInfoTaskProcessed = mediaInfos.get(i);
                        if (mediaInfo.getMediaID() == mediaInfoTaskProcessed.getMediaID() &&
                                (mediaInfoTaskProcessed.getTrackAlbum() == null || mediaInfoTaskProcessed.getTrackArtist() == null)) {
                            mediaInfoTaskProcessed.setTrackAlbum(trackJson.getJSONObject("album").getString("title"));
                            mediaInfoTaskProcessed.setTrackArtist(trackJson.getJSONObject("artist").getString("name"));
                            PlayerApp.getInstance().getMediaQueue().set(i, mediaInfoTaskProcessed);
                        }
                    }
                    // The row lookup uses this fragment's current media ID, and the cache is only
                    // rewritten when the stored album or artist is empty.
                    if (isAdded()) {
                        Uri uri = ContentUris.withAppendedId(MediaPlanTable.CONTENT_URI, mMediaInfo.getMediaID());
                        Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
                        if (cursor.moveToNext()) {
                            MediaInfo storedMediaInfo = new MediaInfo(cursor);
                            if (TextUtils.isEmpty(storedMediaInfo.getTrackAlbum()) || TextUtils.isEmpty(storedMediaInfo.getTrackArtist())) {
                                updateMediaInfoLocalCache(mediaInfo);
                            }
                        }
                        cursor.close();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Sends one feedback record to the content server. On success it can update the local
     * popularity; on failure it shows a short toast.
     */
    private class SaveTidalFeedback extends AsyncTask<Void, Void, Void> {
        private TidalFeedbackData tidalFeedbackData;
        private boolean isUpdatePopularityInlocal;

        private SaveTidalFeedback(TidalFeedbackData tidalFeedbackData, boolean isUpdatePopularity) {
            this.tidalFeedbackData = tidalFeedbackData;
            this.isUpdatePopularityInlocal = isUpdatePopularity;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The Retrofit call takes a Callback, so doInBackground returns as soon as the request
            // is handed off, and the result arrives later through success or failure.
            PlayerApp.getInstance().getImsContentServer().saveTidalFeedback(new TidalFeedbackSaveRequest(tidalFeedbackData), new Callback<Response>() {
                @Override
                public void success(Response result, Response response) {
                    L.v("success");
                    if (isUpdatePopularityInlocal) {
                        updatePopularityInlocal(tidalFeedbackData.getRating());
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    L.w("saveTidalFeedback: " + error.getMessage(), error);
                    Toast.makeText(mActivity, "Error in saving rating.", Toast.LENGTH_SHORT).show();
                }
            });
            return null;
        }
    }

    /**
     * Reports a volume level under attribute 1125, but only when an auth token exists and a config
     * is cached.
     */
    private class SaveMachineVolumeAttribute extends AsyncTask<Void, Void, Void> {

        private int volume;

        public SaveMachineVolumeAttribute(int volume) {
            this.volume = volume;
        }

        @Override
        protected Void doInBackground(Void... params) {

            if (PreferencesManager.getInstance().getAuthToken() == -1) {
                net.dravavan.android.imsmediaplayer.common.utils.L.v("Auth token not found");
            } else if (PlayerConfigBackFile.getInstance().getPlayerConfig() == null) {
                net.dravavan.android.imsmediaplayer.common.utils.L.v("Player config not found");
            } else {
                DravavanApiUtil.reportMachineApplicationAttributes(1125, String.valueOf(volume));
            }
            return null;
        }
    }

    /**
     * Runnable form of the url load used on the single-worker executor. run() fetches the stream
     * url off the UI thread, then hands the result to onPostExecute on the activity's UI thread.
     */
    private class PlayerUrlLoadExecutor implements Runnable {


        String uri;
        MediaInfo mMediaInfo;
        private ExoPlayer mPlayer;
        private Context mContext;

        public PlayerUrlLoadExecutor(MediaInfo mediaInfo, ExoPlayer mediaPlayer, Context context) {
            mMediaInfo = mediaInfo;
            mPlayer = mediaPlayer;


            mContext = context;
        }

        @Override
        public void run() {
            try {
                uri = null;
                // Arms a 30 s timeout: if the url call has not returned by then,
                // mPlayerUrlLoadRunnable ends the track. The timeout is removed after the TIDAL
                // branch below.
                if (mHandler != null) {
                    mHandler.removeCallbacks(mPlayerUrlLoadRunnable);
                    mHandler.postDelayed(mPlayerUrlLoadRunnable, 30000L);
                    mRunnableArrayList.add(mPlayerUrlLoadRunnable);
                }
                if (mMediaInfo.getMediaType() == MediaInfo.MediaType.TIDAL) {
                    if (!mMediaInfo.getLocalFile().exists()) {
                        // Without a cached session, the UI first gets a null result, which shows
                        // the error and arms the 5 s skip. The url fetch below is still attempted.
                        if (TidalSessionBackFile.getInstance().getTidalSession() == null) {
                            L.d("duration: >>>>>>>>>>>>>>>>>>>>>>>" + getActivity());
                            if (mContext != null) {
                                ((Activity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        onPostExecute(null);

                                    }
                                });
                            }
                        }
                        String mediaUrl = WiMPUrlLoadTask.getTidalUrl((int) mMediaInfo.getMediaID());
                        // Marks the fetch as returned even when the url is null, so the 30 s
                        // timeout no longer ends the track.
                        isMediaUrlLoad = true;
                        if (mediaUrl != null) {
                            uri = mediaUrl;
                        }
                    } else {
                        // For a track already stored locally, uri stays null, so onPostExecute
                        // below receives null after the local icon is shown.
                        if (mContext != null) {
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    streamingTextView.setVisibility(View.VISIBLE);
                                    streamingTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_local, 0, 0, 0);
                                }
                            });
                        }
                    }
                    if (mHandler != null) {
                        mHandler.removeCallbacks(mPlayerUrlLoadRunnable);
                    }
                }
                L.d("Uri: " + uri);
                L.d("duration: " + mMediaInfo.getDuration() + ">>>>>>>>>>>>>>>>>>>>>>> " + mContext);

                if (mContext != null) {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onPostExecute(uri);
                        }
                    });
                }

            } catch (Exception ex) {
                L.e("PlayerUrlLoadTask: " + ex);
            }

        }

        /**
         * Turns the fetched url into playback. The listed error codes show a message and skip
         * after 5 minutes. Any other string is prepared as a source. A null result shows an error
         * and skips after 5 s.
         */
        private void onPostExecute(String result) {
            L.v("PlayerUrlLoadExecutor post called...." + isMediaUrlLoad);
            if (result != null) {
                if (result.equalsIgnoreCase("STREAM_NOT_ALLOWED")) {
                    setErrorText(R.string.error_message_stream_not_allowed);
                } else if (result.equalsIgnoreCase("ASSET_NOT_PLAYED")) {
                    setErrorText(R.string.error_message_tidal_error);
                } else if (result.equalsIgnoreCase("ASSET_NOT_EXITS_IN_GEO_LOC")) {
                    setErrorText(R.string.error_message_stream_not_available_at_location);
                } else if (result.equalsIgnoreCase("INVALID_SUBSCRIPTION")) {
                    setErrorText(R.string.error_message_invalid_subscription);
                } else {
                    try {

                        gainText.setVisibility(View.VISIBLE);
                        if (errorText != null) {
                            errorText.setText("");
                        }
                        streamingTextView.setVisibility(View.VISIBLE);
                        streamingTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_stream, 0, 0, 0);
                        Allocator allocator = new DefaultAllocator(BUFFER_SEGMENT_SIZE);

                        // Construct renderers.
                        DataSource dataSource;
                        // As in onCreateView, a "/" path is read through TidalFileDataSource and
                        // other values are fetched over HTTP.
                        if (result.startsWith("/")) {
                            dataSource = new TidalFileDataSource();
                        } else {
                            dataSource = new DefaultHttpDataSource(USER_AGENT, null);
                        }
                        ExtractorSampleSource sampleSource = new ExtractorSampleSource(
                                Uri.parse(result), dataSource, allocator, BUFFER_SEGMENT_COUNT * BUFFER_SEGMENT_SIZE, new Extractor[0]);
                        MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource, null, true, mHandlerPlayer, mMediaCodecAudioTrackRendererEventListener);

                        // Inject the renderer and start playback.
                        mPlayer.prepare(audioRenderer);
                        mPlayer.setPlayWhenReady(true);
                        // The replay-gain volume factor is applied only when a config is cached
                        // and replay gain is enabled.
                        if (playerConfig != null && PreferencesManager.getInstance().isRGImplemented()) {
                            audioRenderer.handleMessage(MediaCodecAudioTrackRenderer.MSG_SET_VOLUME, getNormalizedVolume(playerConfig.getAudioLevel(), mMediaInfo));
                        }

                    } catch (Exception ex) {
                        L.e("PlayerUrlLoadExecutor: " + ex);
                        // A failure while preparing ends the track through the usual cleanup
                        // sequence.
                        removeAllAsynTasksAndRunnables(mHandler, mRunnableArrayList, playlistImageLoadTasks, mAsyncTaskArrayList, saveTidalFeedback);
                        onCompletion(false);
                    }


                }
            } else {
                // A null result only acts while this track is still the last one requested, so a
                // late result from an earlier track does not touch the screen.
                if (PlayerApp.getInstance().getLastRequestedMediaID() == mMediaInfo.getMediaID()) {
                    L.e("PlayerUrlLoadExecutor: [RESULT NULL]");
                    gainText.setVisibility(View.GONE);
                    streamingTextView.setVisibility(View.GONE);
                    errorText.setText(R.string.error_message_tidal);
                    mHandler.removeCallbacks(mPlayNextMediaRunnable);
                    mHandler.postDelayed(mPlayNextMediaRunnable, 5000L);
                    mRunnableArrayList.add(mPlayNextMediaRunnable);
                }
            }
        }
    }

    /**
     * AsyncTask form of the url load, started by checkAsynTasks when it retries. Unlike the
     * executor form, it returns null without fetching when no session is cached, and its null
     * branch has no last-requested check.
     */
    private class PlayerUrlLoadTask extends AsyncTask<Void, Void, String> {

        MediaInfo mMediaInfo;
        private ExoPlayer mPlayer;
        private Context mContext;

        public PlayerUrlLoadTask(MediaInfo mediaInfo, ExoPlayer mediaPlayer, Context context) {
            mMediaInfo = mediaInfo;
            mPlayer = mediaPlayer;
            mContext = context;
            L.v("PlayerUrlLoadTask called...." + isMediaUrlLoad);
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                String uri = null;
                L.v("doInBackground called...." + isMediaUrlLoad);
                if (mHandler != null) {
                    mHandler.removeCallbacks(mPlayerUrlLoadRunnable);
                    mHandler.postDelayed(mPlayerUrlLoadRunnable, 30000L);
                    mRunnableArrayList.add(mPlayerUrlLoadRunnable);
                }
                if (mMediaInfo.getMediaType() == MediaInfo.MediaType.TIDAL) {
                    if (!mMediaInfo.getLocalFile().exists()) {
                        if (TidalSessionBackFile.getInstance().getTidalSession() == null) {
                            return null;
                        }
                        String mediaUrl = WiMPUrlLoadTask.getTidalUrl((int) mMediaInfo.getMediaID());
                        isMediaUrlLoad = true;
                        if (mediaUrl != null) {
                            uri = mediaUrl;
                        }
                    } else {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                streamingTextView.setVisibility(View.VISIBLE);
                                streamingTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_local, 0, 0, 0);
                            }
                        });
                    }
                    if (mHandler != null) {
                        mHandler.removeCallbacks(mPlayerUrlLoadRunnable);
                    }
                }
                L.d("Uri: " + uri);
                L.d("duration: " + mMediaInfo.getDuration());
                return uri;
            } catch (Exception ex) {
                L.e("PlayerUrlLoadTask: " + ex);
                return null;
            }

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            L.v("onPostExecute called...." + isMediaUrlLoad);
            if (result != null) {
                if (result.equalsIgnoreCase("STREAM_NOT_ALLOWED")) {
                    setErrorText(R.string.error_message_stream_not_allowed);
                } else if (result.equalsIgnoreCase("ASSET_NOT_PLAYED")) {
                    setErrorText(R.string.error_message_tidal_error);
                } else if (result.equalsIgnoreCase("ASSET_NOT_EXITS_IN_GEO_LOC")) {
                    setErrorText(R.string.error_message_stream_not_available_at_location);
                } else if (result.equalsIgnoreCase("INVALID_SUBSCRIPTION")) {
                    setErrorText(R.string.error_message_invalid_subscription);
                } else {
                    try {

                        gainText.setVisibility(View.VISIBLE);
                        if (errorText != null) {
                            errorText.setText("");
                        }
                        streamingTextView.setVisibility(View.VISIBLE);
                        streamingTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_stream, 0, 0, 0);
                        Allocator allocator = new DefaultAllocator(BUFFER_SEGMENT_SIZE);

                        // Construct renderers.
                        DataSource dataSource;
                        if (result.startsWith("/")) {
                            dataSource = new TidalFileDataSource();
                        } else {
                            dataSource = new DefaultHttpDataSource(USER_AGENT, null);
                        }
                        ExtractorSampleSource sampleSource = new ExtractorSampleSource(
                                Uri.parse(result), dataSource, allocator, BUFFER_SEGMENT_COUNT * BUFFER_SEGMENT_SIZE, new Extractor[0]);
                        MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource, null, true, mHandlerPlayer, mMediaCodecAudioTrackRendererEventListener);

                        // Inject the renderer and start playback.
                        mPlayer.prepare(audioRenderer);
                        mPlayer.setPlayWhenReady(true);
                        if (playerConfig != null && PreferencesManager.getInstance().isRGImplemented()) {
                            audioRenderer.handleMessage(MediaCodecAudioTrackRenderer.MSG_SET_VOLUME, getNormalizedVolume(playerConfig.getAudioLevel(), mMediaInfo));
                        }

                    } catch (Exception ex) {
                        L.e("PlayerUrlLoadTask: " + ex);
                        removeAllAsynTasksAndRunnables(mHandler, mRunnableArrayList, playlistImageLoadTasks, mAsyncTaskArrayList, saveTidalFeedback);
                        onCompletion(false);
                    }


                }
            } else {
                L.e("PlayerUrlLoadTask: [RESULT NULL]");
                gainText.setVisibility(View.GONE);
                streamingTextView.setVisibility(View.GONE);
                errorText.setText(R.string.error_message_tidal);
                mHandler.removeCallbacks(mPlayNextMediaRunnable);
                mHandler.postDelayed(mPlayNextMediaRunnable, 5000L);
                mRunnableArrayList.add(mPlayNextMediaRunnable);
            }
        }
    }

    /**
     * Receives ExoPlayer callbacks on the thread that created the player: state changes,
     * play/pause commits and errors.
     */
    private ExoPlayer.Listener mExoPlayerListener = new ExoPlayer.Listener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            L.d("onPlayerStateChanged: " + playWhenReady + ": " + EXO_PLAYER_STATES.get(playbackState));

            // Natural end of stream ends the track through the usual cleanup sequence.
            if (playbackState == ExoPlayer.STATE_ENDED) {
                if (mObserver != null) {
                    mObserver.stop();
                }
                removeAllAsynTasksAndRunnables(mHandler, mRunnableArrayList, playlistImageLoadTasks, mAsyncTaskArrayList, saveTidalFeedback);
                onCompletion(false);
            }
        }

        // ExoPlayer calls this once a setPlayWhenReady change has been applied, so it runs again
        // after pause and resume. Each run re-arms the fallback, restarts pixel shifting, rebuilds
        // the volume popup, refreshes the mute state and replaces the observer thread.
        @Override
        public void onPlayWhenReadyCommitted() {
            if (!usingTask) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        streamingTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_local, 0, 0, 0);
                    }
                }, TimeUnit.SECONDS.toMillis(1));
            }
            // Seeks to a saved position only when one was set, and moves the progress bar there at
            // once.
            if (mSavedSeekTo >= 0) {
                L.v("onPrepared: " + mSavedSeekTo);
                mPlayer.seekTo(mSavedSeekTo);
                mProgressBar.setProgress(mSavedSeekTo);
            }
            L.v("Before getting getDuration");
            long duration = mMediaInfo.getDuration();

            // Fallback: move on to the next track if playback does not end on its own.
            mHandler.removeCallbacks(mPlayNextMediaRunnable);
            mHandler.postDelayed(mPlayNextMediaRunnable, duration + 5000L);
            mRunnableArrayList.add(mPlayNextMediaRunnable);

            // Pixel shifting starts only when the cached config enables it; removing first keeps a
            // single pending shift.
            if (PlayerConfigBackFile.getInstance().getPlayerConfig() != null && PlayerConfigBackFile.getInstance().getPlayerConfig().isPixelShift()) {
                mHandlerPixelShift.removeCallbacks(mPixelShiftRunnable);
                mHandlerPixelShift.postDelayed(mPixelShiftRunnable, PIXEL_SHIFT_DELAY);
            }
            onStarted(duration);
            // The progress bar uses milliseconds, matching the positions MediaObserver writes.
            mProgressBar.setMax((int) duration);

            volumeControlPopupWindow = new VolumeControlPopupWindow(getActivity(), audioManager);
            volumeControlPopupWindow.setOnVolumeControlListener(ExoAudioFragment.this);

            int volume = PlayerConfigBackFile.getInstance().getPlayerConfig().getAudioLevel();
            MediaInfo mediaInfo = PlayerApp.getInstance().getCurrentMediaInfo();
            // A level of 0, or the mute preference, shows the mute icon and marks the current
            // MediaInfo as muted; negative levels leave both unchanged.
            if (volume >= 0) {
                if (PreferencesManager.getInstance().isAudioMute() || volume == 0) {
                    muteUnmuteImageView.setImageResource(R.drawable.ic_mute);
                    if (mediaInfo != null) {
                        mediaInfo.setAudioLevel(volume);
                        mediaInfo.setIsMute(true);
                    }
                } else {
                    if (mediaInfo != null) {
                        mediaInfo.setAudioLevel(volume);
                        mediaInfo.setIsMute(false);
                    }
                    muteUnmuteImageView.setImageResource(R.drawable.ic_volume);
                }
            }
            PlayerApp.getInstance().setCurrentMediaInfo(mediaInfo);
            // Stops any earlier observer before starting a new thread, so only one loop updates
            // the views.
            if (mObserver != null) {
                mObserver.stop();
                mObserver = null;
            }
            mObserver = new MediaObserver();
            new Thread(mObserver).start();


        }

        // An EOF from TidalFileDataSource means the local copy is incomplete. The track is marked
        // as not local, the file is deleted and the stream url is fetched again on the executor.
        // Any other error deletes the local file and ends the track.
        @Override
        public void onPlayerError(ExoPlaybackException e) {
            if (e != null && e.getCause() != null && e.getCause() instanceof TidalFileDataSource.FileDataSourceEOFException) {
                if (mMediaInfo != null) {
                    mMediaInfo.setExistsLocal(false);
                    updateMediaInfoLocalCache(mMediaInfo);
                    FileUtils.deleteFile(mMediaInfo.getLocalFile());
                }
                if (mExecutorService == null) {
                    mExecutorService = Executors.newFixedThreadPool(1);
                }
                mExecutorService.execute(new PlayerUrlLoadExecutor(mMediaInfo, mPlayer, getActivity()));

            } else {
                L.w("Error: " + e.getMessage());
                if (mObserver != null) {
                    mObserver.stop();
                }
                if (mMediaInfo != null) {
                    FileUtils.deleteFile(mMediaInfo.getLocalFile());
                }
                removeAllAsynTasksAndRunnables(mHandler, mRunnableArrayList, playlistImageLoadTasks, mAsyncTaskArrayList, saveTidalFeedback);
                onCompletion(false);
            }
        }
    };

    /**
     * Audio renderer callbacks passed to each MediaCodecAudioTrackRenderer. Each only hands its
     * message to L; none of them changes playback.
     */
    private MediaCodecAudioTrackRenderer.EventListener mMediaCodecAudioTrackRendererEventListener = new MediaCodecAudioTrackRenderer.EventListener() {
        @Override
        public void onAudioTrackInitializationError(AudioTrack.InitializationException e) {
            L.e("onAudioTrackInitializationError: " + e.getMessage());
        }

        @Override
        public void onAudioTrackWriteError(AudioTrack.WriteException e) {
            L.e("onAudioTrackWriteError: " + e.getMessage());
        }

        @Override
        public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {
            L.e("onDecoderInitializationError: " + e.getMessage());
        }

        @Override
        public void onCryptoError(MediaCodec.CryptoException e) {
            L.e("onCryptoError: " + e.getMessage());
        }

        @Override
        public void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs) {
            L.d(String.format("onDecoderInitialized %s, %d, %d", decoderName, elapsedRealtimeMs, initializationDurationMs));
        }
    };
    /**
     * Rebuilds the playlist from the shared queue with fresh start times, as onCreateView does. It
     * then creates a new adapter, binds it and queues the cover downloads at once. Failures are
     * caught and only recorded.
     */
    private final Runnable mTrackImageRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                int i = 0;
                long trackPlayTime = 0;
                mediaInfos = new ArrayList<MediaInfo>(PlayerApp.getInstance().getMediaQueueList(displayListItemCount));
                for (MediaInfo mediaInfo : mediaInfos) {
                    MediaInfo mediaInfoClone = (MediaInfo) mediaInfo.clone();
                    if (i == 0) {
                        trackPlayTime = System.currentTimeMillis() + PlayerApp.getInstance().getCurrentMediaInfo().getDuration();
                        mediaInfoClone.setTrackPlayTime(trackPlayTime);
                    } else {
                        trackPlayTime = trackPlayTime + mediaInfos.get(i - 1).getDuration();
                        mediaInfoClone.setTrackPlayTime(trackPlayTime);
                    }

                    mediaInfos.set(i, mediaInfoClone);
                    i++;
                }


                playlistAdapter = new PlaylistAdapter(getActivity(), R.layout.media_play_list, mediaInfos, PlayerApp.getInstance().getTrackSelectedIndex());

                displayPlayList(mediaInfos);

                getPlaylistWithTrackImage(playlistAdapter);

            } catch (Exception ex) {
                L.e("Error in displaying list: " + ex.getMessage());
            }
        }
    };
    /**
     * Runnables that removeAllAsynTasksAndRunnables removes from mHandler. CopyOnWriteArrayList
     * lets PlayerUrlLoadExecutor's worker thread add entries while the UI thread iterates the
     * list.
     */
    private List<Runnable> mRunnableArrayList = new CopyOnWriteArrayList<Runnable>();
    /**
     * Tasks cancelled by removeAllAsynTasksAndRunnables: TidalExtraInfo and the retry url tasks.
     */
    private ArrayList<AsyncTask> mAsyncTaskArrayList = new ArrayList<AsyncTask>();
    /**
     * Fallback that ends the track when the player has not done so. It does nothing while playback
     * is paused.
     */
    private final Runnable mPlayNextMediaRunnable = new Runnable() {
        @Override
        public void run() {
            if (!PlayerApp.getInstance().isMediaPaused()) {
                if (mObserver != null) {
                    mObserver.stop();
                }
                removeAllAsynTasksAndRunnables(mHandler, mRunnableArrayList, playlistImageLoadTasks, mAsyncTaskArrayList, saveTidalFeedback);
                onCompletion(false);

            }
        }
    };
    /**
     * Runs one retry step of checkAsynTasks; that method reposts this runnable every 10 s while
     * retrying.
     */
    private Runnable mCheckAsynTasks = new Runnable() {
        @Override
        public void run() {
            checkAsynTasks();
        }
    };
    // Skips to the next track when the stream url could not be loaded in time.
    private Runnable mPlayerUrlLoadRunnable = new Runnable() {
        @Override
        public void run() {
            // isMediaUrlLoad still false after 30 s means the url call has not returned, so the
            // track is ended through the usual cleanup sequence.
            if (!isMediaUrlLoad) {
                if (mHandler != null) {
                    mHandler.removeCallbacks(this);
                }
                if (mObserver != null) {
                    mObserver.stop();
                }
                removeAllAsynTasksAndRunnables(mHandler, mRunnableArrayList, playlistImageLoadTasks, mAsyncTaskArrayList, saveTidalFeedback);
                onCompletion(false);
            }
        }
    };

    /**
     * Shows a url error in place of the gain and streaming labels and schedules the next track
     * after 300000 ms, which is 5 minutes. Nothing happens when errorText is missing.
     */
    private void setErrorText(int errorResId) {
        if (errorText != null) {
            gainText.setVisibility(View.GONE);
            streamingTextView.setVisibility(View.GONE);
            errorText.setText(errorResId);
            mHandler.removeCallbacks(mPlayNextMediaRunnable);
            mHandler.postDelayed(mPlayNextMediaRunnable, 300000L);
            mRunnableArrayList.add(mPlayNextMediaRunnable);
        }
    }

    /**
     * Combines the device level with the track's replay gain. It takes 80% of the level and
     * changes it by a quarter of the gain's percentage change. The result is clamped to 0..100,
     * shown in the adjustment label next to the raw level, and returned as a 0..1 factor.
     */
    private float getNormalizedVolume(double currentVolume, MediaInfo mediaInfo) {
        // For example, a level of 50 gives 40 before any gain is applied.
        double nrmalVolume = currentVolume * .8;
        double RG = mediaInfo.getTrackReplayGain();
        double S = STANDARD_RG + RG;// STANDARD_RG=0
        // For RG 6 dB, the factor is about 1.995, so P = (199.5 - 100) / 4 ≈ 24.9. With level 50,
        // the volume becomes 40 × 1.249 ≈ 49.96, the label reads "+10  50" and the method returns
        // about 0.50. For RG -6 dB, P ≈ -12.5 and the volume becomes about 35.0.
        double P = ((dBVolToFloatVol(RG) * 100) - 100) / 4;
        double normalizedVol = nrmalVolume * (1 + (P / 100));
        // Clamping only applies to large gains. At level 100 with RG 20 dB, P = 225 and 80 × 3.25
        // = 260, so the volume is capped at 100 and the label reads "+20  100".
        if (normalizedVol > 100) {
            normalizedVol = 100;
            adjustmentVolText.setText("+" + new DecimalFormat("##.#").format(normalizedVol - nrmalVolume) + "  " + String.valueOf((int) currentVolume));
        } else if (normalizedVol < 0) {
            normalizedVol = 0;
            adjustmentVolText.setText(new DecimalFormat("##.#").format(normalizedVol - nrmalVolume) + "  " + String.valueOf((int) currentVolume));
        } else {
            String adjustedVol;
            if (P > 0) {
                adjustedVol = "+" + new DecimalFormat("##.#").format(normalizedVol - nrmalVolume);

            } else {
                adjustedVol = new DecimalFormat("##.#").format(normalizedVol - nrmalVolume);
            }
            adjustmentVolText.setText(adjustedVol + "  " + String.valueOf((int) currentVolume));
        }
        // The cast applies to normalizedVol before the division, so the percentage becomes a float
        // factor, for example 49.96 → about 0.4996.
        return (float) normalizedVol / 100;
    }

    /**
     * Offers an update through the market details page for this package. If no app handles that
     * scheme, ActivityNotFoundException makes it open the web details page instead.
     */
    private void showUpdateDialog() {
        AlertDialog.Builder dialogUpdate =
                new AlertDialog.Builder(mActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                        .setTitle("New Update Available")
                        .setIcon(getResources().getDrawable(R.drawable.ic_download))
                        .setMessage("New version of app is available. Update your app")
                        .setCancelable(false)
                        .setNeutralButton("UPDATE", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mActivity.getPackageName()));
                                    startActivity(intent);
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + mActivity.getPackageName())));
                                }
                            }
                        })
                        .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
        AlertDialog updateDialog = dialogUpdate.create();
        updateDialog.show();
    }

    @Override
    public void onAppUpdateAvailable() {
        if (playerNameTextView != null) {
            playerNameTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_download, 0, 0, 0);
            playerNameTextView.setCompoundDrawablePadding(5);
            playerNameTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUpdateDialog();
                }
            });
        }
    }
}
