/*
 * Wraps the single LocationServiceHours object that Gson reads from GetLocationServiceHoursResult;
 * the getter returns that object itself, or null when the reply lacks the key.
 */
package net.dravavan.android.imsmediaplayer.common.model.network.dravavan;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import net.dravavan.android.imsmediaplayer.common.model.LocationServiceHours;

public class LocationServiceHourGetResult implements Serializable {

    @SerializedName("GetLocationServiceHoursResult")
    private LocationServiceHours mLocationServiceHour;

    public LocationServiceHours getLocationServiceHour() {
        return mLocationServiceHour;
    }
}
