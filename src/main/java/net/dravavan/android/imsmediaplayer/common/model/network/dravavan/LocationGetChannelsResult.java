/*
 * Gson fills the channel list from GetLocationChannelsResult; getChannelDTOs hands back that same
 * list, or null when the key is missing from the reply.
 */
package net.dravavan.android.imsmediaplayer.common.model.network.dravavan;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

import net.dravavan.android.imsmediaplayer.common.model.ChannelDTO;

public class LocationGetChannelsResult implements Serializable {

    @SerializedName("GetLocationChannelsResult")
    private ArrayList<ChannelDTO> mChannelDTOs;

    public ArrayList<ChannelDTO> getChannelDTOs() {
        return mChannelDTOs;
    }
}
