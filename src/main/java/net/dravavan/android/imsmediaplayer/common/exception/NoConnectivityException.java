package net.dravavan.android.imsmediaplayer.common.exception;

import java.io.IOException;

/**
 * Thrown by the REST client when the device has no network connection. Retrofit hands it on as
 * the cause of a RetrofitError.
 */
public class NoConnectivityException extends IOException {

    public NoConnectivityException() {
        super("No network connection");
    }
}
