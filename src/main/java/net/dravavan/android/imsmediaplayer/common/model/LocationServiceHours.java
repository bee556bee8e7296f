/*
 * Holds one location's service hours as a Gson-mapped, Serializable value: one from/to/day range,
 * a per-day open flag, per-day open and close time strings, and a round-the-clock flag. Each field
 * is filled from the JSON key named in its annotation, and the plain getters and setters read or
 * replace those values unchanged. Each open or close time getter instead substitutes a default
 * when its field is null or empty, and stores that default back into the field. The day flags, the
 * time strings and the 24/7 flag are independent, and nothing here checks one against another.
 */
package net.dravavan.android.imsmediaplayer.common.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LocationServiceHours implements Serializable {

	/**
	 * Has a getter but no setter, so it keeps whatever deserialization gave it, 0 when the key is
	 * absent.
	 */
	@SerializedName("ServiceHourID")
	private int mServiceHourID;
	/**
	 * Kept exactly as given; unlike the per-day times below, their getters apply no default.
	 */
	@SerializedName("FromTime")
	private String mFromTime;
	@SerializedName("ToTime")
	private String mToTime;
	@SerializedName("Day")
	private String mDay;

	/**
	 * These flags are false when their Is<Day>Open key is missing, and no time getter looks at
	 * them.
	 */
	@SerializedName("IsMonOpen")
	private boolean mIsMonday;
	@SerializedName("IsTueOpen")
	private boolean mIsTuesday;
	@SerializedName("IsWedOpen")
	private boolean mIsWednesday;
	@SerializedName("IsThuOpen")
	private boolean mIsThursday;
	@SerializedName("IsFriOpen")
	private boolean mIsFriday;
	@SerializedName("IsSatOpen")
	private boolean mIsSaturday;
	@SerializedName("IsSunOpen")
	private boolean mIsSunday;

	/**
	 * These are null when the JSON omits the key, which the matching getter then replaces with a
	 * default.
	 */
	@SerializedName("MonOpenTime")
	private String mMonOpenTime;
	@SerializedName("MonCloseTime")
	private String mMonCloseTime;
	@SerializedName("TueOpenTime")
	private String mTueOpenTime;
	@SerializedName("TueCloseTime")
	private String mTueCloseTime;
	@SerializedName("WedOpenTime")
	private String mWedOpenTime;
	@SerializedName("WedCloseTime")
	private String mWedCloseTime;
	@SerializedName("ThuOpenTime")
	private String mThuOpenTime;
	@SerializedName("ThuCloseTime")
	private String mThuCloseTime;
	@SerializedName("FriOpenTime")
	private String mFriOpenTime;
	@SerializedName("FriCloseTime")
	private String mFriCloseTime;
	@SerializedName("SatOpenTime")
	private String mSatOpenTime;
	@SerializedName("SatCloseTime")
	private String mSatCloseTime;
	@SerializedName("SunOpenTime")
	private String mSunOpenTime;
	@SerializedName("SunCloseTime")
	private String mSunCloseTime;
	/**
	 * The per-day time getters ignore this flag, so a caller has to check it on its own.
	 */
	@SerializedName("Is24_7")
	private boolean mIs24_7;
	
	/**
	 * Written as ISO 8601 durations: PT7H is seven hours and PT23H is twenty-three hours. Only the
	 * open-time getters use the first, and only the close-time getters use the second.
	 */
	private final static String DEFAULT_FROM_TIME_IN_ISO = "PT7H";
	private final static String DEFAULT_TO_TIME_IN_ISO = "PT23H";

	
	public String getDay() {
		return mDay;
	}

	public void setDay(String day) {
		mDay = day;
	}

	public String getFromTime() {
		return mFromTime;
	}

	public void setFromTime(String fromTime) {
		mFromTime = fromTime;
	}

	public String getToTime() {
		return mToTime;
	}

	public void setToTime(String toTime) {
		mToTime = toTime;
	}

	public int getServiceHourID() {
		return mServiceHourID;
	}

	public boolean isMonday() {
		return mIsMonday;
	}

	public boolean isTuesday() {
		return mIsTuesday;
	}

	public boolean isWednesday() {
		return mIsWednesday;
	}

	public boolean isThursday() {
		return mIsThursday;
	}

	public boolean isFriday() {
		return mIsFriday;
	}

	public boolean isSaturday() {
		return mIsSaturday;
	}

	public boolean isSunday() {
		return mIsSunday;
	}

	public String getMonOpenTime() {
		// TextUtils.isEmpty is true for both null and "", so a record without MonOpenTime returns
		// PT7H. Because the field is overwritten, a later serialization of this object carries
		// PT7H and not the gap.
		if (TextUtils.isEmpty(mMonOpenTime)) {
			mMonOpenTime = DEFAULT_FROM_TIME_IN_ISO;
		}
		return mMonOpenTime;
	}
	
	public String getMonCloseTime() {
		// Same pattern for the close time: an empty or missing MonCloseTime yields PT23H and is
		// stored.
		if (TextUtils.isEmpty(mMonCloseTime)) {
			mMonCloseTime = DEFAULT_TO_TIME_IN_ISO;
		}
		return mMonCloseTime;
	}

	/**
	 * Tuesday through Sunday repeat the Monday pattern with their own fields, so a change to the
	 * default rule has to be made in all fourteen time getters.
	 */
	public String getTueOpenTime() {
		if (TextUtils.isEmpty(mTueOpenTime)) {
			mTueOpenTime = DEFAULT_FROM_TIME_IN_ISO;
		}
		return mTueOpenTime;
	}

	public String getTueCloseTime() {
		if (TextUtils.isEmpty(mTueCloseTime)) {
			mTueCloseTime = DEFAULT_TO_TIME_IN_ISO;
		}
		return mTueCloseTime;
	}

	public String getWedOpenTime() {
		if (TextUtils.isEmpty(mWedOpenTime)) {
			mWedOpenTime = DEFAULT_FROM_TIME_IN_ISO;
		}
		return mWedOpenTime;
	}

	public String getWedCloseTime() {
		if (TextUtils.isEmpty(mWedCloseTime)) {
			mWedCloseTime = DEFAULT_TO_TIME_IN_ISO;
		}
		return mWedCloseTime;
	}

	public String getThuOpenTime() {
		if (TextUtils.isEmpty(mThuOpenTime)) {
			mThuOpenTime = DEFAULT_FROM_TIME_IN_ISO;
		}
		return mThuOpenTime;
	}

	public String getThuCloseTime() {
		if (TextUtils.isEmpty(mThuCloseTime)) {
			mThuCloseTime = DEFAULT_TO_TIME_IN_ISO;
		}
		return mThuCloseTime;
	}

	public String getFriOpenTime() {
		if (TextUtils.isEmpty(mFriOpenTime)) {
			mFriOpenTime = DEFAULT_FROM_TIME_IN_ISO;
		}
		return mFriOpenTime;
	}

	public String getFriCloseTime() {
		if (TextUtils.isEmpty(mFriCloseTime)) {
			mFriCloseTime = DEFAULT_TO_TIME_IN_ISO;
		}
		return mFriCloseTime;
	}

	public String getSatOpenTime() {
		if (TextUtils.isEmpty(mSatOpenTime)) {
			mSatOpenTime = DEFAULT_FROM_TIME_IN_ISO;
		}
		return mSatOpenTime;
	}

	public String getSatCloseTime() {
		if (TextUtils.isEmpty(mSatCloseTime)) {
			mSatCloseTime = DEFAULT_TO_TIME_IN_ISO;
		}
		return mSatCloseTime;
	}

	public String getSunOpenTime() {
		if (TextUtils.isEmpty(mSunOpenTime)) {
			mSunOpenTime = DEFAULT_FROM_TIME_IN_ISO;
		}
		return mSunOpenTime;
	}

	public String getSunCloseTime() {
		if (TextUtils.isEmpty(mSunCloseTime)) {
			mSunCloseTime = DEFAULT_TO_TIME_IN_ISO;
		}
		return mSunCloseTime;
	}
	
	public boolean is24_7() {
		return mIs24_7;
	}

	public void set24_7(boolean is24_7) {
		this.mIs24_7 = is24_7;
	}

	/**
	 * Setters store the value as is, including null or empty, and the matching getter swaps it for
	 * the default on its next call.
	 */
	public void setMonOpenTime(String monOpenTime) {
		this.mMonOpenTime = monOpenTime;
	}

	public void setMonCloseTime(String monCloseTime) {
		this.mMonCloseTime = monCloseTime;
	}

	public void setTueOpenTime(String tueOpenTime) {
		this.mTueOpenTime = tueOpenTime;
	}

	public void setTueCloseTime(String tueCloseTime) {
		this.mTueCloseTime = tueCloseTime;
	}

	public void setWedOpenTime(String wedOpenTime) {
		this.mWedOpenTime = wedOpenTime;
	}

	public void setWedCloseTime(String wedCloseTime) {
		this.mWedCloseTime = wedCloseTime;
	}

	public void setThuOpenTime(String thuOpenTime) {
		this.mThuOpenTime = thuOpenTime;
	}

	public void setThuCloseTime(String thuCloseTime) {
		this.mThuCloseTime = thuCloseTime;
	}

	public void setFriOpenTime(String friOpenTime) {
		this.mFriOpenTime = friOpenTime;
	}

	public void setFriCloseTime(String friCloseTime) {
		this.mFriCloseTime = friCloseTime;
	}

	public void setSatOpenTime(String satOpenTime) {
		this.mSatOpenTime = satOpenTime;
	}

	public void setSatCloseTime(String satCloseTime) {
		this.mSatCloseTime = satCloseTime;
	}

	public void setSunOpenTime(String sunOpenTime) {
		this.mSunOpenTime = sunOpenTime;
	}

	public void setSunCloseTime(String sunCloseTime) {
		this.mSunCloseTime = sunCloseTime;
	}

	public void setIsMonday(boolean isMonday) {
		this.mIsMonday = isMonday;
	}

	public void setIsTuesday(boolean isTuesday) {
		this.mIsTuesday = isTuesday;
	}

	public void setIsWednesday(boolean isWednesday) {
		this.mIsWednesday = isWednesday;
	}

	public void setIsThursday(boolean isThursday) {
		this.mIsThursday = isThursday;
	}

	public void setIsFriday(boolean isFriday) {
		this.mIsFriday = isFriday;
	}

	public void setIsSaturday(boolean isSaturday) {
		this.mIsSaturday = isSaturday;
	}

	public void setIsSunday(boolean isSunday) {
		this.mIsSunday = isSunday;
	}

}
