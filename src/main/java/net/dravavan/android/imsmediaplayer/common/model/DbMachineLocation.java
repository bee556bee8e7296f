package net.dravavan.android.imsmediaplayer.common.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The location a machine stands at, with its customer, as the content server returns it
 * (GetMachineLocation). Kept in MachineDbLocationBackFile.
 */
public class DbMachineLocation implements Serializable {

    @SerializedName("LocationID")
    private long mLocationID;

    @SerializedName("LocationName")
    private String mLocationName;

    @SerializedName("LocationDescription")
    private String mLocationDescription;

    @SerializedName("CustomerID")
    private long mCustomerID;

    @SerializedName("CustomerName")
    private String mCustomerName;

    @SerializedName("Address")
    private String mAddress;

    /**
     * First and last house number of the address, as numeric text.
     */
    @SerializedName("From")
    private String mFrom;

    @SerializedName("To")
    private String mTo;

    @SerializedName("Zip")
    private String mZip;

    @SerializedName("City")
    private String mCity;

    @SerializedName("Country")
    private String mCountry;

    @SerializedName("TimeInfo")
    private TimeInfoDTO mTimeInfo;

    public long getLocationID() {
        return mLocationID;
    }

    public String getLocationName() {
        return mLocationName;
    }

    public String getLocationDescription() {
        return mLocationDescription;
    }

    public long getCustomerID() {
        return mCustomerID;
    }

    public String getCustomerName() {
        return mCustomerName;
    }

    public String getAddress() {
        return mAddress;
    }

    /**
     * "0" when not given, so it always parses as a number.
     */
    public String getFrom() {
        return TextUtils.isEmpty(mFrom) ? "0" : mFrom;
    }

    /**
     * "0" when not given, so it always parses as a number.
     */
    public String getTo() {
        return TextUtils.isEmpty(mTo) ? "0" : mTo;
    }

    public String getZip() {
        return mZip;
    }

    public String getCity() {
        return mCity;
    }

    public String getCountry() {
        return mCountry;
    }

    public TimeInfoDTO getTimeInfo() {
        return mTimeInfo;
    }

    public static class TimeInfoDTO implements Serializable {

        /**
         * A Joda/IANA zone ID such as "Europe/Oslo".
         */
        @SerializedName("TimeZoneID")
        private String mTimeZoneID;

        public String getTimeZoneID() {
            return mTimeZoneID;
        }
    }
}
