/*
 * Declares the five server calls that Retrofit turns into HTTP requests against the base URL that
 * WebRequest sets. Each method returns a Call that callers enqueue, and the Gson converter maps
 * the JSON answer onto the named model class. The three POSTs send form-encoded fields, and the
 * two GETs send only the number as a query parameter.
 */
package com.pelnoNex.net;

import com.pelnoNex.model.KillSignalBeans;
import com.pelnoNex.model.LoginBeans;
import com.pelnoNex.model.SettingsBeans;
import com.pelnoNex.model.SignalBeans;
import com.pelnoNex.model.VerifyBeans;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The server calls of the app. Each path is the method's name and each field the parameter's name.
 */
public interface ApiInterface {

    /**
     * The answer holds a status and an otp, both as strings.
     */
    @FormUrlEncoded
    @POST("userLogin")
    Call<LoginBeans> userLogin(@Field("number") String number);

    @FormUrlEncoded
    @POST("verifyOTP")
    Call<VerifyBeans> verifyOTP(@Field("number") String number, @Field("app_type") String app_type,
                                @Field("device_type") String device_type, @Field("device_id") String device_id,
                                @Field("device_token") String device_token, @Field("otp") String otp);

    /**
     * Every field goes as a string. WebRequest.sendSignal passes the same value for datetime and
     * posdatatime and "GPS" as postype. PwonSignal and Update_locationCall pass empty status and
     * interval.
     */
    @FormUrlEncoded
    @POST("signal")
    Call<SignalBeans> signal(@Field("datetime") String datetime, @Field("imei") String imei,
                             @Field("number") String number, @Field("messageType") String messageType,
                             @Field("lat") String lat, @Field("lng") String lng,
                             @Field("posdatatime") String posdatatime, @Field("postype") String postype,
                             @Field("status") String status, @Field("interval") String interval,
                             @Field("speed") String speed);

    /**
     * Both GETs put the number in the query string, so they carry no form body.
     */
    @GET("getSettings")
    Call<SettingsBeans> getSettings(@Query("number") String number);

    @GET("getKillSignal")
    Call<KillSignalBeans> getKillSignal(@Query("number") String number);
}
