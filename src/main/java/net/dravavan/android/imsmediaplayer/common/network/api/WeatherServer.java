package net.dravavan.android.imsmediaplayer.common.network.api;

import net.dravavan.android.imsmediaplayer.common.model.network.WeatherData;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Path;

/**
 * The weather XML server (Retrofit 1.9 with SimpleXmlConverter). path is the file's path on the
 * server without its leading "/" (which the method's path gives), inner slashes kept.
 */
public interface WeatherServer {

    @GET("/{path}")
    void getWeatherData(@Path(value = "path", encode = false) String path, Callback<WeatherData> callback);
}
