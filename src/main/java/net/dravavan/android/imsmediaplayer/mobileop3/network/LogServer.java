/*
 * Retrofit interface whose one call posts a LogsInfo as the request body to /logs and reports the
 * outcome through the callback instead of a return value.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.network;

import net.dravavan.android.imsmediaplayer.mobileop3.model.LogsInfo;
import net.dravavan.android.imsmediaplayer.mobileop3.model.SendLogsResult;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;

/**
 * Receiver of the collected logcat lines (LogService).
 */
public interface LogServer {
    @POST("/logs")
    void sendLogs(@Body LogsInfo logsInfo, Callback<SendLogsResult> callback);
}
