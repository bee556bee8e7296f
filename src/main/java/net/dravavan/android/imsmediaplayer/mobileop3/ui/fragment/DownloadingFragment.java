/*
 * Status screen shown while the player prepares or downloads its media plan. onCreateView picks a
 * Tidal preparation layout or the download layout, primes the UI by calling the event handlers
 * directly, and then subscribes to the app bus and to changes in the media plan table. Table
 * changes go through onPlayerConfigCached to onFileDownloaded, which refreshes the
 * downloaded-of-total count from content provider queries. Progress events replace the idle text
 * with per-file progress. onDestroyView undoes both subscriptions and the common UI runnable.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.ui.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.squareup.otto.Subscribe;

import net.dravavan.android.imsmediaplayer.common.model.DbMachineLocation;
import net.dravavan.android.imsmediaplayer.common.model.MachineDbLocationBackFile;
import net.dravavan.android.imsmediaplayer.common.model.PlayerConfigBackFile;
import net.dravavan.android.imsmediaplayer.common.model.WeatherDataBackFile;
import net.dravavan.android.imsmediaplayer.common.model.config.PlayerConfig;
import net.dravavan.android.imsmediaplayer.common.model.media.MediaInfo;
import net.dravavan.android.imsmediaplayer.common.model.network.WeatherData;
import net.dravavan.android.imsmediaplayer.common.settings.PreferencesManager;
import net.dravavan.android.imsmediaplayer.common.utils.Constants;
import net.dravavan.android.imsmediaplayer.common.utils.NetworkUtils;
import net.dravavan.android.imsmediaplayer.common.utils.Utils;
import net.dravavan.android.imsmediaplayer.mobileop3.PlayerApp;
import net.dravavan.android.imsmediaplayer.mobileop3.R;
import net.dravavan.android.imsmediaplayer.mobileop3.db.table.MediaPlanTable;
import net.dravavan.android.imsmediaplayer.mobileop3.event.ConnectionChangeEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.event.FileDownloadProgressEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.event.FileDownloadedEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.event.HeartbeatSentEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.event.MachineLocationCachedEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.event.PlayerConfigCachedEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.event.WeatherDataCachedEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.service.MediaPlanUpdateService;
import net.dravavan.android.imsmediaplayer.mobileop3.ui.activity.PlayerActivity;
import net.dravavan.android.imsmediaplayer.mobileop3.ui.activity.PlayerCommonUIDetails;
import net.dravavan.android.imsmediaplayer.mobileop3.ui.listener.InfoScreenListener;
import net.dravavan.android.imsmediaplayer.mobileop3.utils.L;

import org.joda.time.DateTime;

/**
 * Fragment showed when the player is downloading the content.
 *
 */
public class DownloadingFragment extends Fragment implements View.OnClickListener, MediaPlanUpdateService.IPrepareMediaPlan {
    /**
     * Argument key for the idle status text. It is shown when the view is created and shown again
     * after each FileDownloadedEvent, replacing progress text.
     */
    public static final String EXTRA_KEY_TEXT = "EXTRA_KEY_TEXT";

    /**
     * Created without a looper argument, so it is bound to the thread that constructs the
     * fragment. The observer's callbacks run there.
     */
    private final Handler mHandler = new Handler();

    private TextView mFilesStatusTextView;
    private TextView mDownloadTextView;
    private TextView headTextView;
    private TextView descriptionTextView;
    private TextView midTextView;

    private InfoScreenListener mInfoScreenListener;

    private DisplayImageOptions mDisplayOptions;

    /**
     * Registered in onCreateView and unregistered in onDestroyView, so it only fires while a view
     * exists.
     */
    private final MediaPlanObserver mMediaPlanObserver = new MediaPlanObserver(mHandler);

    /**
     * Treats any change under the media plan URI as a reason to recount files. It ignores the
     * changed URI and the selfChange flag except for logging.
     */
    private class MediaPlanObserver extends ContentObserver {
        public MediaPlanObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Routes the one-argument callback into the URI variant so both paths do the same
            // refresh.
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            L.v("onChange: " + selfChange);

            // Reuses the bus handler with a fresh event. That handler ends in onFileDownloaded,
            // which requeries the counts.
            onPlayerConfigCached(new PlayerConfigCachedEvent());
        }
    }

    /**
     * The text becomes the fragment's EXTRA_KEY_TEXT argument. The download layout reads it back
     * with getArguments(), so a fragment built without this factory has no arguments to read.
     */
    public static DownloadingFragment newInstance(String text) {
        final Bundle args = new Bundle();
        args.putString(EXTRA_KEY_TEXT, text);

        DownloadingFragment fragment = new DownloadingFragment();
        fragment.setArguments(args);

        return fragment;
    }

    private View view;
    private boolean isPortrait;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Image options with memory and disk caching that keep the current image while loading.
        mDisplayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .resetViewBeforeLoading(false)
                .build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout layout;
        // The Tidal layout never looks up the status text views, so those fields stay null on this
        // path. onFileDownloaded and onFileDownloadProgress rely on this by checking them.
        if (PlayerApp.getInstance().isTidalMediaPlanLoading()) {
            view = inflater.inflate(R.layout.fragment_preparing_tidal, container, false);
            // Both layouts contain notConfiguredView, which receives the app font near the end of
            // this method.
            layout = (RelativeLayout) view.findViewById(R.id.notConfiguredView);
        } else {
            view = inflater.inflate(R.layout.fragment_downloading, container, false);

            mFilesStatusTextView = (TextView) view.findViewById(R.id.filesStatusTextView);
            mDownloadTextView = (TextView) view.findViewById(R.id.downloadTextView);

            mDownloadTextView.setText(getArguments().getString(EXTRA_KEY_TEXT));
            headTextView = (TextView) view.findViewById(R.id.headText);
            descriptionTextView = (TextView) view.findViewById(R.id.descriptionText);
            midTextView = (TextView) view.findViewById(R.id.midText);

            // The progress-related views stay hidden until the first FileDownloadProgressEvent
            // makes them visible.
            midTextView.setVisibility(View.GONE);
            mDownloadTextView.setVisibility(View.GONE);

            layout = (RelativeLayout) view.findViewById(R.id.notConfiguredView);

            final View resetView = view.findViewById(R.id.resetTextView);
            // Only this view is wired to the fragment's onClick, which is why onClick handles only
            // resetTextView.
            resetView.setOnClickListener(this);
        }

        // The cast requires the host activity to be a PlayerActivity, or it throws
        // ClassCastException.
        setInfoScreenListener((PlayerActivity) getActivity());
        // A tap anywhere on the screen opens the info screen when a listener is set.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mInfoScreenListener != null) {
                    mInfoScreenListener.showInfoScreen();
                }
            }
        });

        PlayerConfig playerConfig = PlayerConfigBackFile.getInstance().getPlayerConfig();
        // isPortrait is read once per view creation. It keeps its previous value, or false, when
        // no config is cached yet.
        if (playerConfig != null) {
            isPortrait = playerConfig.isPortrait();
        }

        // With notifyForDescendants set to true, changes to individual row URIs under CONTENT_URI
        // also trigger the observer.
        getActivity().getContentResolver().registerContentObserver(MediaPlanTable.CONTENT_URI, true, mMediaPlanObserver);

        // These direct calls fill the UI from cached data before any bus event arrives. Each
        // handler checks isAdded, which holds at this point.
        onPlayerConfigCached(new PlayerConfigCachedEvent());
        updateHeartbeatAndTemperatureUI();
        onMachineLocationCached(new MachineLocationCachedEvent());
        onConnectionChange(new ConnectionChangeEvent());

        // Registration follows the priming calls and is paired with unregister in onDestroyView.
        PlayerApp.getInstance().getBus().register(this);

        PlayerCommonUIDetails.getInstance().displayCommonUIDetails(view.findViewById(R.id.commonUIDetailsLayout), getActivity());

        PlayerCommonUIDetails.setFont(layout, PlayerApp.getInstance().getFont());

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Unregistering here matches the registration in onCreateView. This keeps a destroyed view
        // from receiving table change callbacks.
        getActivity().getContentResolver().unregisterContentObserver(mMediaPlanObserver);

        PlayerCommonUIDetails.getInstance().removeRunnable();

        PlayerApp.getInstance().getBus().unregister(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.resetTextView: {
                showRestartDialog();
                break;
            }
            default: {
                L.w("Unhandled onClick event for view id: " + v.getId());
            }
        }
    }

    @Subscribe
    public void onPlayerConfigCached(PlayerConfigCachedEvent event) {
        // With no cached config, nothing is refreshed, not even the file counts.
        PlayerConfig playerConfig = PlayerConfigBackFile.getInstance().getPlayerConfig();
        if (playerConfig == null) {
            L.w("Player config not found!");
        } else {
            // Both queries use getActivity(), so they run only while the fragment is attached.
            if (isAdded()) {
                String filesCount = getResources().getQuantityString(R.plurals.files_count, getFilesCount(), getFilesCount());
                getFilesSize();
            }

            // Runs whenever a config exists. onFileDownloaded does its own isAdded and Tidal
            // checks.
            onFileDownloaded(new FileDownloadedEvent());
        }
    }

    @Subscribe
    public void onMachineLocationCached(MachineLocationCachedEvent event) {
        if (!isAdded()) {
            return;
        }

        // Location data comes from a singleton cache, so this can run again whenever
        // MachineLocationCachedEvent is posted.
        final DbMachineLocation machineLocation = MachineDbLocationBackFile.getInstance().getDbMachineLocation();

        if (machineLocation == null) {
            L.w("Machine location data not found!");
        } else {
            final Spannable locationName = new SpannableString(machineLocation.getLocationName());
            locationName.setSpan(new StyleSpan(Typeface.BOLD), 0, locationName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            final String address = machineLocation.getAddress();
            final String zip = machineLocation.getZip();
            final String city = machineLocation.getCity();
            final String country = machineLocation.getCountry();

            final Spannable locationDescriptionSpannable;
            // The fields are joined with single spaces, so a null field appears as the text "null"
            // in the result.
            locationDescriptionSpannable = new SpannableString(String.format("%s %s %s %s", address, zip, city, country));

            // Size 14 is in dip because the second argument is true. It applies to the whole
            // address line, while the name above stays bold.
            locationDescriptionSpannable.setSpan(new AbsoluteSizeSpan(14, true), 0, locationDescriptionSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            final SpannableStringBuilder locationAndDescription = new SpannableStringBuilder(locationName);
            locationAndDescription.append('\n');
            locationAndDescription.append(locationDescriptionSpannable);
        }
    }

    @Subscribe
    public void onWeatherDataCached(WeatherDataCachedEvent event) {
        updateHeartbeatAndTemperatureUI();
    }

    @Subscribe
    public void onHeartbeatSent(HeartbeatSentEvent event) {
        updateHeartbeatAndTemperatureUI();
    }

    @Subscribe
    public void onConnectionChange(ConnectionChangeEvent event) {
        if (!isAdded()) {
            return;
        }

        final String networkTypeName = NetworkUtils.getNetworkTypeName(getActivity());
        final String status;
        // A null network type name is treated as not connected. Any non-null name is labeled as
        // connected.
        if (networkTypeName == null) {
            status = getString(R.string.label_not_connected);
        } else {
            status = getString(R.string.label_connected_to_omni);
        }

        final String IPaddress = NetworkUtils.getIPAddress(true);
        // The uppercased type name and the IP are joined with a space, so "wifi" becomes "WIFI"
        // followed by the address. With no network the text starts with a space.
        final String networkType = String.format("%s %s", (networkTypeName != null) ? networkTypeName.toUpperCase() : "", IPaddress);

        final SpannableStringBuilder networkSpannable = new SpannableStringBuilder();
        networkSpannable.append(status);
        networkSpannable.append("\n");
        networkSpannable.append(networkType);
    }

    @Subscribe
    public void onFileDownloadProgress(FileDownloadProgressEvent event) {
        // The Tidal layout has no status views, so progress is not shown on it.
        if (isAdded() && midTextView != null) {
            midTextView.setVisibility(View.VISIBLE);
            mDownloadTextView.setVisibility(View.VISIBLE);
            headTextView.setText(getString(R.string.text_head_no_content_download));
            // In portrait the icon goes above the heading (top drawable); otherwise it sits to its
            // left.
            if (isPortrait) {
                headTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_content, 0, 0);
            } else {
                headTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_no_content, 0, 0, 0);
            }

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) descriptionTextView.getLayoutParams();

            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.addRule(RelativeLayout.ALIGN_START);
            // setMargins takes pixels, so the 28 top margin is not scaled for screen density.
            params.setMargins(0, 28, 0, 0);
            descriptionTextView.setLayoutParams(params);
            descriptionTextView.setGravity(Gravity.CENTER_HORIZONTAL);
            descriptionTextView.setText(getString(R.string.text_content_is_being_downloaded));
            // For file "clip.mp4" with progress 42, this gives "clip.mp4 [<downloaded>/<total>
            // 42%]", with both sizes formatted by Utils.getFormattedSize.
            final String downloadInfo = String.format("%s [%s/%s %d%%]",
                    event.getFileName(),
                    Utils.getFormattedSize(event.getDownloaded()),
                    Utils.getFormattedSize(event.getFileSize()),
                    event.getProgress());

            mDownloadTextView.setText(getString(R.string.label_downloading_s, downloadInfo));
        }
    }

    @Subscribe
    public void onFileDownloaded(FileDownloadedEvent event) {
        // The Tidal layout has no file counters, so the count queries are skipped while the Tidal
        // plan loads.
        if (isAdded() && !PlayerApp.getInstance().isTidalMediaPlanLoading()) {
            final int downloadedFilesCount = getDownloadedFilesCount();
            final int totalFilesCount = getFilesCount();

            if (mFilesStatusTextView != null) {
                // The resource receives the downloaded count first and the total second, e.g. 3
                // and 5 when three of five distinct media IDs exist locally.
                mFilesStatusTextView.setText(getString(R.string.label_d_of_d_available,
                        downloadedFilesCount, totalFilesCount));
            }

            if (mDownloadTextView != null) {
                // Restores the idle argument text, which replaces any "downloading" text left by
                // onFileDownloadProgress.
                mDownloadTextView.setText(getArguments().getString(EXTRA_KEY_TEXT));
            }
        }
    }

    private void updateHeartbeatAndTemperatureUI() {
        if (!isAdded()) {
            return;
        }

        // Heartbeat text
        final long lastHeartbeatTime = PreferencesManager.getInstance().getLastHeartbeatTime();

        // A stored time of 0 or less is shown as "N/A". Larger values are treated as epoch
        // milliseconds and formatted with Constants.TIME_DATE_FORMAT.
        final String lastHeartbeat = getString(R.string.label_last_heartbeat_s,
                (lastHeartbeatTime > 0) ? new DateTime(lastHeartbeatTime).toString(Constants.TIME_DATE_FORMAT) : "N/A");

        // Current temperature text
        final int currentTemperature = getCurrentTemperature();
        final String temperatureData;

        // -9999 marks an unknown temperature
        if (currentTemperature == -9999) {
            temperatureData = getString(R.string.label_temperature_not_available);
        } else {
            // Any value other than the -9999 sentinel is shown, including negative readings.
            temperatureData = getString(R.string.label_temperature_d_c, String.valueOf(currentTemperature));
        }

        final SpannableStringBuilder heartbeatSpannable = new SpannableStringBuilder();
        heartbeatSpannable.append(lastHeartbeat);
        heartbeatSpannable.append("\n");
        heartbeatSpannable.append(temperatureData);
    }

    public int getFilesCount() {
        int count = 0;

        // Counting DISTINCT media IDs means several rows for the same media count once. An empty
        // table gives 0.
        final String[] cols = new String[]{"count (DISTINCT " + MediaInfo.Columns.MEDIA_ID.getName() + ") AS count"};
        final Cursor totalFilesCountCursor = getActivity().getContentResolver().query(MediaPlanTable.CONTENT_URI, cols, null, null, null);
        if (totalFilesCountCursor.moveToFirst()) {
            count = totalFilesCountCursor.getInt(0);
        }
        totalFilesCountCursor.close();

        return count;
    }

    public int getDownloadedFilesCount() {
        int count = 0;

        final String[] cols = new String[]{"count (DISTINCT " + MediaInfo.Columns.MEDIA_ID.getName() + ") AS count"};
        // Only rows whose EXISTS_LOCAL column equals "1" are counted, again by distinct media ID,
        // so this never exceeds getFilesCount for the same table state.
        final String selection = MediaInfo.Columns.EXISTS_LOCAL.getName() + "=?";
        final String[] selectionArgs = new String[]{"1"};
        final Cursor totalFilesCountCursor = getActivity().getContentResolver().query(MediaPlanTable.CONTENT_URI, cols, selection, selectionArgs, null);
        if (totalFilesCountCursor.moveToFirst()) {
            count = totalFilesCountCursor.getInt(0);
        }
        totalFilesCountCursor.close();

        return count;
    }

    public long getFilesSize() {
        long fileSize = 0;

        // The projection is an aggregate, so the provider returns a single row with the total of
        // FILE_SIZE across the media plan.
        final String query = "SUM(" + MediaInfo.Columns.FILE_SIZE + ")";
        final String[] projection = new String[]{query};
        final Cursor cursor = getActivity().getContentResolver().query(MediaPlanTable.CONTENT_URI, projection, null, null, null);
        // If the cursor has no row, the size stays 0.
        if (cursor.moveToNext()) {
            fileSize = cursor.getLong(0);
        }

        cursor.close();

        return fileSize;
    }

    @Override
    public void onLoadMediaPlanFinished() {
    }

    /**
     * Returns -9999 when no weather data is cached. updateHeartbeatAndTemperatureUI reads that
     * value as "not available".
     */
    private int getCurrentTemperature() {
        final WeatherData weatherData = WeatherDataBackFile.getInstance().getWeatherData();

        int currentTemperature;
        if (weatherData == null) {
            L.w("Weather data not found.");
            currentTemperature = -9999;
        } else {
            currentTemperature = weatherData.getCurrentTemperature();
        }

        return currentTemperature;
    }

    private void showRestartDialog() {
        // This dialog is reachable only from the reset view in the download layout. Cancel has no
        // listener, so it just dismisses.
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_warning)
                .setMessage(R.string.message_restart_player)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Restarts the player through the app object with false as its argument.
                        PlayerApp.getInstance().restartPlayer(false);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        dialog.show();
    }

    /**
     * onCreateView sets this to the host activity, and the screen-wide click handler reads it.
     */
    public void setInfoScreenListener(InfoScreenListener listener) {
        mInfoScreenListener = listener;
    }
}
