package com.midevio.travel.api;

import com.midevio.travel.bean.AppVersion;
import com.midevio.travel.bean.Msg;
import com.midevio.travel.bean.NearestScenic;

import java.util.Map;

import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Query;

/**
 * The backend's HTTP calls (paths relative to the base URL ApiClient picks).
 */
public interface ApiService {

    /**
     * The scenic area nearest to a point (GCJ-02 coordinates).
     */
    @GET("scenic/nearest")
    Call<NearestScenic> getNearestScenic(@Query("lon") double lon, @Query("lat") double lat);

    /**
     * Uploads a voice record; the file travels in files under the key {@code file";filename="<name>}.
     */
    @Multipart
    @POST("upload/file")
    Call<Msg> uploadFile(@Part("token") String token, @Part("type") String type,
                         @Part("spotId") String spotId, @Part("scenicId") String scenicId,
                         @PartMap Map<String, RequestBody> files);

    /**
     * Uploads a picture, the same way as {@link #uploadFile}.
     */
    @Multipart
    @POST("upload/picture")
    Call<Msg> uploadPicture(@Part("token") String token, @Part("type") String type,
                            @Part("spotId") String spotId, @Part("scenicId") String scenicId,
                            @PartMap Map<String, RequestBody> files);

    /**
     * Adds or updates the footprints and passed spots (JSON array strings, or "") of a visit.
     */
    @FormUrlEncoded
    @POST("footprint/addOrModifyV40")
    Call<Msg> addOrModifyFootPrintV40(@Field("token") String token, @Field("scenicId") String scenicId,
                                      @Field("footprints") String footprints, @Field("spots") String spots,
                                      @Field("source") String source);

    /**
     * Sends the statistics parameters as a plain text body; the answer is plain text.
     */
    @POST("statistics")
    Call<String> sendStatistics(@Body String params);

    @GET("app/version")
    Call<AppVersion> getLatestVersion();
}
