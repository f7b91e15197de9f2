/*
 * Declares the Retrofit endpoints the driver app calls, each returning an unstarted Call so the
 * caller picks execute or enqueue. GET methods send their arguments as query parameters and every
 * one wraps its payload in SAIResponse. The four form-urlencoded POSTs for OTP, login and web
 * token send fields in the body, return their model directly, and use absolute URLs that override
 * the Retrofit base URL.
 */
package com.sytario.taxidriver.apis.services

import com.sytario.jik.back.models.AppInfo
import com.sytario.jik.back.models.SAIResponse
import com.sytario.taxidriver.apis.models.DriverAppLoginResponse
import com.sytario.taxidriver.apis.models.OtpRequestResult
import com.sytario.taxidriver.apis.models.TripResult
import com.sytario.taxidriver.apis.models.VersionInfo
import com.sytario.taxidriver.apis.models.WebEntryTokenResponse
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface Services {

	/**
	 * The received time goes as a plain string, so its format is whatever the caller builds.
	 */
	@GET("SetProposedResult2")
	fun setProposedResult(
		@Query("ProposedGUID") guid: String,
		@Query("ActionName") actionName: String,
		@Query("DateTimeReceived") dateTimeReceived: String
	): Call<SAIResponse<TripResult>>

	/**
	 * Retrofit leaves null tokens out of the query string instead of sending them empty, while lat
	 * and lng are always sent.
	 */
	@GET("SaveGPS_old")
	fun setLocationNew(
		@Query("guid") fireBaseToken: String?,
		@Query("old_guid") oldFireBaseToken: String?,
		@Query("lat") lat: Double,
		@Query("lng") lng: Double
	): Call<SAIResponse<Map<String, String>>>

	@GET("UserAction")
	fun callToExit(
		@Query("guid") guid: String,
		@Query("actionName") actionName: String
	): Call<SAIResponse<String>>

	/**
	 * The Int argument is sent under the query name myVersion.
	 */
	@GET("CheckVersion")
	fun checkVersion(@Query("myVersion") updateNeed: Int): Call<SAIResponse<VersionInfo>>

	@GET("GetForbiddenPackage")
	fun getForbiddenPackage(): Call<SAIResponse<List<AppInfo>>>

	@FormUrlEncoded
	@POST("https://driver-api.example/api/Driver/RequestOtpByMobile")
	fun requestOtpByMobile(@Field("mobile") mobile: String): Call<OtpRequestResult>

	@FormUrlEncoded
	@POST("https://driver-api.example/api/Driver/VerifyOtpLogin")
	fun verifyOtpLogin(
		@Field("mobile") mobile: String,
		@Field("otp") otp: String
	): Call<DriverAppLoginResponse>

	@FormUrlEncoded
	@POST("https://driver-api.example/api/Driver/IssueWebEntryToken")
	fun issueWebEntryToken(@Field("gu") driverGuid: String): Call<WebEntryTokenResponse>

	/** Sent as a form-urlencoded POST body. */
	@FormUrlEncoded
	@POST("https://driver-api.example/api/Driver/DriverAppLogin")
	fun driverAppLogin(
		@Field("UserName") userName: String,
		@Field("Password") password: String
	): Call<DriverAppLoginResponse>
}
