/*
 * Retrofit declarations for two TIDAL calls: a form-encoded login that yields a session, and a
 * paged read of a playlist's tracks that takes that session ID. Both return their result directly,
 * so they block the calling thread.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.network;

import net.dravavan.android.imsmediaplayer.common.model.tidal.TidalPlaylistTracks;
import net.dravavan.android.imsmediaplayer.common.model.tidal.TidalSessionResult;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * The TIDAL API (base URL: PlayerApp's "tidal_api_url" setting), called synchronously.
 */
public interface TidalAPI {
    /**
     * Sends the three fields as an application/x-www-form-urlencoded body.
     */
    @FormUrlEncoded
    @POST("/login/username")
    TidalSessionResult login(@Field("username") String username, @Field("password") String password,
                             @Field("token") String token);

    /**
     * playlistId fills the path and every other argument becomes a query parameter; offset and
     * limit select one page of the playlist.
     */
    @GET("/playlists/{playlistId}/tracks")
    TidalPlaylistTracks getPlaylistTracks(@Query("sessionId") String sessionId, @Path("playlistId") String playlistId,
                                          @Query("token") String token, @Query("countryCode") String countryCode,
                                          @Query("order") String order, @Query("orderDirection") String orderDirection,
                                          @Query("offset") int offset, @Query("limit") int limit);
}
