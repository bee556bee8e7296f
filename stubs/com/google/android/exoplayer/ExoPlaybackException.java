// Stand-in for ExoPlayer r1's ExoPlaybackException: the error a player reports, carrying its cause.
package com.google.android.exoplayer;

public class ExoPlaybackException extends Exception {

    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
