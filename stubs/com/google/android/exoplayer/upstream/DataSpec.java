// Stand-in for ExoPlayer r1's upstream.DataSpec: what a DataSource opens (here: the whole media at a Uri).
package com.google.android.exoplayer.upstream;

import android.net.Uri;

public final class DataSpec {

    public final Uri uri;

    public DataSpec(Uri uri) {
        this.uri = uri;
    }
}
