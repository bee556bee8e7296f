/*
 * Control surface of a playback engine: start, pause, stop, seek and queue-item playback, plus
 * getting and setting the current media id, media info, state and stream position, and checking
 * the connection.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.ui.listener;

import android.support.v4.media.session.MediaSessionCompat;

import net.dravavan.android.imsmediaplayer.common.model.media.MediaInfo;

public interface PlaybackControls {
    void start();

    void stop(boolean pNotifyPlayerView);

    void pause();

    String getCurrentMediaId();

    void play(MediaSessionCompat.QueueItem pQueueItem);

    boolean isPlaying();

    long getCurrentStreamPosition();

    int getState();

    boolean isConnected();

    void updateLastKnownStreamPosition();

    void seekTo(final long pPosition);

    void setCurrentMediaId(String pMediaId);

    void setCurrentMediaInfo(MediaInfo pMediaInfo);

    void setState(int pState);
}
