/*
 * Holds the state of an application update for receivers: flags for downloading and installing,
 * total file size, bytes downloaded and a progress figure. All of them are set once by the
 * constructor and only read afterwards, since the class has no setters.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.event;

public class CheckApplicationUpdateEvent {

    private long mFileSize;
    private long mDownloaded;
    private int mProgress;
    private boolean isDownloading;
    private boolean isInstalling;

    /**
     * The two flags come first, then size, downloaded and progress. The progress value is stored
     * as given and is not computed from the two counts here.
     */
    public CheckApplicationUpdateEvent(boolean isDownloading, boolean isInstalling,long file_size, long downloaded, int progress) {
        this.isDownloading = isDownloading;
        this.mFileSize = file_size;
        this.mDownloaded = downloaded;
        this.mProgress = progress;
        this.isInstalling = isInstalling;
    }

    public long getFileSize() {
        return mFileSize;
    }

    public long getDownloaded() {
        return mDownloaded;
    }

    public int getProgress() {
        return mProgress;
    }

    public boolean isInstalling() {
        return isInstalling;
    }

    public boolean isDownloading() {
        return isDownloading;
    }
}
