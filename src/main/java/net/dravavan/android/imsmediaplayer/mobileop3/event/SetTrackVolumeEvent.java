/*
 * Carries an integer volume and a flag that isTidalPlaying reports, both final and set by the
 * constructor. Nothing here bounds or checks the volume.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.event;

public class SetTrackVolumeEvent {

    private final int mVolume;
    private final boolean ismTidalPlaying;

    public SetTrackVolumeEvent(int volume, boolean ismTidalPlaying) {
        this.mVolume = volume;
        this.ismTidalPlaying = ismTidalPlaying;
    }

    public int getVolume() {
        return mVolume;
    }

    public boolean isTidalPlaying() {
        return ismTidalPlaying;
    }

}
