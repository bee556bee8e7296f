/*
 * The constructor turns each given directory, in list order, into a Storage entry with its
 * absolute path and its total and usable bytes as File reports them at that moment. Gson writes
 * the entries as the storages array.
 */
package net.dravavan.android.imsmediaplayer.common.model;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The writable storages and their space in bytes, taken when built.
 */
public class StorageInfo implements Serializable {

    @SerializedName("storages")
    private final ArrayList<Storage> mStorages = new ArrayList<>();

    public StorageInfo(List<File> storages) {
        for (File storage : storages) {
            mStorages.add(new Storage(storage));
        }
    }

    public static class Storage implements Serializable {

        @SerializedName("path")
        private final String mPath;

        @SerializedName("total_space")
        private final long mTotalSpace;

        @SerializedName("free_space")
        private final long mFreeSpace;

        Storage(File storage) {
            mPath = storage.getAbsolutePath();
            mTotalSpace = storage.getTotalSpace();
            // Usable space counts only the bytes this process can write. A path that names no
            // partition reads as 0.
            mFreeSpace = storage.getUsableSpace();
        }
    }
}
