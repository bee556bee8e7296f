// Stand-in for ExoPlayer r1's MediaCodecTrackRenderer: the base of the audio and video renderers,
// with the decoder events a caller may listen to. No decoder exists here, so none is reported.
package com.google.android.exoplayer;

import android.media.MediaCodec;

import com.google.android.exoplayer.extractor.ExtractorSampleSource;

public abstract class MediaCodecTrackRenderer extends TrackRenderer {

    public interface EventListener {
        void onDecoderInitializationError(DecoderInitializationException e);

        void onCryptoError(MediaCodec.CryptoException e);

        void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs);
    }

    public static class DecoderInitializationException extends Exception {
    }

    MediaCodecTrackRenderer(ExtractorSampleSource source) {
        super(source);
    }
}
