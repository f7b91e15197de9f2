/*
 * Wraps a Retrofit client built from the given base URL and exposes each backend endpoint as a
 * method returning an unexecuted Call, so callers choose whether to run it synchronously or
 * enqueue it. The constructor builds one OkHttp client with logging and timeouts, plus one Gson
 * converter that parses SAIError values with SAIErrorDeserializer. Every method then passes its
 * arguments unchanged to the Services interface.
 */
package com.sytario.taxidriver.apis

import com.google.gson.GsonBuilder
import com.sytario.jik.back.models.AppInfo
import com.sytario.jik.back.models.SAIError
import com.sytario.jik.back.models.SAIErrorDeserializer
import com.sytario.jik.back.models.SAIResponse
import com.sytario.taxidriver.apis.models.DriverAppLoginResponse
import com.sytario.taxidriver.apis.models.OtpRequestResult
import com.sytario.taxidriver.apis.models.TripResult
import com.sytario.taxidriver.apis.models.VersionInfo
import com.sytario.taxidriver.apis.models.WebEntryTokenResponse
import com.sytario.taxidriver.apis.services.Services
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class Apis(baseUrl: String) {
    private val services: Services

    init {
        val loggingInterceptor = HttpLoggingInterceptor().apply {
            // BASIC level logs only request lines and response codes: the bodies and headers carry
            // credentials, one-time codes and tokens, which stay out of the device log.
            level = HttpLoggingInterceptor.Level.BASIC
        }
        // Connection attempts give up after 15 seconds and each read waits at most 20 seconds; a
        // timeout shows up as a failure of the executed Call.
        val client = OkHttpClient().newBuilder()
            .addInterceptor(loggingInterceptor)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()

        // Retrofit rejects a base URL whose path does not end with a slash, so the constructor
        // throws for such input; the registered adapter applies wherever an SAIError appears
        // inside a parsed body.
        services = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create(
                GsonBuilder().registerTypeAdapter(SAIError::class.java, SAIErrorDeserializer()).create()))
            .client(client).build().create(Services::class.java)
    }

    /**
     * No method here does any network I/O itself; the request is sent only when the caller
     * executes or enqueues the returned Call, and each Call can run once.
     */
    fun driverAppLogin(userName: String, password: String): Call<DriverAppLoginResponse> {
        return services.driverAppLogin(userName, password)
    }

    fun issueWebEntryToken(driverGuid: String): Call<WebEntryTokenResponse> {
        return services.issueWebEntryToken(driverGuid)
    }

    fun checkVersion(version : Int): Call<SAIResponse<VersionInfo>> {
        return services.checkVersion(version)
    }

    fun getForbiddenApps(): Call<SAIResponse<List<AppInfo>>> {
        // Delegates to getForbiddenPackage despite the different method name.
        return services.getForbiddenPackage()
    }

    fun callToStop(guid : String, actionName : String): Call<SAIResponse<String>> {
        // Delegates to callToExit, passing the guid and action name through unchanged.
        return services.callToExit(guid, actionName)
    }

    fun setProposedResult(guid: String, action: String, receivedDateTime : String): Call<SAIResponse<TripResult>> {
        return services.setProposedResult(guid, action, receivedDateTime)
    }

    fun requestOtpByMobile(mobile: String): Call<OtpRequestResult> {
        return services.requestOtpByMobile(mobile)
    }

    fun verifyOtpLogin(mobile: String, otp: String): Call<DriverAppLoginResponse> {
        return services.verifyOtpLogin(mobile, otp)
    }
}
