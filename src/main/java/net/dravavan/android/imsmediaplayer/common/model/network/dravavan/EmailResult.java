/*
 * Gson reads the integer MailMachineInfoResult. If the key is absent, the field stays 0, which
 * getResult returns like any value other than 1.
 */
package net.dravavan.android.imsmediaplayer.common.model.network.dravavan;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class EmailResult implements Serializable {

    /**
     * 1 when the mail was sent.
     */
    @SerializedName("MailMachineInfoResult")
    private int mResult;

    public int getResult() {
        return mResult;
    }
}
