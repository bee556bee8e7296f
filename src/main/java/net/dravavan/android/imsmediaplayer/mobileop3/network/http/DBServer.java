/*
 * Runs a small HTTP API for remote control and inspection of the player. serve picks a handler by
 * HTTP method, and handleGetRequest and handlePostRequest map the URI through the ApiGetMethod and
 * ApiPostMethod enums to one handler per endpoint. Most POST handlers parse a JSON body with the
 * shared Gson, require API version 610 and check the auth token against mAuthorizedTokens, which
 * authenticate fills and logout empties, with every change saved through PreferencesManager. Work
 * that touches the player is posted to the main looper, often as bus events, while the reply is
 * built at once; exceptions become JSON error responses.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.network.http;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.dravavan.android.imsmediaplayer.common.model.AssetInfo;
import net.dravavan.android.imsmediaplayer.common.model.DbMachineLocation;
import net.dravavan.android.imsmediaplayer.common.model.MachineDbLocationBackFile;
import net.dravavan.android.imsmediaplayer.common.model.PlayerCommand;
import net.dravavan.android.imsmediaplayer.common.model.PlayerConfigBackFile;
import net.dravavan.android.imsmediaplayer.common.model.TidalRemote;
import net.dravavan.android.imsmediaplayer.common.model.WeatherDataBackFile;
import net.dravavan.android.imsmediaplayer.common.model.config.PlayerConfig;
import net.dravavan.android.imsmediaplayer.common.model.config.PlayerConfigDTO;
import net.dravavan.android.imsmediaplayer.common.model.media.MediaInfo;
import net.dravavan.android.imsmediaplayer.common.model.media.MediaPlanInfo;
import net.dravavan.android.imsmediaplayer.common.model.network.WeatherData;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.AssetSaveRequestData;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.EmailRequestData;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.EmailResult;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.auth.AuthorizeRequestData;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.auth.AuthorizeResult;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.config.PlayerConfigRequestData;
import net.dravavan.android.imsmediaplayer.common.model.network.remote.ApiError;
import net.dravavan.android.imsmediaplayer.common.model.network.remote.AuthenticateRequestData;
import net.dravavan.android.imsmediaplayer.common.model.network.remote.AuthenticateResult;
import net.dravavan.android.imsmediaplayer.common.model.network.remote.CommandRequestData;
import net.dravavan.android.imsmediaplayer.common.model.network.remote.CommandResultData;
import net.dravavan.android.imsmediaplayer.common.model.network.remote.CrashResult;
import net.dravavan.android.imsmediaplayer.common.model.network.remote.CustomerInfo;
import net.dravavan.android.imsmediaplayer.common.model.network.remote.DisableMonitorRequestData;
import net.dravavan.android.imsmediaplayer.common.model.network.remote.DisableMonitorResultData;
import net.dravavan.android.imsmediaplayer.common.model.network.remote.EmailsRequestData;
import net.dravavan.android.imsmediaplayer.common.model.network.remote.LogoutResult;
import net.dravavan.android.imsmediaplayer.common.model.network.remote.MonitorInfoResult;
import net.dravavan.android.imsmediaplayer.common.model.network.remote.PreviewRequestData;
import net.dravavan.android.imsmediaplayer.common.model.network.remote.SaveConfigResult;
import net.dravavan.android.imsmediaplayer.common.model.network.remote.SavePlayerConfigRequestData;
import net.dravavan.android.imsmediaplayer.common.model.network.remote.SavePlayerConfigResult;
import net.dravavan.android.imsmediaplayer.common.model.network.remote.ShowIdRequestData;
import net.dravavan.android.imsmediaplayer.common.model.network.remote.ShowIdResultData;
import net.dravavan.android.imsmediaplayer.common.model.network.remote.TokenRequestData;
import net.dravavan.android.imsmediaplayer.common.network.api.ImsContentServer;
import net.dravavan.android.imsmediaplayer.common.settings.PreferencesManager;
import net.dravavan.android.imsmediaplayer.common.utils.FileUtils;
import net.dravavan.android.imsmediaplayer.common.utils.GpuUtils;
import net.dravavan.android.imsmediaplayer.common.utils.NetworkUtils;
import net.dravavan.android.imsmediaplayer.common.utils.SystemUtils;
import net.dravavan.android.imsmediaplayer.common.utils.Utils;
import net.dravavan.android.imsmediaplayer.common.utils.parser.DotNetDateTimeAdapter;
import net.dravavan.android.imsmediaplayer.mobileop3.PlayerApp;
import net.dravavan.android.imsmediaplayer.mobileop3.R;
import net.dravavan.android.imsmediaplayer.mobileop3.db.table.MediaPlanTable;
import net.dravavan.android.imsmediaplayer.mobileop3.event.DisableMonitorEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.event.PlayerCommandEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.event.SetTrackVolumeEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.event.ShowIdEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.utils.AssetUtils;
import net.dravavan.android.imsmediaplayer.mobileop3.utils.L;

import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * Extends NanoHTTPD, whose constructor receives the listening port; serve is called for each
 * incoming request.
 */
public class DBServer extends NanoHTTPD {
    /**
     * JPEG quality passed to Bitmap.compress in getPreview when the request gives none. On POST, a
     * quality of 0 or less also falls back to it.
     */
    private final static int DEFAULT_PREVIEW_QUALITY = 90;
    /**
     * Lifetime of a stored token: 12 hours, which is 43,200,000 ms, counted from the last time
     * storeAuthToken recorded that token.
     */
    private final static long TOKEN_VALID_TIME = TimeUnit.HOURS.toMillis(12);
    /**
     * Delay in milliseconds before the RESET, REBOOT, KILL and crash runnables run. Without it,
     * the restart or kill could happen before serve has returned the reply for the request.
     */
    private static final long COMMAND_OFFSET = 3000;
    private static final String MIME_TYPE_JSON = "application/json";
    private static final String MIME_TYPE_MP4_AUDIO = "audio/mp4";

    /**
     * Query-parameter name that the GET handlers getCustomerInfo and getWiMPTrack read the
     * client's API version from, because GET requests have no JSON body.
     */
    public static final String API_VERSION = "api_version";

    private final Context mContext;
    /**
     * Bound to the main looper, so bus posts and app calls made from request handling run on the
     * main thread, whichever thread serve is called on.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * DotNetDateTimeAdapter lets DateTime fields be read from and written to request and reply
     * JSON; this one instance serves every handler.
     */
    private final Gson mGson;
    private final ImsContentServer mImsContentServer;

    /**
     * Maps each issued token to the millisecond time it was stored. Lookups need the exact same
     * double value. It is touched only through the three synchronized token methods, which also
     * write the whole map back to preferences.
     */
    private Map<Double, Long> mAuthorizedTokens;

    /**
     * Restores tokens saved by an earlier run, so clients that are already logged in stay valid
     * across restarts. It also registers on the app bus, and finalize undoes that registration.
     */
    public DBServer(Context context, int port) {
        super(port);
        mContext = context;
        mAuthorizedTokens = PreferencesManager.getInstance().getAuthTokens();
        // PreferencesManager may return no map when nothing has been saved yet. An empty map keeps
        // the token methods from failing on null.
        if (mAuthorizedTokens == null) {
            mAuthorizedTokens = new HashMap<>();
        }
        mGson = new GsonBuilder()
                .registerTypeAdapter(DateTime.class, new DotNetDateTimeAdapter())
                .create();
        mImsContentServer = PlayerApp.getInstance().getImsContentServer();
        PlayerApp.getInstance().getBus().register(this);
    }

    /**
     * Routes GET and POST to their dispatchers. OPTIONS gets a 200 JSON reply so that cross-origin
     * preflight requests succeed, and any other method gets 405.
     */
    @Override
    public Response serve(IHTTPSession session) {
        Method method = session.getMethod();
        String uri = session.getUri();
        L.d(method + " '" + uri + "' ");

        Response response;
        switch (method) {
            case GET:
                response = handleGetRequest(session);
                break;
            case POST:
                response = handlePostRequest(session);
                break;
            case OPTIONS:
                response = get200OK();
                break;
            default:
                L.w("Unsupported method: " + method);
                response = getUnsupportedMethodError();
                break;
        }
        if (response == null) { // the favicon, or no preview without a player screen
            response = getForbiddenError();
        }

        // Added to every response, errors included, so that pages loaded from any origin can call
        // this API and read the replies.
        response.addHeader("Access-Control-Allow-Origin", "*");
        response.addHeader("Access-Control-Allow-Methods", "POST, GET, OPTIONS");
        response.addHeader("Access-Control-Allow-Headers", "Content-Type");

        return response;
    }

    /**
     * Removes this server from the bus when it is collected. The call is posted to the main looper
     * rather than made on the thread that runs finalize.
     */
    @Override
    protected void finalize() throws Throwable {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                PlayerApp.getInstance().getBus().unregister(DBServer.this);
            }
        });
        super.finalize();
    }

    /**
     * Dispatcher for GET requests. GET_PREVIEW is answered 403 here, so a preview can only be
     * fetched by POST. FAVICON leaves the response null, which serve turns into 403, and an
     * unknown path gets 405.
     */
    private Response handleGetRequest(IHTTPSession session) {
        Method method = session.getMethod();
        String uri = session.getUri();

        Response response = null;
        // The URI is compared case-insensitively with each enum path. Anything that matches none
        // of them becomes UNKNOWN and falls to the default case.
        ApiGetMethod apiMethod = ApiGetMethod.getApiMethodByName(uri);
        switch (apiMethod) {
            case ROOT:
                response = getSupportedMethods(method);
                break;
            case FAVICON:
                break;
            case GET_CUSTOMER_INFO:
                response = getCustomerInfo(session);
                break;
            case GET_PREVIEW:
                response = getForbiddenError();
                break;
            case GET_WIMP_FILE:
                response = getWiMPTrack(session);
                break;
            default:
                L.w("Unsupported api method: " + uri);
                response = getUnsupportedMethodError();
                break;
        }

        return response;
    }

    /**
     * Dispatcher for POST requests. Each case hands the whole session to its handler, which reads
     * the body itself. An unmatched path gets 405.
     */
    private Response handlePostRequest(IHTTPSession session) {
        Method method = session.getMethod();
        String uri = session.getUri();

        Response response = null;
        ApiPostMethod apiMethod = ApiPostMethod.getApiMethodByName(uri);
        switch (apiMethod) {
            case ROOT:
                response = getSupportedMethods(method);
                break;
            case AUTHENTICATE:
                response = authenticate(session);
                break;
            case LOGOUT:
                response = logout(session);
                break;
            case SEND_COMMAND:
                response = sendCommand(session);
                break;
            case SEND_EMAIL:
                response = sendEmail(session);
                break;
            case SAVE_CONFIG:
                response = saveConfig(session);
                break;
            case SHOW_ID:
                response = showId(session);
                break;
            case DISABLE_MONITOR:
                response = disableMonitor(session);
                break;
            case GET_MONITOR_INFO:
                response = getMonitorInfo(session);
                break;
            case GET_MEDIA_PLAN:
                response = getMediaPlanInfo(session);
                break;
            case GET_ASSET_INFO:
                response = getAssetInfo(session);
                break;
            case GET_PREVIEW:
                response = getPreview(session);
                break;
            case GET_TIDAL_REMOTE_DATA:
                response = getTidalRemoteData(session);
                break;
            case GET_TIDAL_REMOTE_SET_VOLUME:
                response = setTrackVolume(session);
                break;
            case CRASH:
                response = makeCrash(session);
                break;
            default:
                L.w("Unsupported api method: " + uri);
                response = getUnsupportedMethodError();
                break;
        }

        return response;
    }

    /**
     * Returns 403 for any method; ROOT requests by both GET and POST end here.
     */
    private Response getSupportedMethods(Method method) {
        return getForbiddenError();
    }

//////////// Processing FUNCTIONS start here ///////////////////

    private Response getCustomerInfo(IHTTPSession session) {
        // Needs no token, only the api_version query parameter. If the parameter is missing, the
        // mismatch message reports -1 as the client's version. A value that is not a number makes
        // parseInt throw, and the catch answers 500.
        try {
            Response response;
            if (!session.getParms().containsKey(API_VERSION)) {
                response = getApiVersionMismatch(-1);
            } else {
                int apiVersion = Integer.parseInt(session.getParms().get(API_VERSION));
                if (apiVersion != 610) {
                    response = getApiVersionMismatch(apiVersion);
                } else {
                    PlayerConfig playerConfig = PlayerConfigBackFile.getInstance().getPlayerConfig();

                    DbMachineLocation machineLocation = MachineDbLocationBackFile.getInstance().getDbMachineLocation();
                    // When no machine location is stored, the customer and location ids are 0 and
                    // the name is empty. Without a player config the channel id is 0, so the reply
                    // always has every field.
                    long customerId = machineLocation != null ? machineLocation.getCustomerID() : 0;
                    String customerName = machineLocation != null ? machineLocation.getCustomerName() : "";
                    // Group ids come from preferences rather than from the config; saveConfig
                    // writes them after a successful save call.
                    long groupId = PreferencesManager.getInstance().getGroupId();
                    long groupMemberId = PreferencesManager.getInstance().getGroupMemberId();
                    long locationId = machineLocation != null ? machineLocation.getLocationID() : 0;
                    long channelId = playerConfig != null ? playerConfig.getChannelId() : 0;
                    String generatedDeviceName = Utils.generateDeviceName();

                    CustomerInfo customerInfo = new CustomerInfo();
                    customerInfo.setCustomerId(customerId);
                    customerInfo.setCustomerName(customerName);
                    customerInfo.setGroupId(groupId);
                    customerInfo.setGroupMemberId(groupMemberId);
                    customerInfo.setLocationId(locationId);
                    customerInfo.setChannelId(channelId);
                    customerInfo.setGeneratedDeviceName(generatedDeviceName);

                    String customerInfoJson = mGson.toJson(customerInfo);
                    response = new Response(customerInfoJson);
                }
            }
            return response;
        } catch (Exception e) {
            L.e("Error", e);
        }
        return getInternalServerError();
    }

    private Response getWiMPTrack(final IHTTPSession session) {
        try {
            Response response;
            L.v("getWiMPTrack: 1");
            if (!session.getParms().containsKey(API_VERSION)) {
                L.v("getApiVersionMismatch: 1");
                response = getApiVersionMismatch(-1);
            } else {
                L.v("getWiMPTrack: 2");
                int apiVersion = Integer.parseInt(session.getParms().get(API_VERSION));
                if (apiVersion != 610) {
                    L.v("getApiVersionMismatch: 2");
                    response = getApiVersionMismatch(apiVersion);
                } else {
                    if ("127.0.0.1".equals(session.getHeaders().get("remote-addr"))) {
                        L.v("getWiMPTrack: 3");
                        // An empty or unset path means there is nothing to play, so the request
                        // gets 403.
                        if (!TextUtils.isEmpty(PlayerApp.getInstance().getWiMPPath())) {
                            L.v("getWiMPTrack: 3.1");
                            File wimpFile = new File(PlayerApp.getInstance().getWiMPPath());
                            if (wimpFile.exists()) {
                                L.v("getWiMPTrack: 3.1.1");

                                // The first read fills this buffer from the start of the file.
                                // That leaves fis positioned after those bytes, so the stream
                                // below continues straight from there.
                                byte[] buf = new byte[528];

                                FileInputStream fis = new FileInputStream(wimpFile);
                                fis.read(buf);

                                // only the encrypted head is decrypted, the rest is streamed as is
                                buf = FileUtils.decrypt(buf);

                                // The body is the decrypted head followed by the rest of fis. The
                                // declared length is the file length minus 16; a 1,000,000-byte
                                // file is announced as 999,984 bytes.
                                response = new Response(NanoHTTPD.Response.Status.OK, MIME_TYPE_MP4_AUDIO,
                                        new SequenceInputStream(new ByteArrayInputStream(buf), fis),
                                        wimpFile.length() - 16
                                );
                            } else {
                                L.v("getWiMPTrack: 3.2");
                                // A path whose file no longer exists is cleared. Later requests
                                // then stop at the empty-path check instead of probing the file
                                // again.
                                PlayerApp.getInstance().setWiMPPath(null);
                                response = getForbiddenError();
                            }
                        } else {
                            L.v("getWiMPTrack: 3.3");
                            response = getForbiddenError();
                        }
                    } else {
                        L.v("getWiMPTrack: 4");
                        response = getForbiddenError();
                    }
                }
            }
            return response;
        } catch (Exception e) {
            L.e("Error", e);
        }
        return getInternalServerError();
    }

    /**
     * Issues or renews a token. A positive token in the request is renewed only if it is still
     * valid. Otherwise, including a token of 0, the user name and password are sent to the content
     * server. Either way the token is stored with the current time, so renewing restarts its
     * 12-hour window.
     */
    private Response authenticate(IHTTPSession session) {
        try {
            String requestData = getRequestBody(session);
            // Gson returns null for an empty body, and that case is answered as 400 before any
            // field is read.
            AuthenticateRequestData request = mGson.fromJson(requestData, AuthenticateRequestData.class);
            if (request == null) {
                return getBadRequestError();
            }
            int apiVersion = request.getApiVersion();
            if (apiVersion != 610) {
                return getApiVersionMismatch(apiVersion);
            }

            double authToken;
            if (request.getAuthToken() > 0d) {
                if (!isTokenValid(request.getAuthToken())) {
                    return getInvalidTokenError();
                }
                authToken = request.getAuthToken();
            } else {
                AuthorizeRequestData authorizeData = new AuthorizeRequestData(request.getUserName(), request.getPassword());
                AuthorizeResult authorizeResult = mImsContentServer.authorize(authorizeData);
                authToken = authorizeResult.getAuthToken();
                if (authToken < 0) { // the content server refused the login
                    return getInvalidTokenError();
                }
            }
            // Stores the token and saves the whole map, so it is accepted by isTokenValid on later
            // requests and survives a restart.
            storeAuthToken(authToken);

            AuthenticateResult authenticateResult = new AuthenticateResult(authToken);
            String authenticateResultJson = mGson.toJson(authenticateResult);
            return new Response(authenticateResultJson);
        } catch (Exception e) {
            L.e("Error authorizing user.", e);
        }
        return getInternalServerError();
    }

    /**
     * Drops a valid token from the map and from preferences. Any request that uses it afterwards
     * gets 401. An expired or unknown token is answered 401 rather than being removed.
     */
    private Response logout(IHTTPSession session) {
        try {
            String requestData = getRequestBody(session);
            TokenRequestData request = mGson.fromJson(requestData, TokenRequestData.class);
            if (request == null) {
                return getBadRequestError();
            }

            int apiVersion = request.getApiVersion();
            if (apiVersion != 610) {
                return getApiVersionMismatch(apiVersion);
            }
            if (!isTokenValid(request.getAuthToken())) {
                return getInvalidTokenError();
            }
            removeAuthToken(request.getAuthToken());

            LogoutResult logoutResult = new LogoutResult(true);
            String logoutResultJson = mGson.toJson(logoutResult);
            return new Response(logoutResultJson);
        } catch (Exception e) {
            L.e("Error", e);
        }
        return getInternalServerError();
    }

    /**
     * Checks only the token, not the API version, then maps the numeric command to a
     * PlayerCommand. An id with no case below gets 400. The reply reports the result flag set by
     * the chosen case.
     */
    private Response sendCommand(IHTTPSession session) {
        try {
            String requestData = getRequestBody(session);
            CommandRequestData request = mGson.fromJson(requestData, CommandRequestData.class);
            if (request == null) {
                return getBadRequestError();
            }
            if (!isTokenValid(request.getAuthToken())) {
                return getInvalidTokenError();
            }

            int commandId = request.getCommand();
            final PlayerCommand command = PlayerCommand.getCommandById(commandId);
            boolean result;
            switch (command) {
                // RESET and KILL are delayed by COMMAND_OFFSET, so the player restarts or the app
                // ends after this reply has been returned.
                case RESET:
                    result = true;
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PlayerApp.getInstance().restartPlayer(false);
                        }
                    }, COMMAND_OFFSET);
                    break;
                case REBOOT:
                    // The reported result is whether the device is rooted, so a client sees false
                    // on devices without root.
                    result = SystemUtils.isRooted();
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                        }
                    }, COMMAND_OFFSET);
                    break;
                case KILL:
                    result = true;
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PlayerApp.getInstance().killApp();
                        }
                    }, COMMAND_OFFSET);
                    break;
                // PLAY, PAUSE, NEXT, MUTE and UNMUTE are posted at once as a PlayerCommandEvent
                // carrying the command; the bus subscribers decide what each one does.
                case PLAY:
                    result = true;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            PlayerApp.getInstance().getBus().post(new PlayerCommandEvent(command));
                        }
                    });
                    break;
                case PAUSE:
                    result = true;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            PlayerApp.getInstance().getBus().post(new PlayerCommandEvent(command));
                        }
                    });
                    break;
                case NEXT:
                    result = true;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            PlayerApp.getInstance().getBus().post(new PlayerCommandEvent(command));
                        }
                    });
                    break;
                case MUTE:
                    result = true;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            PlayerApp.getInstance().getBus().post(new PlayerCommandEvent(command));
                        }
                    });
                    break;
                case UNMUTE:
                    result = true;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            PlayerApp.getInstance().getBus().post(new PlayerCommandEvent(command));
                        }
                    });
                    break;
                default:
                    String message = "Unknown command, id: " + commandId;
                    L.w(message);
                    return getBadRequestError();
            }

            CommandResultData commandResult = new CommandResultData(result);
            String commandResultJson = mGson.toJson(commandResult);
            return new Response(commandResultJson);
        } catch (Exception e) {
            L.e("Error authorizing user.", e);
        }
        return getInternalServerError();
    }

    /**
     * Reads the body with org.json rather than Gson and needs no token or version. A missing or
     * non-integer "volume" throws JSONException, and the catch answers 500. The level is passed on
     * in a SetTrackVolumeEvent, with false as the second argument.
     */
    private Response setTrackVolume(IHTTPSession session) {
        try {
            final String requestData = getRequestBody(session);
            final JSONObject jsonObject = new JSONObject(requestData);
            final int volume = jsonObject.getInt("volume");

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    PlayerApp.getInstance().getBus().post(new SetTrackVolumeEvent(volume, false));
                }
            });

            // The reply body is empty; the client learns only that the volume event was queued.
            return new Response("");
        } catch (Exception e) {
            L.e("Error authorizing user.", e);
        }
        return getInternalServerError();
    }

    /**
     * Asks the content server to mail a report of this machine to the addresses in the request.
     * The report carries the current config, every media-plan row and the asset info, and the
     * reply is true only if the server's result equals 1. With no player config stored,
     * getMachineApplicationId throws NullPointerException and the reply is 500.
     */
    private Response sendEmail(IHTTPSession session) {
        try {
            String requestData = getRequestBody(session);
            EmailsRequestData request = mGson.fromJson(requestData, EmailsRequestData.class);
            if (request == null) {
                return getBadRequestError();
            }
            int apiVersion = request.getApiVersion();
            if (apiVersion != 610) {
                return getApiVersionMismatch(apiVersion);
            }
            if (!isTokenValid(request.getAuthToken())) {
                return getInvalidTokenError();
            }

            // send report via email
            PlayerConfig playerConfig = PlayerConfigBackFile.getInstance().getPlayerConfig();
            // Every row of the media-plan table becomes one MediaInfo. The list is sized from the
            // row count, and the cursor is closed once all rows are read.
            Cursor mediaPlanCursor = mContext.getContentResolver().query(MediaPlanTable.CONTENT_URI, null, null, null, null, null);
            ArrayList<MediaInfo> mediaInfos = new ArrayList<>(mediaPlanCursor.getCount());
            while (mediaPlanCursor.moveToNext()) {
                mediaInfos.add(new MediaInfo(mediaPlanCursor));
            }
            mediaPlanCursor.close();
            AssetSaveRequestData.MachineAsset asset = AssetUtils.getAssetInfo(mContext);

            EmailRequestData data = new EmailRequestData();
            data.setAuthToken(request.getAuthToken());
            data.setMachineApplicationId(playerConfig.getMachineApplicationId());
            data.setMachineName(playerConfig.getMachineName());
            data.setMailLocalData(true);
            data.setEmails(request.getEmails());
            data.setLocalConfig(playerConfig);
            data.setLocalMediaplan(mediaInfos);
            data.setLocalAssets(asset);

            EmailResult emailResult = mImsContentServer.mailMachineInfo(data);

            // return result
            DisableMonitorResultData resultData = new DisableMonitorResultData(emailResult.getResult() == 1);
            String resultJson = mGson.toJson(resultData);
            return new Response(resultJson);
        } catch (Exception e) {
            L.e("Error", e);
        }
        return getInternalServerError();
    }

    /**
     * Forwards the client's player config to the content server after overwriting a few fields
     * with local values: the audio device is "Default", auto-positioning is on, and the model is
     * the device's. Position and size come from the current monitor resolution when one is
     * available. The reply carries the server's save flag.
     */
    private Response saveConfig(IHTTPSession session) {
        try {
            String requestData = getRequestBody(session);
            SavePlayerConfigRequestData savePlayerConfigRequest = mGson.fromJson(requestData, SavePlayerConfigRequestData.class);
            if (savePlayerConfigRequest == null) {
                return getBadRequestError();
            }
            int apiVersion = savePlayerConfigRequest.getApiVersion();
            if (apiVersion != 610) {
                return getApiVersionMismatch(apiVersion);
            }
            if (!isTokenValid(savePlayerConfigRequest.getAuthToken())) {
                return getInvalidTokenError();
            }
            final PlayerConfigDTO playerConfigDTO = savePlayerConfigRequest.getPlayerConfig();
            playerConfigDTO.setAudioDevice("Default");
            playerConfigDTO.setAutoPosition(true);

            playerConfigDTO.setModel(android.os.Build.MODEL);

            // When no resolution is available, the client-supplied position and size are sent
            // unchanged.
            MonitorInfoResult.Resolution resolution = getResolution();
            if (resolution != null) {
                playerConfigDTO.setPositionX(resolution.getX());
                playerConfigDTO.setPositionY(resolution.getY());
                playerConfigDTO.setPositionW(resolution.getWidth());
                playerConfigDTO.setPositionH(resolution.getHeight());
            }

            PlayerConfigRequestData playerConfigRequestData = new PlayerConfigRequestData(savePlayerConfigRequest.getAuthToken(),
                    savePlayerConfigRequest.getApplicationId(), playerConfigDTO);
            SavePlayerConfigResult savePlayerConfigResult = mImsContentServer.savePlayerConfig(playerConfigRequestData);

            SaveConfigResult saveConfigResult = new SaveConfigResult(savePlayerConfigResult.isPlayersSaveResult());

            // Runs after the server call whatever the save flag was. It stores the group ids from
            // the sent config and starts the app's services on the main thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    PreferencesManager.getInstance().setGroupId(playerConfigDTO.getGroupId());
                    PreferencesManager.getInstance().setGroupMemberId(playerConfigDTO.getGroupMemberId());
                    PlayerApp.getInstance().startServices();
                }
            });

            String resultJson = mGson.toJson(saveConfigResult);
            return new Response(resultJson);
        } catch (Exception e) {
            L.e("Error saving config", e);
        }
        return getInternalServerError();
    }

    /**
     * Returns null when there is no player info provider or it has no monitor info; saveConfig
     * then keeps the client's position values.
     */
    private MonitorInfoResult.Resolution getResolution() {
        PlayerApp.PlayerInfoProvider playerInfoProvider = PlayerApp.getInstance().getPlayerInfoProvider();
        if (playerInfoProvider != null) {
            MonitorInfoResult monitorInfo = playerInfoProvider.getMonitorInfo();
            if (monitorInfo != null) {
                return monitorInfo.getResolution();
            }
        }
        return null;
    }

    /**
     * Returns the provider's monitor info as JSON after the version and token checks. When there
     * is no provider or no info, Gson writes the literal null as the body.
     */
    private Response getMonitorInfo(IHTTPSession session) {
        try {
            String requestData = getRequestBody(session);
            TokenRequestData request = mGson.fromJson(requestData, TokenRequestData.class);
            if (request == null) {
                return getBadRequestError();
            }

            int apiVersion = request.getApiVersion();
            if (apiVersion != 610) {
                return getApiVersionMismatch(apiVersion);
            }
            if (!isTokenValid(request.getAuthToken())) {
                return getInvalidTokenError();
            }

            PlayerApp.PlayerInfoProvider playerInfoProvider = PlayerApp.getInstance().getPlayerInfoProvider();
            MonitorInfoResult monitorInfo = playerInfoProvider != null ? playerInfoProvider.getMonitorInfo() : null;
            String monitorInfoJson = mGson.toJson(monitorInfo);
            return new Response(monitorInfoJson);
        } catch (Exception e) {
            L.e("Error", e);
        }
        return getInternalServerError();
    }

    /**
     * Asks the player, through a ShowIdEvent, to show the requested id for the given duration. The
     * reply is always true once the checks pass, since the event is only queued here.
     */
    private Response showId(IHTTPSession session) {
        try {
            String requestData = getRequestBody(session);
            final ShowIdRequestData request = mGson.fromJson(requestData, ShowIdRequestData.class);
            if (request == null) {
                return getBadRequestError();
            }

            int apiVersion = request.getApiVersion();
            if (apiVersion != 610) {
                return getApiVersionMismatch(apiVersion);
            }
            if (!isTokenValid(request.getAuthToken())) {
                return getInvalidTokenError();
            }

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    PlayerApp.getInstance().getBus().post(new ShowIdEvent(request.getShowId(), request.getDuration()));
                }
            });

            ShowIdResultData showIdResult = new ShowIdResultData(true);
            String resultJson = mGson.toJson(showIdResult);
            return new Response(resultJson);
        } catch (Exception e) {
            L.e("Error saving config", e);
        }
        return getInternalServerError();
    }

    /**
     * Posts a DisableMonitorEvent with the requested duration only when PlayerApp reports admin as
     * active. Otherwise nothing is posted and the reply is false.
     */
    private Response disableMonitor(IHTTPSession session) {
        try {
            String requestData = getRequestBody(session);
            final DisableMonitorRequestData request = mGson.fromJson(requestData, DisableMonitorRequestData.class);
            if (request == null) {
                return getBadRequestError();
            }

            int apiVersion = request.getApiVersion();
            if (apiVersion != 610) {
                return getApiVersionMismatch(apiVersion);
            }
            if (!isTokenValid(request.getAuthToken())) {
                return getInvalidTokenError();
            }

            boolean result;
            PlayerApp playerApp = PlayerApp.getInstance();
            if (playerApp.isAdminActive()) {
                result = true;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        PlayerApp.getInstance().getBus().post(new DisableMonitorEvent(request.getDuration()));
                    }
                });
            } else {
                result = false;
            }

            DisableMonitorResultData resultData = new DisableMonitorResultData(result);
            String resultJson = mGson.toJson(resultData);
            return new Response(resultJson);
        } catch (Exception e) {
            L.e("Error saving config", e);
        }
        return getInternalServerError();
    }

    /**
     * Returns the channel name and every media-plan row after the version and token checks. When
     * no player config exists, the channel name is empty.
     */
    private Response getMediaPlanInfo(IHTTPSession session) {
        try {
            String requestData = getRequestBody(session);
            TokenRequestData request = mGson.fromJson(requestData, TokenRequestData.class);
            if (request == null) {
                return getBadRequestError();
            }

            int apiVersion = request.getApiVersion();
            if (apiVersion != 610) {
                return getApiVersionMismatch(apiVersion);
            }
            if (!isTokenValid(request.getAuthToken())) {
                return getInvalidTokenError();
            }

            Cursor mediaPlanCursor = mContext.getContentResolver().query(MediaPlanTable.CONTENT_URI, null, null, null, null, null);
            ArrayList<MediaInfo> mediaInfos = new ArrayList<>(mediaPlanCursor.getCount());
            while (mediaPlanCursor.moveToNext()) {
                mediaInfos.add(new MediaInfo(mediaPlanCursor));
            }
            mediaPlanCursor.close();

            PlayerConfig playerConfig = PlayerConfigBackFile.getInstance().getPlayerConfig();
            String channelName = playerConfig == null ? "" : playerConfig.getChannelName();

            MediaPlanInfo mediaPlanInfo = new MediaPlanInfo(channelName, mediaInfos);
            String mediaPlanInfoJson = mGson.toJson(mediaPlanInfo);
            return new Response(mediaPlanInfoJson);
        } catch (Exception e) {
            L.e("Error", e);
        }
        return getInternalServerError();
    }

    /**
     * Builds the remote-control snapshot without any token or version check: weather, the current
     * track, the media queue, the machine location and the machine's name and version from
     * preferences.
     */
    private Response getTidalRemoteData(IHTTPSession session) {
        try {
            TidalRemote tidalRemote = new TidalRemote();

            WeatherData weatherData = WeatherDataBackFile.getInstance().getWeatherData();
            tidalRemote.setWeatherInfo(weatherData);

            MediaInfo mediaInfo = PlayerApp.getInstance().getCurrentMediaInfo();
            // The current track's bitmap is cleared before serialization, so the JSON carries no
            // image data. A null current track is passed on as null.
            if (mediaInfo != null) {
                mediaInfo.setTrackBitmap(null);
            }
            tidalRemote.setCurrentTrack(mediaInfo);

            ArrayList<MediaInfo> mediaInfos = new ArrayList<>(PlayerApp.getInstance().getMediaQueueList(6));
            // Queue entries get the same bitmap clearing as the current track before they are
            // serialized.
            for (int i=0; i < mediaInfos.size();i++) {
            	MediaInfo info = mediaInfos.get(i);
            	info.setTrackBitmap(null);
            	mediaInfos.set(i, info);
            }
            tidalRemote.setMediaInfos(mediaInfos);

            DbMachineLocation dbMachineLocation = MachineDbLocationBackFile.getInstance().getDbMachineLocation();
            tidalRemote.setLocation(dbMachineLocation);

            AssetInfo assetInfo = new AssetInfo();
            assetInfo.setMachineName(PreferencesManager.getInstance().getMachineName());
            assetInfo.setBuildVersionName(PreferencesManager.getInstance().getMachineVersion());
            tidalRemote.setAssesInfo(assetInfo);

            String tidalRemoteJson = mGson.toJson(tidalRemote);
            return new Response(tidalRemoteJson);
        } catch (Exception e) {
            L.e("Error", e);
        }
        return getInternalServerError();
    }

    /**
     * Collects device details for the asset view after the version and token checks. The network
     * type name fills both the type and the adapter fields. The machine name is empty when no
     * player config exists.
     */
    private Response getAssetInfo(IHTTPSession session) {
        try {
            String requestData = getRequestBody(session);
            TokenRequestData request = mGson.fromJson(requestData, TokenRequestData.class);
            if (request == null) {
                return getBadRequestError();
            }

            int apiVersion = request.getApiVersion();
            if (apiVersion != 610) {
                return getApiVersionMismatch(apiVersion);
            }
            if (!isTokenValid(request.getAuthToken())) {
                return getInvalidTokenError();
            }

            PlayerConfig playerConfig = PlayerConfigBackFile.getInstance().getPlayerConfig();
            String machineName = playerConfig != null ? playerConfig.getMachineName() : "";

            GpuUtils gpuInfo = GpuUtils.getInstance(mContext);
            AssetInfo assetInfo = new AssetInfo();
            assetInfo.setMachineName(machineName);

            assetInfo.setDeviceIp(NetworkUtils.getIPAddress(true));

            assetInfo.setOsRelease(android.os.Build.VERSION.RELEASE);

            assetInfo.setNetworkType(NetworkUtils.getNetworkTypeName(mContext));
            assetInfo.setNetworkAdapter(NetworkUtils.getNetworkTypeName(mContext));

            assetInfo.setAudioDevice("Default");

            assetInfo.setCpu(Build.CPU_ABI);
            assetInfo.setGpuRenderer(gpuInfo.getRenderer());
            assetInfo.setGpuVendor(gpuInfo.getVendor());

            assetInfo.setScreenResolution(SystemUtils.getScreenResolution(mContext));

            assetInfo.setStorageInfo(FileUtils.getStorageInfo());

            String buildVersionName = String.format("%s.%d", "2.0.610", 610);
            assetInfo.setBuildVersionName(buildVersionName);

            String assetInfoJson = mGson.toJson(assetInfo);
            return new Response(assetInfoJson);
        } catch (Exception e) {
            L.e("Error", e);
        }
        return getInternalServerError();
    }

    /**
     * Replies with a JPEG snapshot of the player screen, scaled to the requested width with the
     * aspect ratio kept. POST requests must pass the version and token checks. A width of 0 or
     * less keeps the original width. It returns null when there is no provider, no preview or an
     * exception; serve then answers 403.
     */
    private Response getPreview(IHTTPSession session) {
        try {
            int width = 0;
            int quality = DEFAULT_PREVIEW_QUALITY;

            switch (session.getMethod()) {
                case GET:
                    if (session.getParms().containsKey("width")) {
                        width = Integer.parseInt(session.getParms().get("width"));
                    }
                    if (session.getParms().containsKey("quality")) {
                        quality = Integer.parseInt(session.getParms().get("quality"));
                    }
                    break;
                case POST:
                    String requestData = getRequestBody(session);
                    PreviewRequestData previewData = mGson.fromJson(requestData, PreviewRequestData.class);
                    if (previewData == null) {
                        return getBadRequestError();
                    }

                    int apiVersion = previewData.getApiVersion();
                    if (apiVersion != 610) {
                        return getApiVersionMismatch(apiVersion);
                    }
                    if (!isTokenValid(previewData.getAuthToken())) {
                        return getInvalidTokenError();
                    }

                    width = previewData.getWidth();
                    quality = previewData.getQuality() > 0 ? previewData.getQuality() : DEFAULT_PREVIEW_QUALITY;
                    break;
            }

            PlayerApp.PlayerInfoProvider playerInfoProvider = PlayerApp.getInstance().getPlayerInfoProvider();
            if (playerInfoProvider == null) {
                return null;
            }

            Bitmap originalBitmap = playerInfoProvider.getPreview();
            if (originalBitmap == null) {
                return null;
            }

            int originalWidth = originalBitmap.getWidth();
            int originalHeight = originalBitmap.getHeight();
            if (width <= 0) {
                width = originalWidth;
            }
            // One factor scales both axes. A 1920x1080 preview requested at width 480 gives 0.25
            // and a 480x270 image.
            float coef = ((float) width) / originalWidth;

            Matrix matrix = new Matrix();
            matrix.postScale(coef, coef);
            Bitmap bitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalWidth, originalHeight, matrix, false);
            // The bitmap from getPreview is recycled right here, so the provider must hand over
            // one that nothing else will draw.
            originalBitmap.recycle();

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
            bitmap.recycle();
            byte[] bitmapData = bos.toByteArray();

            ByteArrayInputStream imageStream = new ByteArrayInputStream(bitmapData);
            Response response = new Response(Response.Status.OK, "image/jpeg", imageStream);
            response.addHeader("Accept-Ranges", "bytes");
            // Content-Length is set from the encoded JPEG size, because the stream constructor
            // used here receives no length.
            response.addHeader("Content-Length", String.valueOf(bitmapData.length));
            return response;
        } catch (Exception e) {
            L.e("Error sending preview", e);
        }
        return null;
    }

    /**
     * Crashes the app on request. Only the token is checked; 3 seconds later a RuntimeException is
     * thrown on the main thread, after the true result has been returned.
     */
    @Deprecated
    private Response makeCrash(IHTTPSession session) {
        try {
            TokenRequestData request = mGson.fromJson(getRequestBody(session), TokenRequestData.class);
            if (request == null) {
                return getBadRequestError();
            }
            if (!isTokenValid(request.getAuthToken())) {
                return getInvalidTokenError();
            }
        } catch (Exception e) {
            L.e("Error", e);
            return getInternalServerError();
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                throw new RuntimeException();
            }
        }, COMMAND_OFFSET);

        CrashResult crashResult = new CrashResult(true);
        String resultJson = mGson.toJson(crashResult);
        return new Response(resultJson);
    }

    /**
     * Reads exactly content-length bytes from the request stream. If the header is missing or not
     * a number, parseInt throws, and the calling handler's catch answers 500. A stream that ends
     * early makes readFully throw EOFException. The bytes are decoded with the platform default
     * charset.
     */
    private String getRequestBody(IHTTPSession session) throws IOException {
        Integer contentLength = Integer.parseInt(session.getHeaders().get("content-length"));
        byte[] buf = new byte[contentLength];
        new DataInputStream(session.getInputStream()).readFully(buf);
        return new String(buf);
    }

    /**
     * The error helpers share one pattern: the status's code and description are wrapped in an
     * ApiError and sent as JSON with that status.
     */
    private Response getUnsupportedMethodError() {
        Response.Status status = Response.Status.METHOD_NOT_ALLOWED;
        ApiError error = new ApiError(status.getRequestStatus(), status.getDescription());
        return new Response(status, MIME_TYPE_JSON, mGson.toJson(error));
    }

    private Response getForbiddenError() {
        Response.Status status = Response.Status.FORBIDDEN;
        ApiError error = new ApiError(status.getRequestStatus(), status.getDescription());
        return new Response(status, MIME_TYPE_JSON, mGson.toJson(error));
    }

    private Response getInvalidTokenError() {
        Response.Status status = Response.Status.UNAUTHORIZED;
        ApiError error = new ApiError(status.getRequestStatus(), status.getDescription());
        return new Response(status, MIME_TYPE_JSON, mGson.toJson(error));
    }

    /**
     * Answered 403. The message comes from a string resource and is filled with the expected
     * version, 610, and the version the client sent.
     */
    private Response getApiVersionMismatch(int apiVersion) {
        Response.Status status = Response.Status.FORBIDDEN;
        ApiError error = new ApiError(status.getRequestStatus(),
                mContext.getString(R.string.message_api_version_mismatch_d_d, 610, apiVersion));
        return new Response(status, MIME_TYPE_JSON, mGson.toJson(error));
    }

    private Response getBadRequestError() {
        Response.Status status = Response.Status.BAD_REQUEST;
        ApiError error = new ApiError(status.getRequestStatus(), status.getDescription());
        return new Response(status, MIME_TYPE_JSON, mGson.toJson(error));
    }

    /**
     * The OPTIONS reply uses the same ApiError shape, carrying status OK.
     */
    private Response get200OK() {
        Response.Status status = Response.Status.OK;
        ApiError error = new ApiError(status.getRequestStatus(), status.getDescription());
        return new Response(status, MIME_TYPE_JSON, mGson.toJson(error));
    }

    private Response getInternalServerError() {
        Response.Status status = Response.Status.INTERNAL_ERROR;
        ApiError error = new ApiError(status.getRequestStatus(), status.getDescription());
        return new Response(status, MIME_TYPE_JSON, mGson.toJson(error));
    }

    /**
     * Adds or refreshes a token with the current time, then saves the whole map. storeAuthToken,
     * removeAuthToken and isTokenValid are synchronized on this server, so the three never
     * interleave.
     */
    private synchronized void storeAuthToken(double authToken) {
        mAuthorizedTokens.put(authToken, System.currentTimeMillis());
        PreferencesManager.getInstance().setAuthTokens(mAuthorizedTokens);
    }

    /**
     * Removing an absent token changes nothing but still rewrites the saved map.
     */
    private synchronized void removeAuthToken(double authToken) {
        mAuthorizedTokens.remove(authToken);
        PreferencesManager.getInstance().setAuthTokens(mAuthorizedTokens);
    }

    /**
     * Valid only while the stored time plus 12 hours is later than now. A token stored at 1,000 ms
     * passes until now reaches 43,201,000 ms. Unknown tokens, including 0, fail.
     */
    private synchronized boolean isTokenValid(double authToken) {
        Long tokenTime = mAuthorizedTokens.get(authToken);
        return tokenTime != null && (tokenTime + TOKEN_VALID_TIME) > System.currentTimeMillis();
    }

    /**
     * Paths served by GET. handleGetRequest matches the request URI against these values with
     * getApiMethodByName.
     */
    private enum ApiGetMethod {
        UNKNOWN(""),
        ROOT("/"),
        FAVICON("/favicon.ico"),
        GET_CUSTOMER_INFO("/remote/get_customer_info"),
        GET_PREVIEW("/remote/get_preview"),
        GET_WIMP_FILE("/wimp");

        private String mName;

        ApiGetMethod(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }

        /**
         * Returns the first constant whose path equals the URI, ignoring case, so "/WIMP" also
         * selects GET_WIMP_FILE; no match gives UNKNOWN.
         */
        public static ApiGetMethod getApiMethodByName(String name) {
            for (ApiGetMethod method : values()) {
                if (method.getName().equalsIgnoreCase(name)) {
                    return method;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Paths served by POST. GET_PREVIEW shares its path with the GET enum, so the HTTP method
     * alone decides which dispatcher handles it.
     */
    private enum ApiPostMethod {
        UNKNOWN(""),
        ROOT("/"),
        AUTHENTICATE("/remote/authenticate"),
        LOGOUT("/remote/logout"),
        SEND_COMMAND("/send_command"),
        SEND_EMAIL("/remote/mail_machine_info"),
        SAVE_CONFIG("/remote/save_config"),
        SHOW_ID("/remote/show_id"),
        DISABLE_MONITOR("/remote/disable_monitor"),
        GET_MONITOR_INFO("/remote/get_monitor_info"),
        GET_MEDIA_PLAN("/remote/get_mediaplan"),
        GET_ASSET_INFO("/remote/get_asset_info"),
        GET_PREVIEW("/remote/get_preview"),
        CRASH("/remote/crash"),
        GET_TIDAL_REMOTE_DATA("/tidal_remote"),
        GET_TIDAL_REMOTE_SET_VOLUME("/tidal_remote_set_volume");

        private String mName;

        ApiPostMethod(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }

        /**
         * Same case-insensitive exact-path lookup as the GET enum, returning UNKNOWN when nothing
         * matches.
         */
        public static ApiPostMethod getApiMethodByName(String name) {
            for (ApiPostMethod method : values()) {
                if (method.getName().equalsIgnoreCase(name)) {
                    return method;
                }
            }
            return UNKNOWN;
        }
    }
}
