// Stand-in for ExoPlayer r1's upstream.DataSource: a source of bytes, opened on a DataSpec.
package com.google.android.exoplayer.upstream;

import java.io.IOException;

public interface DataSource {

    /** Opens the source; returns the number of bytes to come, or C.LENGTH_UNBOUNDED if unknown. */
    long open(DataSpec dataSpec) throws IOException;

    /** Reads up to readLength bytes into buffer at offset; returns the count, or -1 at the end. */
    int read(byte[] buffer, int offset, int readLength) throws IOException;

    void close() throws IOException;
}
