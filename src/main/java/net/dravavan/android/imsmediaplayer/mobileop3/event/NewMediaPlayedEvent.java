/*
 * Wraps the MediaInfo of a newly played item in a final field. The getter returns the same
 * reference that was passed in.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.event;

import net.dravavan.android.imsmediaplayer.common.model.media.MediaInfo;

public class NewMediaPlayedEvent {

    private final MediaInfo mMediaInfo;

    public NewMediaPlayedEvent(MediaInfo mediaInfo) {
        mMediaInfo = mediaInfo;
    }

    public MediaInfo getMediaInfo() {
        return mMediaInfo;
    }
}
