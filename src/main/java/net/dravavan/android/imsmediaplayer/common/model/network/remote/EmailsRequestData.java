/*
 * Token request carrying a list of email addresses under emails. The field is final, but the list
 * is stored and returned as given, not copied, so its contents can still change.
 */
package net.dravavan.android.imsmediaplayer.common.model.network.remote;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class EmailsRequestData extends TokenRequestData implements Serializable {

    @SerializedName("emails")
    private final List<String> mEmails;

    public EmailsRequestData(double authToken, List<String> emails) {
        super(authToken);

        mEmails = emails;
    }

    public List<String> getEmails() {
        return mEmails;
    }
}
