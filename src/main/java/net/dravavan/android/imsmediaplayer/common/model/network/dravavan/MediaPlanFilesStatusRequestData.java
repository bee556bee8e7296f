/*
 * Reports counts fixed at construction. The constructor takes total files before missing files, so
 * with 10 entries and 3 absent the call passes 10 and then 3, meaning 7 files are present. Both
 * counts are ints, so a swapped pair still compiles.
 */
package net.dravavan.android.imsmediaplayer.common.model.network.dravavan;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * How many of the stored plan's files the machine holds: total entries and missing files.
 */
public class MediaPlanFilesStatusRequestData implements Serializable {

    @SerializedName("machineApplicationId")
    private long mMachineApplicationId;

    @SerializedName("mediaPlanLoaded")
    private boolean mMediaPlanLoaded;

    @SerializedName("totalFiles")
    private int mTotalFiles;

    @SerializedName("missingFiles")
    private int mMissingFiles;

    public MediaPlanFilesStatusRequestData(long machineApplicationId, boolean mediaPlanLoaded, int totalFiles, int missingFiles) {
        mMachineApplicationId = machineApplicationId;
        mMediaPlanLoaded = mediaPlanLoaded;
        mTotalFiles = totalFiles;
        mMissingFiles = missingFiles;
    }
}
