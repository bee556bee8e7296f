/*
 * Carries a list of ScreenDesignDTO entries that is set by the constructor.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.event;

import java.util.ArrayList;

import net.dravavan.android.imsmediaplayer.common.model.ScreenDesignDTO;

public class DisplayWidgetEvent {

    private ArrayList<ScreenDesignDTO> mScreenDesignDTOs;


    public DisplayWidgetEvent(ArrayList<ScreenDesignDTO> mScreenDesignDTOs) {
        this.mScreenDesignDTOs = mScreenDesignDTOs;
    }

    /**
     * Returns the very list handed to the constructor, not a copy, so a change made by one
     * receiver is seen by the sender and by all other holders.
     */
    public ArrayList<ScreenDesignDTO> getmScreenDesignDTOs() {
        return mScreenDesignDTOs;
    }
}
