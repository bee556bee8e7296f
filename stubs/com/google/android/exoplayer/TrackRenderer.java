// Stand-in for ExoPlayer r1's TrackRenderer: a renderer is built on a sample source, which the
// player reads, and takes messages (volume, surface). Nothing is decoded or rendered here.
package com.google.android.exoplayer;

import com.google.android.exoplayer.extractor.ExtractorSampleSource;

public abstract class TrackRenderer {

    final ExtractorSampleSource source;

    TrackRenderer(ExtractorSampleSource source) {
        this.source = source;
    }

    public abstract void handleMessage(int messageType, Object message);
}
