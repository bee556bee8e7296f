// Stand-in for ExoPlayer r1's upstream.Allocator: hands out the buffers media is read into.
package com.google.android.exoplayer.upstream;

public interface Allocator {
    byte[] allocate();
}
