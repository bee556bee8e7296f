/*
 * Carries one PostitData set by the constructor. The getter returns the same reference, and
 * nothing here checks it for null.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.event;

import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.PostitData;

public class PostitWindowShowEvent {

    private PostitData mPostitData;

    public PostitWindowShowEvent(PostitData mPostitData){
        this.mPostitData = mPostitData;
    }

    public PostitData getmPostitData() {
        return mPostitData;
    }
}
