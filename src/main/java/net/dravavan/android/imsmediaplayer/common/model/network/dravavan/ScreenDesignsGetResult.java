/*
 * Gson fills the screen design list from GetScreenDesignsResult; the getter returns that list
 * itself, so changes made to it show in this object, and it returns null when the key is absent.
 */
package net.dravavan.android.imsmediaplayer.common.model.network.dravavan;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

import net.dravavan.android.imsmediaplayer.common.model.ScreenDesignDTO;

public class ScreenDesignsGetResult implements Serializable {

    @SerializedName("GetScreenDesignsResult")
    private ArrayList<ScreenDesignDTO> mScreenDesignDTOs;

    public ArrayList<ScreenDesignDTO> getScreenDesignDTOs() {
        return mScreenDesignDTOs;
    }
}
