package net.dravavan.android.imsmediaplayer.mobileop3.exoplayer;

import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

import net.dravavan.android.imsmediaplayer.common.utils.FileUtils;

/**
 * Reads a downloaded TIDAL file, whose head is stored encrypted by FileUtils.encrypt, as the
 * plain track. The head is decrypted as DBServer's /wimp handler does: the first 528 bytes
 * decrypt to 512, so the track is 16 bytes shorter than the file.
 */
public class TidalFileDataSource implements DataSource {

    private static final int ENCRYPTED_HEAD_SIZE = 528;
    private static final int PADDING_SIZE = 16;

    private InputStream mInput;
    private long mBytesRemaining;

    /**
     * The local copy ended before its length: it is incomplete and must not be played.
     */
    public static class FileDataSourceEOFException extends IOException {
        public FileDataSourceEOFException(String message) {
            super(message);
        }
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        File file = new File(dataSpec.uri.getPath());
        FileInputStream fis = new FileInputStream(file);
        byte[] head = new byte[ENCRYPTED_HEAD_SIZE];
        try {
            new DataInputStream(fis).readFully(head);
        } catch (EOFException e) {
            fis.close();
            throw new FileDataSourceEOFException("File shorter than its head: " + file);
        }
        mInput = new SequenceInputStream(new ByteArrayInputStream(FileUtils.decrypt(head)), fis);
        mBytesRemaining = file.length() - PADDING_SIZE;
        return mBytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (mBytesRemaining == 0) {
            return -1;
        }
        int read = mInput.read(buffer, offset, (int) Math.min(mBytesRemaining, readLength));
        if (read == -1) {
            throw new FileDataSourceEOFException(mBytesRemaining + " bytes missing");
        }
        mBytesRemaining -= read;
        return read;
    }

    @Override
    public void close() throws IOException {
        if (mInput != null) {
            try {
                mInput.close();
            } finally {
                mInput = null;
            }
        }
    }
}
