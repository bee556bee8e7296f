package net.dravavan.android.imsmediaplayer.mobileop3.adaptor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.dravavan.android.imsmediaplayer.common.model.media.MediaInfo;
import net.dravavan.android.imsmediaplayer.mobileop3.PlayerApp;
import net.dravavan.android.imsmediaplayer.mobileop3.R;
import net.dravavan.android.imsmediaplayer.mobileop3.utils.ImageLoadExecutor;
import net.dravavan.android.imsmediaplayer.mobileop3.utils.ImageLoadTask;
import net.dravavan.android.imsmediaplayer.mobileop3.utils.L;

/**
 * Adapter that holds the play list.
 *
 * 1. when clicked on a row,    the row should display the view for track control (#trackSelLayout),
 *                              while clicked on another row, this one should collapse back,
 *                              and restore the duration text view, and disappear the track control view.
 *
 * 2. display the cover image of each track, loaded from the cached file of its media block
 *
 */
public class PlaylistAdapter extends ArrayAdapter<MediaInfo> implements ImageLoadExecutor.PlayListListener {

    /**
     * These strings are sent to TrackListListener and are the names TrackControls maps back from.
     */
    private static final String TRACK_PLAY = "play";
    private static final String TRACK_NEXT = "next";
    private static final String TRACK_REMOVE = "remove";

    private final LayoutInflater mLayoutInflater;
    private final int mLayoutResId;

    private TrackListListener mTrackListListener;
    private View selectedView = null;
    private long trackStartTime = 0;

    // A handler to support 'unselect' the current tapped track
    private Handler mHandler = new Handler();

    private int mLastSelectedTrackIndex = -1;

    // List to hold the list of track to play
    private List<MediaInfo> mPlayList;

    // A hash map for easy access by position, RelativeLayout type items
    private HashMap<Integer, RelativeLayout> rowViewLayoutHashMap;

    // A hash map for easy access by position, TextView type items
    private HashMap<Integer, TextView> rowTextViewLayoutHashMap;

    /**
     * A runnable that is used to implement cancel this current selected track
     * Current timer is 15 secs *
     */
    private Runnable unSelectTrackRunnable = new Runnable() {
        @Override
        public void run() {
            // On timeout both the flag and the index are cleared, and the redraw collapses the
            // expanded row.
            PlayerApp.getInstance().setSelectedPlay(false);
            mLastSelectedTrackIndex = -1;
            notifyDataSetChanged();

        }
    };

    public PlaylistAdapter(Context context, int layoutResId, List<MediaInfo> values, int _lastSelectedIndex) {

        super(context, layoutResId, values);
        mLayoutResId = layoutResId;
        mLayoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mPlayList = values;
        // The previous selection is restored only while the app still flags a selected play;
        // otherwise no row starts expanded.
        mLastSelectedTrackIndex =  PlayerApp.getInstance().isSelectedPlay() ? _lastSelectedIndex : -1;

        PlayerApp.getInstance().setFont(Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf"));

        rowViewLayoutHashMap = new HashMap<>(values.size());
        rowTextViewLayoutHashMap = new HashMap<>(values.size());

        // Every position starts with a null entry until getView stores its row layout.
        for (int i = 0; i < values.size(); ++i) {
            rowViewLayoutHashMap.put(i, null);
        }
        selectionUnableDisable();
    }


    @Override
    public MediaInfo getItem(int position) {
        return mPlayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item ids are media IDs, not positions.
        return mPlayList.get(position).getMediaID();
    }

    /**
     * Play times are formatted as wall clock time in the default time zone. Durations are shown as
     * mm:ss with hours dropped, e.g. 3725000 ms gives 62 - 60 = 02 minutes and 3725 - 3720 = 05
     * seconds, so "02:05".
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");

    @Override
    public View getView(final int position, View convertView,
                        ViewGroup parent) {

        final ViewHolder viewHolder;
        if (convertView == null) {
            // create the row view.
            convertView = mLayoutInflater.inflate(mLayoutResId, parent, false);

            // Create the view holder for this row.
            viewHolder = new ViewHolder();
            viewHolder.trackSelLayout = (RelativeLayout) convertView.findViewById(R.id.trackSelLayout);
            viewHolder.playImageView = (ImageView) convertView.findViewById(R.id.playImageView);
            viewHolder.skipImageView = (ImageView) convertView.findViewById(R.id.skipImageView);
            viewHolder.removeImageView = (ImageView) convertView.findViewById(R.id.removeImageView);
            viewHolder.trackTitleTextView = (TextView) convertView.findViewById(R.id.trackTitleTextView);
            viewHolder.trackDurationTextView = (TextView) convertView.findViewById(R.id.trackDurationTextView);
            viewHolder.artistTitleTextView = (TextView) convertView.findViewById(R.id.artistTitleTextView);
            viewHolder.albumTitleTextView = (TextView) convertView.findViewById(R.id.albumTitleTextView);
            viewHolder.playBlockTitleTextView = (TextView) convertView.findViewById(R.id.playBlockTitleTextView);
            viewHolder.trackImageView = (ImageView) convertView.findViewById(R.id.trackImageView);
            viewHolder.trackRowLayout = (RelativeLayout) convertView.findViewById(R.id.trackRowLayout);

            // Apply the font to the text views.
            viewHolder.trackTitleTextView.setTypeface(PlayerApp.getInstance().getFont());
            viewHolder.playBlockTitleTextView.setTypeface(PlayerApp.getInstance().getFont());
            viewHolder.trackDurationTextView.setTypeface(PlayerApp.getInstance().getFont());
            viewHolder.artistTitleTextView.setTypeface(PlayerApp.getInstance().getFont());
            viewHolder.albumTitleTextView.setTypeface(PlayerApp.getInstance().getFont());
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.selectRowId = position;


        // Update the layout
        for (int i = 0; i < mPlayList.size(); i++) {
            // A row expands only when its position equals the stored selection; -1 means no row is
            // expanded.
            if (position == mLastSelectedTrackIndex && mLastSelectedTrackIndex != -1) {
                viewHolder.trackSelLayout.setVisibility(View.VISIBLE);
                viewHolder.trackDurationTextView.setVisibility(View.INVISIBLE);
                // Remembered so a click on another row can collapse this one without a full
                // refresh.
                selectedView = viewHolder.trackRowLayout;
                // Redrawing the selected row restarts the unselect countdown.
                selectionUnableDisable();
            } else {
                viewHolder.trackSelLayout.setVisibility(View.INVISIBLE);
                viewHolder.trackDurationTextView.setVisibility(View.VISIBLE);
            }
        }

        MediaInfo mediaInfo = getItem(position);
        // getItem reads mPlayList directly, so this only triggers when the list holds a null
        // entry; an index past the end throws instead.
        if (mediaInfo == null) {
            L.w("MediaInfo not found for position " + position);
            return convertView;
        }

        // set data.
        viewHolder.trackTitleTextView.setText(mediaInfo.getMediaTitle());

        //  Showing track play time and duration of track.
        viewHolder.trackDurationTextView.setText(simpleDateFormat.format(mediaInfo.getTrackPlayTime()) + "  " + String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(mediaInfo.getDuration()) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(mediaInfo.getDuration())),
                        TimeUnit.MILLISECONDS.toSeconds(mediaInfo.getDuration()) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mediaInfo.getDuration()))
                )
        );

        //  Loading the album cover image.
        File coverFile = ImageLoadTask.getTidalFile(mediaInfo.getMediaBlockId(), "500", "500");
        // Without a non-empty cached file, the image view keeps whatever a recycled row last
        // showed.
        if (coverFile.exists() && coverFile.length() > 0) {
            BitmapFactory.Options bmo = new BitmapFactory.Options();
            bmo.inSampleSize = 1;
            bmo.inJustDecodeBounds = false;
            bmo.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bmo.inDither = true;
            Bitmap bitmap = BitmapFactory.decodeFile(coverFile.getAbsolutePath(), bmo);
            viewHolder.trackImageView.setImageBitmap(bitmap);
        }

        // Show the track album title
        if (mediaInfo.getTrackAlbum() != null) {
            // The getters give "" for a missing album, artist or block title, so a recycled row
            // never keeps the text of the track it showed before.
            viewHolder.albumTitleTextView.setText(mediaInfo.getTrackAlbum());
        }

        // Show the track artist name
        if (mediaInfo.getTrackArtist() != null) {
            viewHolder.artistTitleTextView.setText(mediaInfo.getTrackArtist());
        }

        // Show the track play block title.
        if (mediaInfo.getPlayBlockTitle() != null) {
            viewHolder.playBlockTitleTextView.setText(mediaInfo.getPlayBlockTitle());
        }

        // save the row layout view and the textview  on the hashmap to later selected track
        rowViewLayoutHashMap.put(position, viewHolder.trackRowLayout);
        rowTextViewLayoutHashMap.put(position, viewHolder.trackTitleTextView);

        // Track selection / unselection
        viewHolder.trackRowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Set the selected index for later use on refresh of track list
                PlayerApp.getInstance().setTrackSelectedIndex(position);

                // track is selected
                PlayerApp.getInstance().setSelectedPlay(true);
                selectionUnableDisable();

                // Collapsing relies on the row layout order: child 0 is shown or hidden as the
                // control view, and child 6 must be a TextView or the cast throws.
                if (selectedView != null) {
                    ((RelativeLayout) selectedView).getChildAt(0).setVisibility(View.INVISIBLE);
                    ((TextView) ((RelativeLayout) selectedView).getChildAt(6)).setVisibility(View.VISIBLE);

                    ((RelativeLayout) v).getChildAt(0).setVisibility(View.VISIBLE);
                    ((TextView) ((RelativeLayout) v).getChildAt(6)).setVisibility(View.INVISIBLE);

                    selectedView = v;
                    mLastSelectedTrackIndex = position;
                } else {
                    L.v("if else :" +v);
                    ((TextView) ((RelativeLayout) v).getChildAt(6)).setVisibility(View.INVISIBLE);
                    ((RelativeLayout) v).getChildAt(0).setVisibility(View.VISIBLE);
                    selectedView = v;
                    mLastSelectedTrackIndex = position;
                }
            }
        });

        /**
         * Implemented the play button listener
         */
        viewHolder.playImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the flag makes the next refresh drop the selection and collapse every
                // row.
                PlayerApp.getInstance().setSelectedPlay(false);
                selectionUnableDisable();
                onTrackPlayControl(position, TRACK_PLAY);
            }
        });

        /**
         * Implemented the skip button listener
         */
        viewHolder.skipImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayerApp.getInstance().setSelectedPlay(false);
                selectionUnableDisable();
                onTrackPlayControl(position, TRACK_NEXT);
            }
        });

        /**
         * Implemented the remove button listener
         */
        viewHolder.removeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike play and skip, remove keeps the selected flag set, so the refresh that
                // follows keeps the selected index instead of resetting it to -1.
                PlayerApp.getInstance().setSelectedPlay(true);
                selectionUnableDisable();
                onTrackPlayControl(position, TRACK_REMOVE);
            }
        });

        return convertView;
    }

    private class ViewHolder {
        public ImageView playImageView;
        public ImageView skipImageView;
        public ImageView removeImageView;
        public TextView trackTitleTextView;
        public TextView trackDurationTextView;
        public RelativeLayout trackSelLayout;
        public TextView artistTitleTextView;
        public TextView albumTitleTextView;
        public TextView playBlockTitleTextView;
        ImageView trackImageView;
        RelativeLayout trackRowLayout;
        int selectRowId;
    }


    private void selectionUnableDisable() {
        if ((unSelectTrackRunnable != null) && (mHandler != null)) {
            mHandler.removeCallbacks(unSelectTrackRunnable);
            // Cancelling before posting keeps at most one pending unselect, so every touch
            // restarts a full 15 second countdown (15000 ms) instead of stacking timers.
            mHandler.postDelayed(unSelectTrackRunnable, TimeUnit.SECONDS.toMillis(15));
        }
    }

    /**
     * Call back to support track control events.
     * These events can be, PLAY button, Skip this track, Remove track
     *
     * @param trackIndex    the index of track on which user has clicked to play this
     */
    private void onTrackPlayControl(int trackIndex, String playControl ) {
        if (mTrackListListener != null) {
            mTrackListListener.trackPlayControl(trackIndex, playControl);
        }
    }

    /*
     * Listener for the media control button click events.
     * Could be Play button click, Skip(Next) button click, Remove button clicked.
     */
    public interface TrackListListener {
        void trackPlayControl(int position, String playControl);
    }

    // Set the listener
    public void setOnTrackListListener(TrackListListener trackListListener) {
        mTrackListListener = trackListListener;
    }

    /**
     * Update list
     */
    public void updateResults(List<MediaInfo> _results, int _selectedTrack) {
        int loopCount = 0;
        long playTime = 0;
        try {
            mPlayList = _results;
            mLastSelectedTrackIndex =  PlayerApp.getInstance().isSelectedPlay() ? _selectedTrack : -1;
            PlaylistAdapter.this.notifyDataSetChanged();

            for (MediaInfo mi : _results) {
                MediaInfo miClone = (MediaInfo) mi.clone();

                if (loopCount == 0) {   // first track in list
                    // The first queued track starts when the current media ends, e.g. now plus a
                    // 180000 ms current track gives a start 3 minutes ahead; each later track adds
                    // the duration of the one before it.
                    playTime = System.currentTimeMillis() + PlayerApp.getInstance().getCurrentMediaInfo().getDuration();
                    miClone.setTrackPlayTime(playTime);
                } else {
                    playTime += _results.get(loopCount - 1).getDuration();
                    miClone.setTrackPlayTime(playTime);
                }
                // Replacing items in place means mPlayList, which is the same list, sees the
                // clones carrying play times.
                _results.set(loopCount, miClone);
                loopCount++;
            }

        } catch (Exception _se) {
            L.v("Error in refreshing list :" + _se.getMessage());
        }
    }

    /**
     * Receive the model object to refresh the list
     *
     * @param _mi
     * @param _position
     */
    @Override
    public void getTrack(MediaInfo _mi, int _position) {

        if (_mi != null) {
            // A position equal to the size replaces the last item; a larger position throws from
            // set.
            if (_position == mPlayList.size()) {    // position past the end replaces the last item
                mPlayList.set(_position - 1, _mi);
            } else {
                mPlayList.set(_position, _mi);
            }

            updateResults(mPlayList, PlayerApp.getInstance().getTrackSelectedIndex());
        }
    }

    public enum TrackControls {

        /*
         * Unknown key
         */
        UNKNOWN(""),
        /*
         * play
         */
        PLAY(TRACK_PLAY),

        NEXT(TRACK_NEXT),

        REMOVE(TRACK_REMOVE);

        private String mName;

        TrackControls(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }

        public static TrackControls getTrackControlsByName(String name) {
            for (TrackControls control : TrackControls.values()) {
                // Matching ignores case; a null name matches nothing and gives UNKNOWN, and an
                // empty name matches UNKNOWN itself.
                if (control.getName().equalsIgnoreCase(name)) {
                    return control;
                }
            }

            return UNKNOWN;
        }

    } // TrackControls
}
