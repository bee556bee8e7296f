/*
 * Holds the metadata for one media item and moves it between three forms: Gson keys on the fields
 * for JSON, a constructor that reads a database Cursor row, and toContentValues, which writes a
 * row back. The Columns enum gives the column names and SQL types, so the reading and writing
 * directions must both go through it. Most string getters turn null or empty into "", and booleans
 * are stored as integer 1 or 0. getMediaType sorts the item by type id, then URL scheme, then file
 * extension, and caches only the result it gets from the extension. equals and hashCode depend
 * only on the media ID.
 */
package net.dravavan.android.imsmediaplayer.common.model.media;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;

import net.dravavan.android.imsmediaplayer.common.model.db.ColumnMetadata;
import net.dravavan.android.imsmediaplayer.common.utils.L;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class MediaInfo implements Serializable, Cloneable {
    /**
     * equals and hashCode use only this identifier. getMediaUrl formats it into the content URL,
     * and getLocalFile uses it in the file name of TIDAL-type items.
     */
    @SerializedName("MediaID")
    private long mMediaID;

    @SerializedName("MediaTitle")
    private String mMediaTitle;

    @SerializedName("MediaTypeID")
    private int mMediaTypeID;

    @SerializedName("MediaBlockId")
    private long mMediaBlockId;

    /**
     * getDuration writes 10 into this field if it holds zero or less, and returns milliseconds,
     * not seconds.
     */
    @SerializedName("Duration")
    private double mDuration; // in seconds

    /**
     * May hold a plain file name or a full URL. isLink, getFileExtension, getMediaType and
     * getYouTubeVideoId call methods on it without a null check, so it must be set before any of
     * them is used.
     */
    @SerializedName("FileName")
    private String mFileName;

    @SerializedName("FileSize")
    private long mFileSize;

    /**
     * isExistsOnServer returns true for WIMP_MEDIATYPEID items whatever this flag holds.
     */
    @SerializedName("IsExistsOnServer")
    private boolean mIsExistsOnServer;

    @SerializedName("IsExistsLocal")
    private boolean mIsExistsLocal;

    @SerializedName("PlayBlockId")
    private long mPlayBlockId;

    @SerializedName("PlayBlockSequence")
    private int mPlayBlockSequence;

    @SerializedName("PlayBlockTitle")
    private String mPlayBlockTitle;

    @SerializedName("IsOnRain")
    private boolean mIsOnRain;

    @SerializedName("IsRainControl")
    private boolean mIsRainControl;

    @SerializedName("IsTemperatureControl")
    private boolean mIsTemperatureControl;

    @SerializedName("IsTemperatureGTEqual")
    private boolean mIsTemperatureGTEqual;

    @SerializedName("Temperature")
    private int mTemperature;

    /**
     * Stored as a full timestamp. getReleaseDate cuts it down to the start of its day.
     */
    @SerializedName("ReleaseDate")
    private DateTime mReleaseDate;

    /**
     * Stored as a full timestamp. getExpirationDate moves it to the start of the following day.
     */
    @SerializedName("ExpirationDate")
    private DateTime mExpirationDate;

    @SerializedName("Monday")
    private boolean mMonday;

    @SerializedName("Tuesday")
    private boolean mTuesday;

    @SerializedName("Wednesday")
    private boolean mWednesday;

    @SerializedName("Thursday")
    private boolean mThursday;

    @SerializedName("Friday")
    private boolean mFriday;

    @SerializedName("Saturday")
    private boolean mSaturday;

    @SerializedName("Sunday")
    private boolean mSunday;

    @SerializedName("MFFromTime")
    private long mMFFromTime;

    @SerializedName("MFToTime")
    private long mMFToTime;

    /**
     * Holds the raw id, which getStretchMode maps to the enum. An id outside 0 to 2 maps to null.
     */
    @SerializedName("StretchMode")
    private int mStretchMode;

    @SerializedName("IsPlayblockAlert")
    private boolean mIsPlayblockAlert;

    @SerializedName("IsPlayblockExclusive")
    private boolean mIsPlayblockExclusive;

    @SerializedName("AudioLevel")
    private int mAudioLevel;

    @SerializedName("LocalFilePath")
    private String mLocalFilePath;

    /**
     * Kept in the sha1_hash column of the local table.
     */
    @SerializedName("MediaBarCode")
    private String mMediaBarCode;

    @SerializedName("NoMediaFiles")
    private int mNoMediaFiles;

    @SerializedName("TrackAlbum")
    private String mTrackAlbum;

    @SerializedName("TrackCover")
    private String mTrackCover;

    @SerializedName("TrackArtist")
    private String mTrackArtist;

    @SerializedName("TrackPopularity")
    private String mTrackPopularity;

    @SerializedName("PlayOrderDescription")
    private String mPlayOrderDescription;

    @SerializedName("TrackReplayGain")
    private double mTrackReplayGain;

    @SerializedName("TrackPeak")
    private double mTrackPeak;

    @SerializedName("isExplicit")
    private boolean mIsExplicit;

    @SerializedName("Description")
    private String mDescription;

    @SerializedName("UseAudio")
    private boolean mIsUseAudio;

    @SerializedName("IsLiveOverride")
    private boolean mIsLiveOverride;

    @SerializedName("UrlNote")
    private String mUrl;

    /**
     * Being transient, this field is skipped by Java serialization and by Gson's default handling.
     * The cursor constructor and toContentValues do not touch it either.
     */
    @SerializedName("TrackImage")
    private transient Bitmap mTrackBitmap;

    /**
     * This field, mIsPause, mAudioLevel, mCurrentTime and mTrackPlayTime are not in Columns. They
     * are never read from or written to the database row, so they only hold in-memory state.
     */
    @SerializedName("IsMute")
    private boolean mIsMute;

    @SerializedName("IsPause")
    private boolean mIsPause;

    @SerializedName("LastUpdatedRatingTime")
    private DateTime mLastUpdatedRatingTime;

    @SerializedName("IsFirstCall")
    private boolean mIsFirstCall;

    @SerializedName("CurrentTime")
    private long mCurrentTime;

    @SerializedName("trackPlayTime")
    private long mTrackPlayTime;
    /**
     * getMediaType returns this if it is set, whether it came from JSON or from an earlier call.
     * Once it is set, changing the file name or type id does not change the result.
     */
    @SerializedName("MediaType")
    private MediaType mMediaType;
    /**
     * The local row key from _id. It has no Gson key, and toContentValues leaves it out so that
     * the database assigns it on insert.
     */
    private long mInnerId;

    private MediaInfo mMediaInfo;

    public MediaInfo() {
    }

    /**
     * Reads the row at the cursor's current position. getColumnIndexOrThrow throws if any listed
     * column is missing from the query's projection. Integer flags count as true only when exactly
     * 1.
     */
    public MediaInfo(Cursor cursor) {
        this.mInnerId = cursor.getInt(cursor.getColumnIndexOrThrow(Columns._ID.getName()));
        this.mMediaID = cursor.getLong(cursor.getColumnIndexOrThrow(Columns.MEDIA_ID.getName()));
        this.mMediaTitle = cursor.getString(cursor.getColumnIndexOrThrow(Columns.MEDIA_TITLE.getName()));
        this.mMediaTypeID = cursor.getInt(cursor.getColumnIndexOrThrow(Columns.MEDIA_TYPE_ID.getName()));
        this.mMediaBlockId = cursor.getLong(cursor.getColumnIndexOrThrow(Columns.MEDIA_BLOCK_ID.getName()));
        this.mDuration = cursor.getDouble(cursor.getColumnIndexOrThrow(Columns.DURATION.getName()));
        this.mFileName = cursor.getString(cursor.getColumnIndexOrThrow(Columns.FILE_NAME.getName()));
        this.mFileSize = cursor.getLong(cursor.getColumnIndexOrThrow(Columns.FILE_SIZE.getName()));
        this.mIsExistsOnServer = cursor.getInt(cursor.getColumnIndexOrThrow(Columns.EXISTS_ON_SERVER.getName())) == 1;
        this.mIsExistsLocal = cursor.getInt(cursor.getColumnIndexOrThrow(Columns.EXISTS_LOCAL.getName())) == 1;
        this.mPlayBlockId = cursor.getLong(cursor.getColumnIndexOrThrow(Columns.PLAY_BLOCK_ID.getName()));
        this.mPlayBlockSequence = cursor.getInt(cursor.getColumnIndexOrThrow(Columns.PLAY_BLOCK_SEQUENCE.getName()));
        this.mPlayBlockTitle = cursor.getString(cursor.getColumnIndexOrThrow(Columns.PLAY_BLOCK_TITLE.getName()));
        this.mIsOnRain = cursor.getInt(cursor.getColumnIndexOrThrow(Columns.IS_ON_RAIN.getName())) == 1;
        this.mIsRainControl = cursor.getInt(cursor.getColumnIndexOrThrow(Columns.IS_RAIN_CONTROL.getName())) == 1;
        this.mIsTemperatureControl = cursor.getInt(cursor.getColumnIndexOrThrow(Columns.IS_TEMPERATURE_CONTROL.getName())) == 1;
        this.mIsTemperatureGTEqual = cursor.getInt(cursor.getColumnIndexOrThrow(Columns.IS_TEMPERATURE_GT_EQUAL.getName())) == 1;
        this.mTemperature = cursor.getInt(cursor.getColumnIndexOrThrow(Columns.TEMPERATURE.getName()));
        // Parses the ISO text that toContentValues stores through DateTime.toString. Joda treats a
        // null instant as the current time, so a null column gives "now".
        this.mReleaseDate = new DateTime(cursor.getString(cursor.getColumnIndexOrThrow(Columns.RELEASE_DATE.getName())));
        this.mExpirationDate = new DateTime(cursor.getString(cursor.getColumnIndexOrThrow(Columns.EXPIRATION_DATE.getName())));
        this.mMonday = cursor.getInt(cursor.getColumnIndexOrThrow(Columns.MONDAY.getName())) == 1;
        this.mTuesday = cursor.getInt(cursor.getColumnIndexOrThrow(Columns.TUESDAY.getName())) == 1;
        this.mWednesday = cursor.getInt(cursor.getColumnIndexOrThrow(Columns.WEDNESDAY.getName())) == 1;
        this.mThursday = cursor.getInt(cursor.getColumnIndexOrThrow(Columns.THURSDAY.getName())) == 1;
        this.mFriday = cursor.getInt(cursor.getColumnIndexOrThrow(Columns.FRIDAY.getName())) == 1;
        this.mSaturday = cursor.getInt(cursor.getColumnIndexOrThrow(Columns.SATURDAY.getName())) == 1;
        this.mSunday = cursor.getInt(cursor.getColumnIndexOrThrow(Columns.SUNDAY.getName())) == 1;
        this.mMFFromTime = cursor.getLong(cursor.getColumnIndexOrThrow(Columns.FROM_TIME.getName()));
        this.mMFToTime = cursor.getLong(cursor.getColumnIndexOrThrow(Columns.TO_TIME.getName()));
        this.mStretchMode = cursor.getInt(cursor.getColumnIndexOrThrow(Columns.STRETCH_MODE.getName()));
        this.mIsPlayblockAlert = cursor.getInt(cursor.getColumnIndexOrThrow(Columns.ALERT_MODE.getName())) == 1;
        this.mIsPlayblockExclusive = cursor.getInt(cursor.getColumnIndexOrThrow(Columns.EXCLUSIVE.getName())) == 1;

        this.mLocalFilePath = cursor.getString(cursor.getColumnIndexOrThrow(Columns.LOCAL_FILE_PATH.getName()));
        this.mMediaBarCode = cursor.getString(cursor.getColumnIndexOrThrow(Columns.SHA1_HASH.getName()));
        this.mNoMediaFiles = cursor.getInt(cursor.getColumnIndexOrThrow(Columns.NO_MEDIA_FILES.getName()));

        this.mTrackAlbum = cursor.getString(cursor.getColumnIndexOrThrow(Columns.MEDIA_ALBUM.getName()));
        this.mTrackCover = cursor.getString(cursor.getColumnIndexOrThrow(Columns.MEDIA_COVER.getName()));
        this.mTrackArtist = cursor.getString(cursor.getColumnIndexOrThrow(Columns.MEDIA_ARTISTS.getName()));
        this.mTrackPopularity = cursor.getString(cursor.getColumnIndexOrThrow(Columns.MEDIA_POPULARITY.getName()));
        this.mPlayOrderDescription = cursor.getString(cursor.getColumnIndexOrThrow(Columns.MEDIA_PLAY_ORDER_DES.getName()));
        this.mTrackReplayGain = cursor.getDouble(cursor.getColumnIndexOrThrow(Columns.MEDIA_REPLAY_GAIN.getName()));
        this.mTrackPeak = cursor.getDouble(cursor.getColumnIndexOrThrow(Columns.MEDIA_PEAK.getName()));
        this.mIsExplicit = cursor.getInt(cursor.getColumnIndexOrThrow(Columns.IS_EXPLICIT.getName())) == 1;
        this.mDescription = cursor.getString(cursor.getColumnIndexOrThrow(Columns.DESCRIPTION.getName()));
        this.mIsUseAudio = cursor.getInt(cursor.getColumnIndexOrThrow(Columns.IS_USEAUDIO.getName())) == 1;
        this.mIsLiveOverride = cursor.getInt(cursor.getColumnIndexOrThrow(Columns.IS_LIVEOVERRIDE.getName())) == 1;
        this.mUrl = cursor.getString(cursor.getColumnIndexOrThrow(Columns.Url.getName()));
        // Uses the same ISO parse as the date columns above. toContentValues never writes null
        // here, because it substitutes a fixed fallback.
        this.mLastUpdatedRatingTime = new DateTime(cursor.getString(cursor.getColumnIndexOrThrow(Columns.LAST_UPDATED_RATING_TIME.getName())));
        this.mIsFirstCall = cursor.getInt(cursor.getColumnIndexOrThrow(Columns.IS_FIRST_CALL.getName())) == 1;
    }

    public boolean isFirstCall() {
        return mIsFirstCall;
    }

    public void setIsFirstCall(boolean isFirstCall) {
        this.mIsFirstCall = isFirstCall;
    }

    public DateTime getLastUpdatedRatingTime() {
        return mLastUpdatedRatingTime;
    }

    public void setLastUpdatedRatingTime(DateTime lastUpdatedRatingTime) {
        this.mLastUpdatedRatingTime = lastUpdatedRatingTime;
    }


    public MediaInfo getMediaInfo() {
        return mMediaInfo;
    }

    /**
     * The string getters in this class all follow this pattern: a null or empty field comes back
     * as "", so callers do not need null checks.
     */
    public String getUrl() {
        return TextUtils.isEmpty(mUrl) ? "" : mUrl;
    }

    public boolean isLiveOverride() {
        return mIsLiveOverride;
    }

    public boolean isUseAudio() {
        return mIsUseAudio;
    }

    public String getDescription() {
        return TextUtils.isEmpty(mDescription) ? "" : mDescription;
    }

    public boolean isExplicit() {
        return mIsExplicit;
    }

    public void setIsExplicit(boolean isExplicit) {
        this.mIsExplicit = isExplicit;
    }

    public double getTrackPeak() {
        return mTrackPeak;
    }

    public void setTrackPeak(double trackPeak) {
        this.mTrackPeak = trackPeak;
    }

    public double getTrackReplayGain() {
        return mTrackReplayGain;
    }

    public void setTrackReplayGain(double trackReplayGain) {
        this.mTrackReplayGain = trackReplayGain;
    }

    public String getPlayOrderDescription() {
        return TextUtils.isEmpty(mPlayOrderDescription) ? "" : mPlayOrderDescription;
    }

    public boolean isMute() {
        return mIsMute;
    }

    public void setIsMute(boolean isMute) {
        this.mIsMute = isMute;
    }

    public boolean isPause() {
        return mIsPause;
    }

    public void setIsPause(boolean isPause) {
        this.mIsPause = isPause;
    }

    public int getAudioLevel() {
        return mAudioLevel;
    }

    public void setAudioLevel(int audioLevel) {
        this.mAudioLevel = audioLevel;
    }

    public long getInnerId() {
        return mInnerId;
    }

    public void setInnerId(long innerId) {
        this.mInnerId = innerId;
    }

    /**
     * Has a side effect: a stored value of zero or less is replaced by 10 seconds for good. The
     * result is rounded milliseconds, so 2.5 gives 2500 and 0 gives 10000. Feeding this result
     * back into setDuration, which expects seconds, would scale it up by 1000.
     */
    public long getDuration() {
        if (mDuration <= 0) {
            mDuration = 10;
        }
        return Math.round(mDuration * DateUtils.SECOND_IN_MILLIS);
    }

    /**
     * Takes seconds, the unit the field and the duration column use.
     */
    public void setDuration(double duration) {
        this.mDuration = duration;
    }

    public String getFileName() {
        return TextUtils.isEmpty(mFileName) ? "" : mFileName;
    }

    public void setFileName(String fileName) {
        this.mFileName = fileName;
    }

    public long getFileSize() {
        return mFileSize;
    }

    public void setFileSize(long fileSize) {
        this.mFileSize = fileSize;
    }

    public boolean isExistsOnServer() {
        // The WIMP type id counts as present on the server even when the stored flag is false.
        return mMediaTypeID == WIMP_MEDIATYPEID || mIsExistsOnServer;
    }

    /**
     * getMediaType compares these lists against the lowercased extension, and only for names that
     * are not links.
     */
    private static final String[] VIDEO_TYPES = {"wmv", "mpg", "mov", "avi", "mp4", "mpeg", "vob", "m2ts", "ism", "flv", "swf", "ism", "mkv"};
    private static final String[] VIDEO_DRM_TYPES = {"isml", "isml/"};
    private static final String[] AUDIO_TYPES = {"mpa", "wma", "wav", "mp3", "m4a"};
    private static final String[] IMAGE_TYPES = {"jpg", "png", "jpeg"};
    private static final String[] DOCUMENT_TYPES = {"pdf"};

    public static final String EXTENSION_PDF = "pdf";
    public static final String EXTENSION_FLV = "flv";
    public static final String EXTENSION_SWF = "swf";
    public static final String EXTENSION_ISM = "ism";
    public static final String EXTENSION_ISML = "isml";
    /**
     * getFileExtension returns everything after the last dot, so a name ending in ".isml/" gives
     * "isml/", which this constant matches.
     */
    public static final String EXTENSION_ISML_WITH_SLASH = EXTENSION_ISML + "/";
    public static final String EXTENSION_MPD = "mpd";
    /**
     * getMediaType maps this type id straight to TIDAL, before looking at the file name.
     * getLocalFile builds the file name from the media ID instead of using mFileName.
     */
    public static final int WIMP_MEDIATYPEID = 10;
    public static final String PROTOCOL_RTSP = "rtsp://";
    public static final String PROTOCOL_RTP = "rtp://";
    public static final String PROTOCOL_UDP = "udp://";
    public static final String YOUTUBE_PLAYER = "ytplayer";
    public static final String MPD_SUFFIX_WITH_SLASH = "/manifest.mpd";
    public static final String MPD_SUFFIX = "manifest.mpd";

    public static final int SHA1_LENGTH = 40;

    public Bitmap getTrackBitmap() {
        return mTrackBitmap;
    }

    public void setTrackBitmap(Bitmap trackBitmap) {
        this.mTrackBitmap = trackBitmap;
    }

    public long getCurrentTime() {
        return mCurrentTime;
    }

    public void setCurrentTime(long currentTime) {
        this.mCurrentTime = currentTime;
    }

    public long getMediaBlockId() {
        return mMediaBlockId;
    }

    public void setMediaBlockId(long mediaBlockId) {
        this.mMediaBlockId = mediaBlockId;
    }

    public long getMediaID() {
        return mMediaID;
    }

    public void setMediaID(long mediaID) {
        this.mMediaID = mediaID;
    }

    public String getMediaTitle() {
        return TextUtils.isEmpty(mMediaTitle) ? "" : mMediaTitle;
    }

    public void setMediaTitle(String mediaTitle) {
        this.mMediaTitle = mediaTitle;
    }

    public int getMediaTypeID() {
        return mMediaTypeID;
    }

    public void setMediaTypeID(int mediaTypeID) {
        this.mMediaTypeID = mediaTypeID;
    }

    public long getPlayBlockId() {
        return mPlayBlockId;
    }

    public int getPlayBlockSequence() {
        return mPlayBlockSequence;
    }

    public String getPlayBlockTitle() {
        return TextUtils.isEmpty(mPlayBlockTitle) ? "" : mPlayBlockTitle;
    }

    public void setPlayBlockTitle(String playBlockTitle) {
        mPlayBlockTitle = playBlockTitle;
    }

    public String getTrackAlbum() {
        return TextUtils.isEmpty(mTrackAlbum) ? "" : mTrackAlbum;
    }

    public void setTrackAlbum(String trackAlbum) {
        mTrackAlbum = trackAlbum;
    }

    public String getTrackCover() {
        return TextUtils.isEmpty(mTrackCover) ? "" : mTrackCover;
    }

    public void setTrackCover(String trackCover) {
        mTrackCover = trackCover;
    }

    public String getTrackArtist() {
        return TextUtils.isEmpty(mTrackArtist) ? "" : mTrackArtist;
    }

    public void setTrackArtist(String trackArtist) {
        mTrackArtist = trackArtist;
    }

    public String getTrackPopularity() {
        return TextUtils.isEmpty(mTrackPopularity) ? "" : mTrackPopularity;
    }

    public void setTrackPopularity(String trackPopularity) {
        mTrackPopularity = trackPopularity;
    }

    public boolean isExistsLocal() {
        return mIsExistsLocal;
    }

    public void setExistsLocal(boolean isExistsLocal) {
        mIsExistsLocal = isExistsLocal;
    }

    public void setIsUseAudio(boolean isuseaudio) {
        this.mIsUseAudio = isuseaudio;
    }

    public boolean isOnRain() {
        return mIsOnRain;
    }

    public boolean isRainControl() {
        return mIsRainControl;
    }

    public boolean isTemperatureControl() {
        return mIsTemperatureControl;
    }

    public boolean isTemperatureGTEqual() {
        return mIsTemperatureGTEqual;
    }

    public int getTemperature() {
        return mTemperature;
    }

    public long getTrackPlayTime() {
        return mTrackPlayTime;
    }

    public void setTrackPlayTime(long trackplayTime) {
        this.mTrackPlayTime = trackplayTime;
    }

    /**
     * Keeps only the date part, in the stored value's zone, then rebuilds it from millis in the
     * default zone; 15:30 on a day becomes 00:00 of that day. The field must not be null.
     */
    public DateTime getReleaseDate() {
        long dateOnly = mReleaseDate.withTimeAtStartOfDay().getMillis();
        return new DateTime(dateOnly);
    }

    public void setReleaseDate(DateTime releaseDate) {
        mReleaseDate = releaseDate;
    }

    /**
     * Returns the start of the day after the stored date, so an inclusive last day becomes an
     * exclusive bound. Both 00:00 and 23:59 on day D give 00:00 on D+1. The field must not be
     * null.
     */
    public DateTime getExpirationDate() {
        long dateOnly = mExpirationDate.plusDays(1).withTimeAtStartOfDay().getMillis();
        return new DateTime(dateOnly);
    }

    public void setExpirationDate(DateTime expirationDate) {
        mExpirationDate = expirationDate;
    }

    public boolean isMonday() {
        return mMonday;
    }

    public boolean isTuesday() {
        return mTuesday;
    }

    public boolean isWednesday() {
        return mWednesday;
    }

    public boolean isThursday() {
        return mThursday;
    }

    public boolean isFriday() {
        return mFriday;
    }

    public boolean isSaturday() {
        return mSaturday;
    }

    public boolean isSunday() {
        return mSunday;
    }

    public long getMFFromTime() {
        return mMFFromTime;
    }

    public long getMFToTime() {
        return mMFToTime;
    }

    public boolean isPlayblockAlert() {
        return mIsPlayblockAlert;
    }

    public boolean isPlayblockExclusive() {
        return mIsPlayblockExclusive;
    }

    /**
     * Returns null when the stored id matches none of the constants.
     */
    public StretchMode getStretchMode() {
        return StretchMode.getValueById(mStretchMode);
    }

    public void setStretchMode(int mStretchMode) {
        this.mStretchMode = mStretchMode;
    }

    /**
     * Each constant carries the integer id that is stored in the stretch_mode column.
     */
    public enum StretchMode {
        KEEP(0), CROP(1), STRETCH(2);
        private int mId;

        StretchMode(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }

        /**
         * Scans the constants in order and returns the first with an equal id. For example, 2
         * gives STRETCH and 5 gives null.
         */
        public static StretchMode getValueById(int id) {
            for (StretchMode value : values()) {
                if (value.getId() == id) {
                    return value;
                }
            }
            return null;
        }
    }

    /**
     * contentServerUrl is used as a format string with the media ID as its only argument. With id
     * 42, "media/%d" gives "media/42". A template with no specifier comes back unchanged, and an
     * empty one gives "".
     */
    public String getMediaUrl(String contentServerUrl) {
        return TextUtils.isEmpty(String.format(contentServerUrl, mMediaID)) ? "" : String.format(contentServerUrl, mMediaID);
    }

    public String getLocalFilePath() {
        return TextUtils.isEmpty(mLocalFilePath) ? "" : mLocalFilePath;
    }

    public void setLocalFilePath(String mLocalFilePath) {
        this.mLocalFilePath = mLocalFilePath;
    }

    /**
     * Uses the raw path field. Java's File treats a null parent as if only the child name were
     * given. For a TIDAL-type item with id 42, the name is wimp_42.m4a under the path.
     */
    public File getLocalFile() {
        return mMediaTypeID == WIMP_MEDIATYPEID ? new File(mLocalFilePath, "wimp_" + Long.toString(mMediaID) + ".m4a")
                : new File(mLocalFilePath, mFileName);
    }

    public String getMediaBarCode() {
        return TextUtils.isEmpty(mMediaBarCode) ? "" : mMediaBarCode;
    }

    public int getNoMediaFiles() {
        return mNoMediaFiles;
    }

    public MediaType getMediaType() {
        if (mMediaType != null) {
            return mMediaType;
        }
        // Check WIMP
        if (mMediaTypeID == WIMP_MEDIATYPEID) {
            return MediaType.TIDAL;
        }
        // Check links; the result is not cached
        if (isLink()) {
            // Scheme tests come before the substring and extension tests, so an RTSP or RTP URL is
            // classified as RTSP whatever its path contains.
            if (mFileName.toLowerCase().startsWith(PROTOCOL_RTSP) || mFileName.toLowerCase().startsWith(PROTOCOL_RTP)) {
                return MediaType.RTSP;
            } else if (mFileName.toLowerCase().contains(YOUTUBE_PLAYER)) {
                return MediaType.YOUTUBE;
            } else if (mFileName.toLowerCase().endsWith(EXTENSION_ISM)) {
                return MediaType.ISM;
            } else if (mFileName.toLowerCase().startsWith(PROTOCOL_UDP)) {
                return MediaType.UDP;
            } else if (getFileExtension().toLowerCase().equalsIgnoreCase(EXTENSION_ISML) || getFileExtension().toLowerCase().equalsIgnoreCase(EXTENSION_ISML_WITH_SLASH) || getFileExtension().toLowerCase().equalsIgnoreCase(EXTENSION_MPD)) {
                return MediaType.DRM;
            } else {
                return MediaType.LINK;
            }
        } else {
            // Check file extensions
            String ext = getFileExtension().toLowerCase();
            if (Arrays.asList(DOCUMENT_TYPES).contains(ext)) {
                if (ext.equalsIgnoreCase(EXTENSION_PDF)) {
                    mMediaType = MediaType.PDF;
                }
            } else if (Arrays.asList(AUDIO_TYPES).contains(ext)) {
                mMediaType = MediaType.AUDIO;
            } else if (Arrays.asList(VIDEO_TYPES).contains(ext)) {
                if (ext.equalsIgnoreCase(EXTENSION_SWF)) {
                    mMediaType = MediaType.SWF;
                } else if (ext.equalsIgnoreCase(EXTENSION_FLV)) {
                    mMediaType = MediaType.FLV;
                } else {
                    mMediaType = MediaType.VIDEO;
                }
            } else if (Arrays.asList(IMAGE_TYPES).contains(ext)) {
                mMediaType = MediaType.IMAGE;
            }
            // Unmatched extensions are cached as UNKNOWN, so the warning is logged once per
            // instance and later calls return UNKNOWN straight away.
            if (mMediaType == null) {
                L.w("Unknown media type, file extension: " + ext);
                mMediaType = MediaType.UNKNOWN;
            }
        }
        return mMediaType;
    }

    public String getYouTubeVideoId() {
        if (!isLink()) {
            return null;
        } else {
            // Returns the text after the first "v=", e.g. "watch?v=abc" gives "abc". Non-links,
            // and links without "v=", give null.
            int vParamPos = mFileName.indexOf("v=");
            return (vParamPos == -1) ? null : mFileName.substring(vParamPos + 2);
        }
    }

    public String getFileExtension() {
        final int dotPos = mFileName.lastIndexOf(".");
        return (dotPos == -1) ? "" : mFileName.substring(dotPos + 1);
    }

    public boolean isLink() {
        return mFileName.toLowerCase().startsWith("http://")
                || mFileName.toLowerCase().startsWith("https://")
                || mFileName.toLowerCase().startsWith(PROTOCOL_RTSP)
                || mFileName.toLowerCase().startsWith(PROTOCOL_RTP)
                || mFileName.toLowerCase().startsWith(PROTOCOL_UDP);
    }

    public enum MediaType {
        UNKNOWN, IMAGE, AUDIO, VIDEO, LINK, YOUTUBE, PDF, SWF, FLV, ISM, TIDAL,
        RTSP, UDP, DRM
    }

    /**
     * Calls getMediaType, so it may fill the type cache. IMAGE, PDF, LINK, TIDAL, DRM and UNKNOWN
     * all return false.
     */
    public boolean hasAudio() {
        switch (getMediaType()) {
            case AUDIO:
            case VIDEO:
            case YOUTUBE:
            case SWF:
            case FLV:
            case ISM:
            case RTSP:
            case UDP:
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        } else if (object == null) {
            return false;
        } else if (getClass() != object.getClass()) {
            return false;
        }
        final MediaInfo other = (MediaInfo) object;
        if (mMediaID != other.getMediaID()) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit ID into an int by XOR-ing its high and low halves, the same way
        // Long.hashCode does. This stays consistent with equals because both use only mMediaID.
        return (int) (mMediaID ^ (mMediaID >>> 32));
    }

    /**
     * The second value of each constant is the SQLite column type declaration. The constructor
     * finds columns by name, but getIndex uses the declaration order, so inserting or reordering
     * constants changes every later index.
     */
    public enum Columns implements ColumnMetadata {
        _ID("_id", "integer PRIMARY KEY AUTOINCREMENT"),
        MEDIA_ID("media_id", "integer"),
        MEDIA_TITLE("media_title", "text"),
        MEDIA_TYPE_ID("media_type_id", "integer"),
        MEDIA_BLOCK_ID("media_block_id", "integer"),
        DURATION("duration", "real"),
        FILE_NAME("file_name", "text"),
        FILE_SIZE("file_size", "integer"),
        EXISTS_ON_SERVER("is_exists_on_server", "integer"),
        EXISTS_LOCAL("is_exists_local", "integer"),
        PLAY_BLOCK_ID("play_blockId", "integer"),
        PLAY_BLOCK_SEQUENCE("play_block_sequence", "integer"),
        PLAY_BLOCK_TITLE("play_block_title", "text"),
        IS_ON_RAIN("is_on_rain", "integer"),
        IS_RAIN_CONTROL("is_rain_control", "integer"),
        IS_TEMPERATURE_CONTROL("is_temperature_control", "integer"),
        IS_TEMPERATURE_GT_EQUAL("is_temperature_gt_equal", "integer"),
        TEMPERATURE("temperature", "integer"),
        RELEASE_DATE("release_date", "text"),
        EXPIRATION_DATE("expiration_date", "text"),
        MONDAY("monday", "integer"),
        TUESDAY("tuesday", "integer"),
        WEDNESDAY("wednesday", "integer"),
        THURSDAY("thursday", "integer"),
        FRIDAY("friday", "integer"),
        SATURDAY("saturday", "integer"),
        SUNDAY("sunday", "integer"),
        FROM_TIME("from_time", "integer"),
        TO_TIME("to_time", "integer"),
        STRETCH_MODE("stretch_mode", "integer"),
        ALERT_MODE("alert_mode", "integer"),
        EXCLUSIVE("exclusive", "integer"),
        LOCAL_FILE_PATH("local_file_path", "text"),
        SHA1_HASH("sha1_hash", "text"),
        NO_MEDIA_FILES("no_media_files", "integer"),
        MEDIA_ARTISTS("media_artists", "text"),
        MEDIA_ALBUM("media_album", "text"),
        MEDIA_COVER("media_cover", "text"),
        MEDIA_POPULARITY("media_popularity", "text"),
        MEDIA_PLAY_ORDER_DES("media_play_des", "text"),
        MEDIA_REPLAY_GAIN("media_replay_gain", "real"),
        MEDIA_PEAK("media_peak", "real"),
        IS_EXPLICIT("is_explicit", "integer"),
        DESCRIPTION("description" , "text"),
        IS_USEAUDIO("is_use_audio", "integer"),
        IS_LIVEOVERRIDE("is_live_override", "integer"),
        Url("url", "text"),
        LAST_UPDATED_RATING_TIME("last_updated_rating_time", "text"),
        IS_FIRST_CALL("is_first_call", "integer");

        private final String mName;
        private final String mType;

        Columns(String name, String type) {
            this.mName = name;
            this.mType = type;
        }

        @Override
        public int getIndex() {
            // Equals the constant's position: _ID is 0 and MEDIA_ID is 1.
            return ordinal();
        }

        @Override
        public String getName() {
            return mName;
        }

        @Override
        public String getType() {
            return mType;
        }


    }

    /**
     * Leaves out _ID, so an insert gets an autoincrement key. Booleans are written as 1 or 0,
     * matching the constructor's "== 1" test. Fields that are not in Columns are not written.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put(Columns.MEDIA_ID.getName(), mMediaID);
        cv.put(Columns.MEDIA_TITLE.getName(), mMediaTitle);
        cv.put(Columns.MEDIA_TYPE_ID.getName(), mMediaTypeID);
        cv.put(Columns.MEDIA_BLOCK_ID.getName(), mMediaBlockId);
        cv.put(Columns.DURATION.getName(), mDuration);
        cv.put(Columns.FILE_NAME.getName(), mFileName);
        cv.put(Columns.FILE_SIZE.getName(), mFileSize);
        cv.put(Columns.EXISTS_ON_SERVER.getName(), mIsExistsOnServer ? 1 : 0);
        cv.put(Columns.EXISTS_LOCAL.getName(), mIsExistsLocal ? 1 : 0);
        cv.put(Columns.PLAY_BLOCK_ID.getName(), mPlayBlockId);
        cv.put(Columns.PLAY_BLOCK_SEQUENCE.getName(), mPlayBlockSequence);
        cv.put(Columns.PLAY_BLOCK_TITLE.getName(), mPlayBlockTitle);
        cv.put(Columns.IS_ON_RAIN.getName(), mIsOnRain ? 1 : 0);
        cv.put(Columns.IS_RAIN_CONTROL.getName(), mIsRainControl ? 1 : 0);
        cv.put(Columns.IS_TEMPERATURE_CONTROL.getName(), mIsTemperatureControl ? 1 : 0);
        cv.put(Columns.IS_TEMPERATURE_GT_EQUAL.getName(), mIsTemperatureGTEqual ? 1 : 0);
        cv.put(Columns.TEMPERATURE.getName(), mTemperature);
        // A null date is replaced by a fixed timestamp parsed in the default zone and stored in
        // the same ISO form as real dates. The constructor can then read it back with the same
        // parse.
        cv.put(Columns.RELEASE_DATE.getName(), mReleaseDate == null ? DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss").parseDateTime("09/09/1966 00:00:00").toString() : mReleaseDate.toString());
        // The fallback expiration uses the same day as the release fallback but ends at 23:59:59,
        // so getExpirationDate turns it into midnight at the start of the next day.
        cv.put(Columns.EXPIRATION_DATE.getName(), mExpirationDate == null ? DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss").parseDateTime("09/09/1966 23:59:59").toString() : mExpirationDate.toString());
        cv.put(Columns.MONDAY.getName(), mMonday ? 1 : 0);
        cv.put(Columns.TUESDAY.getName(), mTuesday ? 1 : 0);
        cv.put(Columns.WEDNESDAY.getName(), mWednesday ? 1 : 0);
        cv.put(Columns.THURSDAY.getName(), mThursday ? 1 : 0);
        cv.put(Columns.FRIDAY.getName(), mFriday ? 1 : 0);
        cv.put(Columns.SATURDAY.getName(), mSaturday ? 1 : 0);
        cv.put(Columns.SUNDAY.getName(), mSunday ? 1 : 0);
        cv.put(Columns.FROM_TIME.getName(), mMFFromTime);
        cv.put(Columns.TO_TIME.getName(), mMFToTime);
        cv.put(Columns.STRETCH_MODE.getName(), mStretchMode);
        cv.put(Columns.ALERT_MODE.getName(), mIsPlayblockAlert ? 1 : 0);
        cv.put(Columns.EXCLUSIVE.getName(), mIsPlayblockExclusive ? 1 : 0);
        cv.put(Columns.LOCAL_FILE_PATH.getName(), mLocalFilePath);
        cv.put(Columns.SHA1_HASH.getName(), mMediaBarCode);
        cv.put(Columns.NO_MEDIA_FILES.getName(), mNoMediaFiles);
        cv.put(Columns.MEDIA_ARTISTS.getName(), mTrackArtist);
        cv.put(Columns.MEDIA_ALBUM.getName(), mTrackAlbum);
        cv.put(Columns.MEDIA_COVER.getName(), mTrackCover);
        cv.put(Columns.MEDIA_POPULARITY.getName(), mTrackPopularity);
        cv.put(Columns.MEDIA_PLAY_ORDER_DES.getName(), mPlayOrderDescription);
        cv.put(Columns.MEDIA_REPLAY_GAIN.getName(), mTrackReplayGain);
        cv.put(Columns.MEDIA_PEAK.getName(), mTrackPeak);
        cv.put(Columns.IS_EXPLICIT.getName(), mIsExplicit ? 1 : 0);
        cv.put(Columns.DESCRIPTION.getName(), mDescription);
        cv.put(Columns.IS_USEAUDIO.getName(), mIsUseAudio ? 1 : 0);
        cv.put(Columns.IS_LIVEOVERRIDE.getName(), mIsLiveOverride ? 1 : 0);
        cv.put(Columns.Url.getName(), mUrl);
        // A null rating time is stored as the start of the epoch day in the default zone rather
        // than as null, so the constructor never sees a null here.
        cv.put(Columns.LAST_UPDATED_RATING_TIME.getName(), mLastUpdatedRatingTime == null ? DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss").parseDateTime("01/01/1970 00:00:00").toString() : mLastUpdatedRatingTime.toString());
        cv.put(Columns.IS_FIRST_CALL.getName(), mIsFirstCall ? 1 : 0);
        return cv;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

}
