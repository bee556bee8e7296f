// Stand-in for ExoPlayer r1's MediaCodecAudioTrackRenderer: an audio renderer over a sample source.
// It keeps the volume it is sent; there is no audio output (that is the device's codec).
package com.google.android.exoplayer;

import android.os.Handler;

import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;

public class MediaCodecAudioTrackRenderer extends MediaCodecTrackRenderer {

    /** Message carrying a Float volume, 0 to 1. */
    public static final int MSG_SET_VOLUME = 1;

    public interface EventListener extends MediaCodecTrackRenderer.EventListener {
        void onAudioTrackInitializationError(AudioTrack.InitializationException e);

        void onAudioTrackWriteError(AudioTrack.WriteException e);
    }

    private volatile float volume = 1f;

    /** drmSessionManager, eventHandler and eventListener are kept by nothing: no DRM, no decoder. */
    public MediaCodecAudioTrackRenderer(ExtractorSampleSource source, Object drmSessionManager,
            boolean playClearSamplesWithoutKeys, Handler eventHandler, EventListener eventListener) {
        super(source);
    }

    @Override
    public void handleMessage(int messageType, Object message) {
        if (messageType == MSG_SET_VOLUME) {
            volume = (Float) message;
        }
    }
}
