/*
 * Reports the progress of one file download: the file and media names, the media id, the total
 * size, the bytes downloaded and a progress value. The constructor sets all of them and nothing
 * changes them afterwards.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.event;

public class FileDownloadProgressEvent {

    private String mFileName;
    private String mMediaName;
    private long mFileSize;
    private long mDownloaded;
    private int mProgress;

    private long mMediaId;

    /**
     * The parameter order differs from the field order. The media name comes last, after the media
     * id, so callers must match the parameters by position.
     */
    public FileDownloadProgressEvent(String file_name, long file_size, long downloaded, int progress, long media_id,String mediaName) {
        mFileName = file_name;
        mFileSize = file_size;
        mDownloaded = downloaded;
        mProgress = progress;
        mMediaId = media_id;
        mMediaName = mediaName;
    }

    public String getFileName() {
        return mFileName;
    }

    public String getMediaName() {
        return mMediaName;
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

    public long getMediaId() {
        return mMediaId;
    }

    @Override
    public String toString() {
        // The text holds only the file name, size, downloaded count and progress. The media id and
        // the media name are left out.
        return "FileDownloadProgressEvent{" +
                "mFileName='" + mFileName + '\'' +
                ", mFileSize=" + mFileSize +
                ", mDownloaded=" + mDownloaded +
                ", mProgress=" + mProgress +
                '}';
    }
}
