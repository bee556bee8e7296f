/*
 * Mutable record of a customer and where a device sits: customer, group, group member, location
 * and channel ids, plus two names. Each field has a plain getter and setter, so code can fill it
 * by hand or let Gson map it from the snake_case keys. The ids are primitive longs, so a missing
 * key leaves 0 rather than null, and that cannot be told apart from a real zero id.
 */
package net.dravavan.android.imsmediaplayer.common.model.network.remote;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CustomerInfo implements Serializable {

    @SerializedName("customer_id")
    private long mCustomerId;

    @SerializedName("customer_name")
    private String mCustomerName;

    @SerializedName("group_id")
    private long mGroupId;

    @SerializedName("group_member_id")
    private long mGroupMemberId;

    @SerializedName("location_id")
    private long mLocationId;

    @SerializedName("channel_id")
    private long mChannelId;

    /**
     * Unlike the ids, this is a String, so an absent key reads as null.
     */
    @SerializedName("generated_device_name")
    private String mGeneratedDeviceName;

    public long getCustomerId() {
        return mCustomerId;
    }

    public void setCustomerId(long customerId) {
        mCustomerId = customerId;
    }

    public String getCustomerName() {
        return mCustomerName;
    }

    public void setCustomerName(String customerName) {
        mCustomerName = customerName;
    }

    public long getGroupId() {
        return mGroupId;
    }

    public void setGroupId(long groupId) {
        mGroupId = groupId;
    }

    public long getGroupMemberId() {
        return mGroupMemberId;
    }

    public void setGroupMemberId(long groupMemberId) {
        mGroupMemberId = groupMemberId;
    }

    public long getLocationId() {
        return mLocationId;
    }

    public void setLocationId(long locationId) {
        mLocationId = locationId;
    }

    public long getChannelId() {
        return mChannelId;
    }

    public void setChannelId(long channelId) {
        mChannelId = channelId;
    }

    public String getGeneratedDeviceName() {
        return mGeneratedDeviceName;
    }

    public void setGeneratedDeviceName(String generatedDeviceName) {
        mGeneratedDeviceName = generatedDeviceName;
    }

}
