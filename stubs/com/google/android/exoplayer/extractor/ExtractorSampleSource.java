// Stand-in for ExoPlayer r1's extractor.ExtractorSampleSource: the media at a Uri, read through a
// DataSource into buffers from an Allocator. The player (ExoPlayer) does the reading.
package com.google.android.exoplayer.extractor;

import android.net.Uri;

import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;

public final class ExtractorSampleSource {

    public final Uri uri;
    public final DataSource dataSource;
    public final Allocator allocator;

    /** requestedBufferSize and extractors are not used: nothing is buffered ahead or parsed. */
    public ExtractorSampleSource(Uri uri, DataSource dataSource, Allocator allocator,
            int requestedBufferSize, Extractor... extractors) {
        this.uri = uri;
        this.dataSource = dataSource;
        this.allocator = allocator;
    }
}
