// Stand-in for ExoPlayer r1's audio.AudioTrack: only the two errors an audio renderer listener names.
package com.google.android.exoplayer.audio;

public final class AudioTrack {

    public static final class InitializationException extends Exception {
    }

    public static final class WriteException extends Exception {
    }

    private AudioTrack() {
    }
}
