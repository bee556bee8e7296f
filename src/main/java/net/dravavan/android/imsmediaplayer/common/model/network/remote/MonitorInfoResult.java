/*
 * Snapshot of a player device's state: the current, previous and next files, when the player
 * started and when the device last rebooted, the automatic and manual resolutions, media plan
 * counts, customer and location names, the address, and device details. Gson maps each field from
 * its snake_case key. Every field also has a setter, so the same object can be filled by hand
 * before it is sent. Address, MediaPlan and Resolution are nested values that take all their parts
 * in one constructor. Every nested type implements Serializable because Java serialization of the
 * outer object must write each non-transient field.
 */
package net.dravavan.android.imsmediaplayer.common.model.network.remote;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.joda.time.DateTime;

public class MonitorInfoResult implements Serializable {

    /**
     * audio and show_id are primitive flags, so a missing key reads as false, not null.
     */
    @SerializedName("audio")
    private boolean mAudio;

    @SerializedName("playblock")
    private String mPlayblock;

    @SerializedName("player_name")
    private String mPlayerName;

    @SerializedName("current_file")
    private String mCurrentFile;

    /**
     * previous and next are Strings beside current_file, so each is null when the body omits it.
     */
    @SerializedName("previous")
    private String mPrevious;

    @SerializedName("next")
    private String mNext;

    /**
     * These three fields are Joda DateTime objects. DateTime is Serializable, so these fields do
     * not break Java serialization of this class.
     */
    @SerializedName("player_started")
    private DateTime mPlayerStarted;

    @SerializedName("last_reboot")
    private DateTime mLastReboot;

    @SerializedName("production_date")
    private DateTime mProductionDate;

    /**
     * resolution and manual_resolution are two separate rectangles, each with its own X, Y, W and
     * H, and either is null when absent.
     */
    @SerializedName("resolution")
    private Resolution mResolution;

    @SerializedName("manual_resolution")
    private Resolution mManualResolution;

    @SerializedName("mediaplan")
    private MediaPlan mMediaplan;

    /**
     * A primitive long, so an absent next_check gives 0. The unit is not fixed here.
     */
    @SerializedName("next_check")
    private long mNextCheck;

    @SerializedName("device_id")
    private String mDeviceId;

    /**
     * The names, device id, IP and OS are plain Strings copied as sent, with no parsing or checks.
     */
    @SerializedName("customer_name")
    private String mCustomerName;

    @SerializedName("location_name")
    private String mLocationName;

    @SerializedName("location_description")
    private String mLocationDescription;

    /**
     * Nested Address value, which is null if the body has no address object.
     */
    @SerializedName("address")
    private Address mAddress;

    @SerializedName("device_ip")
    private String mDeviceIp;

    @SerializedName("device_os")
    private String mDeviceOs;

    @SerializedName("show_id")
    private boolean mShowId;

    public boolean getAudio() {
        return mAudio;
    }

    public void setAudio(boolean audio) {
        mAudio = audio;
    }

    public String getPlayblock() {
        return mPlayblock;
    }

    public void setPlayblock(String playblock) {
        mPlayblock = playblock;
    }

    public String getPlayerName() {
        return mPlayerName;
    }

    public void setPlayerName(String playerName) {
        mPlayerName = playerName;
    }

    public String getCurrentFile() {
        return mCurrentFile;
    }

    public void setCurrentFile(String currentFile) {
        mCurrentFile = currentFile;
    }

    public String getPrevious() {
        return mPrevious;
    }

    public void setPrevious(String previous) {
        mPrevious = previous;
    }

    public String getNext() {
        return mNext;
    }

    public void setNext(String next) {
        mNext = next;
    }

    public DateTime getPlayerStarted() {
        return mPlayerStarted;
    }

    public void setPlayerStarted(DateTime playerStarted) {
        mPlayerStarted = playerStarted;
    }

    public DateTime getLastReboot() {
        return mLastReboot;
    }

    public void setLastReboot(DateTime lastReboot) {
        mLastReboot = lastReboot;
    }

    public DateTime getProductionDate() {
        return mProductionDate;
    }

    public void setProductionDate(DateTime productionDate) {
        mProductionDate = productionDate;
    }

    public Resolution getResolution() {
        return mResolution;
    }

    public void setResolution(Resolution resolution) {
        mResolution = resolution;
    }

    public void setManualResolution(Resolution manualResolution) {
        mManualResolution = manualResolution;
    }

    public Resolution getManualResolution() {
        return mManualResolution;
    }

    public MediaPlan getMediaplan() {
        return mMediaplan;
    }

    public void setMediaplan(MediaPlan mediaplan) {
        mMediaplan = mediaplan;
    }

    public long getNextCheck() {
        return mNextCheck;
    }

    public void setNextCheck(long nextCheck) {
        mNextCheck = nextCheck;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }

    public String getCustomerName() {
        return mCustomerName;
    }

    public void setCustomerName(String customerName) {
        mCustomerName = customerName;
    }

    public String getLocationName() {
        return mLocationName;
    }

    public void setLocationName(String locationName) {
        mLocationName = locationName;
    }

    public String getLocationDescription() {
        return mLocationDescription;
    }

    public void setLocationDescription(String locationDescription) {
        mLocationDescription = locationDescription;
    }

    public Address getAddress() {
        return mAddress;
    }

    public void setAddress(Address address) {
        mAddress = address;
    }

    public String getDeviceIp() {
        return mDeviceIp;
    }

    public void setDeviceIp(String deviceIp) {
        mDeviceIp = deviceIp;
    }

    public String getDeviceOs() {
        return mDeviceOs;
    }

    public void setDeviceOs(String deviceOs) {
        mDeviceOs = deviceOs;
    }

    public void setShowId(boolean showId) {
        mShowId = showId;
    }

    public boolean getShowId() {
        return mShowId;
    }

    /**
     * Address with a from/to int pair plus city, country, street and zip strings. Every part is
     * set in the one constructor, and only getters follow.
     */
    public static class Address implements Serializable {

        @SerializedName("from")
        private int mFrom;

        @SerializedName("to")
        private int mTo;

        @SerializedName("city")
        private String mCity;

        @SerializedName("country")
        private String mCountry;

        @SerializedName("street")
        private String mStreet;

        @SerializedName("zip")
        private String mZip;

        public Address(int from, int to, String city, String country, String street, String zip) {
            mFrom = from;
            mTo = to;
            mCity = city;
            mCountry = country;
            mStreet = street;
            mZip = zip;
        }

        public int getFrom() {
            return mFrom;
        }

        public int getTo() {
            return mTo;
        }

        public String getCity() {
            return mCity;
        }

        public String getCountry() {
            return mCountry;
        }

        public String getStreet() {
            return mStreet;
        }

        public String getZip() {
            return mZip;
        }
    }

    /**
     * Counts of local and server files plus a long duration, all given at once in the constructor
     * with no setters.
     */
    public static class MediaPlan implements Serializable {

        @SerializedName("local_files")
        private int mLocalFiles;

        @SerializedName("server_files")
        private int mServerFiles;

        @SerializedName("duration")
        private long mDuration;

        public MediaPlan(int localFiles, int serverFiles, long duration) {
            mLocalFiles = localFiles;
            mServerFiles = serverFiles;
            mDuration = duration;
        }

        public int getLocalFiles() {
            return mLocalFiles;
        }

        public int getServerFiles() {
            return mServerFiles;
        }

        public long getDuration() {
            return mDuration;
        }
    }

    /**
     * Rectangle stored under the upper-case keys X, Y, W and H. A body
     * {"X":0,"Y":0,"W":1920,"H":1080} yields getX 0, getWidth 1920 and getHeight 1080.
     */
    public static class Resolution implements Serializable {

        @SerializedName("X")
        private int mX;

        @SerializedName("Y")
        private int mY;

        @SerializedName("W")
        private int mWidth;

        @SerializedName("H")
        private int mHeight;

        public Resolution(int x, int y, int width, int height) {
            mX = x;
            mY = y;
            mWidth = width;
            mHeight = height;
        }

        public int getX() {
            return mX;
        }

        public int getY() {
            return mY;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }
    }

}
