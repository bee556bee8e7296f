// Stand-in for ExoPlayer r1's ExoPlayer (and its Factory): a plain player. prepare() reads the
// renderers' sample source (the callers give all renderers one) through its DataSource on a
// background thread: open, read to the end, close. Nothing is decoded or rendered (that is the
// device's codecs). Listeners hear STATE_PREPARING, then STATE_READY once the source is open, then
// STATE_ENDED at its end, onPlayWhenReadyCommitted after each play/pause change, and
// onPlayerError(new ExoPlaybackException(cause)) when the source fails; all on the main looper.
//
// Time rule (nothing better is known without decoding): every byte read counts as media time at a
// nominal BYTES_PER_SECOND (320 kbit/s). Reading is paced to that rate while playing and stops while
// paused, so getCurrentPosition() is the media time of the bytes read so far, and getDuration() the
// media time of the length the source gave at open (-1 while unknown; at the end, the bytes read).
// seekTo skips by reading ahead, or reopens the source from its start to go back.
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ExoPlayer {

    public static final int STATE_IDLE = 1;
    public static final int STATE_PREPARING = 2;
    public static final int STATE_BUFFERING = 3;
    public static final int STATE_READY = 4;
    public static final int STATE_ENDED = 5;

    private static final long BYTES_PER_SECOND = 320000 / 8;

    public interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayWhenReadyCommitted();

        void onPlayerError(ExoPlaybackException error);
    }

    public static final class Factory {
        private Factory() {
        }

        /** The buffer sizes have no use here: the source is read at the pace it is played. */
        public static ExoPlayer newInstance(int rendererCount, int minBufferMs, int minRebufferMs) {
            return new ExoPlayer();
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /** The thread reading for the current prepare; null once released. */
    private volatile Thread reader;
    private volatile boolean playWhenReady;
    private volatile long positionMs;
    private volatile long durationMs = -1;
    private long seekToMs = -1;

    private ExoPlayer() {
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public synchronized void prepare(TrackRenderer... renderers) {
        final ExtractorSampleSource source = renderers[0].source;
        positionMs = 0;
        durationMs = -1;
        seekToMs = -1;
        final Thread thread = new Thread("ExoPlayer") {
            @Override
            public void run() {
                play(this, source);
            }
        };
        reader = thread;
        notifyAll();
        report(thread, STATE_PREPARING);
        thread.start();
    }

    public synchronized void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            this.playWhenReady = playWhenReady;
            notifyAll();
            final Thread thread = reader;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (reader == thread) {
                        for (Listener listener : listeners) {
                            listener.onPlayWhenReadyCommitted();
                        }
                    }
                }
            });
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public synchronized void seekTo(long positionMs) {
        seekToMs = Math.max(0, positionMs);
        this.positionMs = seekToMs;
        notifyAll();
    }

    public void sendMessage(TrackRenderer target, int messageType, Object message) {
        target.handleMessage(messageType, message);
    }

    public long getCurrentPosition() {
        return positionMs;
    }

    public long getDuration() {
        return durationMs;
    }

    /** Ends the reading (the thread closes its source when it next wakes) and all reports. */
    public synchronized void release() {
        reader = null;
        notifyAll();
    }

    private void play(Thread self, ExtractorSampleSource source) {
        DataSource dataSource = source.dataSource;
        byte[] buffer = source.allocator.allocate();
        int chunk = (int) Math.min(buffer.length, BYTES_PER_SECOND / 10);
        boolean open = false;
        try {
            long length = dataSource.open(new DataSpec(source.uri));
            open = true;
            if (length >= 0) {
                durationMs = toMs(length);
            }
            report(self, STATE_READY);
            long bytesRead = 0;
            // Wall-clock ms (nanoTime based) at which media time 0 would have played.
            long clock = nowMs();
            while (true) {
                long seek;
                synchronized (this) {
                    if (reader == self && !playWhenReady && seekToMs < 0) {
                        while (reader == self && !playWhenReady && seekToMs < 0) {
                            wait();
                        }
                        clock = nowMs() - positionMs;
                    }
                    if (reader != self) {
                        return;
                    }
                    seek = seekToMs;
                    seekToMs = -1;
                }
                if (seek >= 0) {
                    long target = seek * BYTES_PER_SECOND / 1000;
                    if (target < bytesRead) {
                        dataSource.close();
                        dataSource.open(new DataSpec(source.uri));
                        bytesRead = 0;
                    }
                    int read = 0;
                    while (bytesRead < target && read >= 0) {
                        read = dataSource.read(buffer, 0, (int) Math.min(buffer.length, target - bytesRead));
                        bytesRead += Math.max(read, 0);
                    }
                    positionMs = toMs(bytesRead);
                    clock = nowMs() - positionMs;
                    if (read < 0) {
                        break;
                    }
                    continue;
                }
                long ahead = clock + positionMs - nowMs();
                if (ahead > 0) {
                    synchronized (this) {
                        if (reader == self && playWhenReady && seekToMs < 0) {
                            wait(ahead);
                        }
                    }
                    continue;
                }
                int read = dataSource.read(buffer, 0, chunk);
                if (read < 0) {
                    break;
                }
                bytesRead += read;
                positionMs = toMs(bytesRead);
            }
            durationMs = positionMs;
            open = false;
            dataSource.close();
            report(self, STATE_ENDED);
        } catch (InterruptedException e) {
            // released
        } catch (Exception e) {
            fail(self, e);
        } finally {
            if (open) {
                try {
                    dataSource.close();
                } catch (Exception ignored) {
                    // the source is given up anyway
                }
            }
        }
    }

    private void report(final Thread thread, final int state) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (reader == thread) {
                    for (Listener listener : listeners) {
                        listener.onPlayerStateChanged(playWhenReady, state);
                    }
                }
            }
        });
    }

    private void fail(final Thread thread, final Exception cause) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (reader == thread) {
                    ExoPlaybackException error = new ExoPlaybackException(cause);
                    for (Listener listener : listeners) {
                        listener.onPlayerError(error);
                    }
                }
            }
        });
    }

    private static long toMs(long bytes) {
        return bytes * 1000 / BYTES_PER_SECOND;
    }

    private static long nowMs() {
        return System.nanoTime() / 1000000;
    }
}
