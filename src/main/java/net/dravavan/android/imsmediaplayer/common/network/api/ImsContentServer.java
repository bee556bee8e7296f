package net.dravavan.android.imsmediaplayer.common.network.api;

import net.dravavan.android.imsmediaplayer.common.model.media.MediaPlanRequestData;
import net.dravavan.android.imsmediaplayer.common.model.media.MediaPlanResult;
import net.dravavan.android.imsmediaplayer.common.model.media.TidalMediaPlanResult;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.AuthChannelRequestData;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.AuthChannelResult;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.EmailRequestData;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.EmailResult;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.LocationGetChannelsRequestData;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.LocationGetChannelsResult;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.LocationServiceHourGetReqestData;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.LocationServiceHourGetResult;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.Location_GetWeatherInfoRequestData;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.Location_GetWeatherInfoResult;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.MachineApplicationAttributeSaveRequest;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.MachineLocationResult;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.MediaFileStatus;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.MediaPlanFilesStatusRequestData;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.PlayerChannelSaveRequest;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.PlayerChannelSaveResult;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.ScreenDesignsGetRequestData;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.ScreenDesignsGetResult;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.TidalFeedbackDataGetRequestData;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.TidalFeedbackGetResult;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.TidalFeedbackSaveRequest;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.WeatherUrlRequestData;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.WeatherUrlResult;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.auth.AuthorizeRequestData;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.auth.AuthorizeResult;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.config.GetPlayerConfigRequestData;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.config.GetPlayerConfigResult;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.config.PlayerConfigRequestData;
import net.dravavan.android.imsmediaplayer.common.model.network.remote.SavePlayerConfigResult;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.POST;

/**
 * The content server's JSON API (Retrofit 1.9). Every operation is a POST of its request to
 * /&lt;Operation&gt;, answered by {"&lt;Operation&gt;Result": ...}. The methods returning a result block
 * the calling thread; the others answer through the callback on the main thread.
 */
public interface ImsContentServer {

    @POST("/DB_Rad_Authorize2")
    AuthorizeResult authorize(@Body AuthorizeRequestData request);

    @POST("/MailMachineInfo")
    EmailResult mailMachineInfo(@Body EmailRequestData request);

    @POST("/Location_PlayersSave")
    SavePlayerConfigResult savePlayerConfig(@Body PlayerConfigRequestData request);

    @POST("/GetTidalTrackFeedback")
    TidalFeedbackGetResult getTidalTrackFeedback(@Body TidalFeedbackDataGetRequestData request);

    @POST("/DB_GetPlayerConfigsByMachine")
    GetPlayerConfigResult getPlayerConfig(@Body GetPlayerConfigRequestData request);

    @POST("/DB_GetPlayerConfigsByMachine")
    void getPlayerConfig(@Body GetPlayerConfigRequestData request, Callback<GetPlayerConfigResult> callback);

    @POST("/GetMachineLocation")
    void getMachineLocation(@Body GetPlayerConfigRequestData request, Callback<MachineLocationResult> callback);

    @POST("/GetWeatherData")
    void getWeatherData(@Body Location_GetWeatherInfoRequestData request, Callback<Location_GetWeatherInfoResult> callback);

    @POST("/GetWeatherUrl")
    void getWeatherUrl(@Body WeatherUrlRequestData request, Callback<WeatherUrlResult> callback);

    @POST("/GetMediaPlanForChanel")
    void getMediaPlanForChanel(@Body MediaPlanRequestData request, Callback<MediaPlanResult> callback);

    @POST("/GetTidalMediaPlanForChannel")
    void getTidalMediaPlanForChannel(@Body MediaPlanRequestData request, Callback<TidalMediaPlanResult> callback);

    @POST("/ReportMediaPlanFilesStatus")
    void reportMediaPlanFilesStatus(@Body MediaPlanFilesStatusRequestData request, Callback<Response> callback);

    @POST("/GetTidalFeedback")
    void getTidalFeedback(@Body TidalFeedbackDataGetRequestData request, Callback<TidalFeedbackGetResult> callback);

    @POST("/SaveTidalFeedback")
    void saveTidalFeedback(@Body TidalFeedbackSaveRequest request, Callback<Response> callback);

    @POST("/AuthenticateChannel")
    void authenticateChannel(@Body AuthChannelRequestData request, Callback<AuthChannelResult> callback);

    @POST("/GetLocationChannels")
    void getLocationChannels(@Body LocationGetChannelsRequestData request, Callback<LocationGetChannelsResult> callback);

    @POST("/SavePlayerChannel")
    void savePlayerChannel(@Body PlayerChannelSaveRequest request, Callback<PlayerChannelSaveResult> callback);

    @POST("/GetLocationServiceHours")
    void getLocationServiceHours(@Body LocationServiceHourGetReqestData request, Callback<LocationServiceHourGetResult> callback);

    @POST("/GetScreenDesigns")
    void getScreenDesigns(@Body ScreenDesignsGetRequestData request, Callback<ScreenDesignsGetResult> callback);

    /**
     * Reports one played TIDAL track.
     */
    @POST("/ReportTidalMediaPlayed")
    void reportTidalMediaPlayed(@Body MediaFileStatus request, Callback<Response> callback);

    /**
     * Sets one attribute of the machine application, e.g. 1125 = volume.
     */
    @POST("/SaveMachineApplicationAttribute")
    void saveMachineApplicationAttribute(@Body MachineApplicationAttributeSaveRequest request, Callback<Response> callback);
}
