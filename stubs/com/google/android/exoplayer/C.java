// Stand-in for ExoPlayer r1's C (shared constants): only the unknown-length value the data sources return.
package com.google.android.exoplayer;

public final class C {
    /** Returned by DataSource.open when the length of the data is not known. */
    public static final long LENGTH_UNBOUNDED = -1;

    private C() {
    }
}
