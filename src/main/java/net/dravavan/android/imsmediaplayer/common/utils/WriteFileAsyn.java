package net.dravavan.android.imsmediaplayer.common.utils;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

/**
 * Writes one object, null included, as a serialized file in the media internal directory on a
 * background thread, replacing the file. The twin of ReadFileAsyn.
 */
public class WriteFileAsyn extends AsyncTask<Void, Void, Void> {

    private final String fileName;
    private final Object object;

    public WriteFileAsyn(String fileName, Object object) {
        this.fileName = fileName;
        this.object = object;
    }

    @Override
    protected Void doInBackground(Void... params) {
        ObjectOutputStream out = null;
        try {
            File file = new File(FileUtils.getMediaInternalDirectory(), fileName);
            out = new ObjectOutputStream(new FileOutputStream(file));
            out.writeObject(object);
        } catch (Exception ex) {
            L.e("Object Data write Error: " + ex.getMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    L.e("Object Data close Error: " + e.getMessage());
                }
            }
        }
        return null;
    }
}
