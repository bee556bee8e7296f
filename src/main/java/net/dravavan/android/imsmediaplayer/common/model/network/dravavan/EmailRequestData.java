/*
 * Populated entirely through setters and read by nothing here, so its JSON holds whatever was set
 * before serialization. Object fields left unset stay null and Gson by default omits them, while
 * the primitives go out as 0 or false.
 */
package net.dravavan.android.imsmediaplayer.common.model.network.dravavan;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.dravavan.android.imsmediaplayer.common.model.config.PlayerConfig;
import net.dravavan.android.imsmediaplayer.common.model.media.MediaInfo;

/**
 * Asks the content server to mail the machine's information to the given addresses, with the
 * local config, media plan and assets attached when mailLocalData is set.
 */
public class EmailRequestData implements Serializable {

    @SerializedName("authToken")
    private double mAuthToken;

    @SerializedName("machineApplicationId")
    private long mMachineApplicationId;

    @SerializedName("machineName")
    private String mMachineName;

    /**
     * Being a primitive, it goes out as false unless setMailLocalData(true) is called, so the
     * local attachments are off by default.
     */
    @SerializedName("mailLocalData")
    private boolean mMailLocalData;

    @SerializedName("emails")
    private List<String> mEmails;

    @SerializedName("localConfig")
    private PlayerConfig mLocalConfig;

    /**
     * Takes the same ArrayList of MediaInfo that the media plan results hold, so a stored plan can
     * be passed straight in.
     */
    @SerializedName("localMediaplan")
    private ArrayList<MediaInfo> mLocalMediaplan;

    /**
     * Reuses AssetSaveRequestData's nested type, so the mailed assets carry the same capitalized
     * keys as the asset save request.
     */
    @SerializedName("localAssets")
    private AssetSaveRequestData.MachineAsset mLocalAssets;

    public void setAuthToken(double authToken) {
        mAuthToken = authToken;
    }

    public void setMachineApplicationId(long machineApplicationId) {
        mMachineApplicationId = machineApplicationId;
    }

    public void setMachineName(String machineName) {
        mMachineName = machineName;
    }

    public void setMailLocalData(boolean mailLocalData) {
        mMailLocalData = mailLocalData;
    }

    public void setEmails(List<String> emails) {
        mEmails = emails;
    }

    public void setLocalConfig(PlayerConfig localConfig) {
        mLocalConfig = localConfig;
    }

    public void setLocalMediaplan(ArrayList<MediaInfo> localMediaplan) {
        mLocalMediaplan = localMediaplan;
    }

    public void setLocalAssets(AssetSaveRequestData.MachineAsset localAssets) {
        mLocalAssets = localAssets;
    }
}
