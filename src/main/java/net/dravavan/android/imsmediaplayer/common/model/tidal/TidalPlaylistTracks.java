package net.dravavan.android.imsmediaplayer.common.model.tidal;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One page of a TIDAL playlist's tracks (GET playlists/{id}/tracks).
 */
public class TidalPlaylistTracks implements Serializable {

    /**
     * The playlist's full length, not the size of this page.
     */
    @SerializedName("totalNumberOfItems")
    private int mTotalNumberOfItems;

    @SerializedName("items")
    private ArrayList<TidalTrackInfo> mTrackInfos;

    public int getTotalNumberOfItems() {
        return mTotalNumberOfItems;
    }

    public ArrayList<TidalTrackInfo> getTrackInfos() {
        return mTrackInfos;
    }
}
