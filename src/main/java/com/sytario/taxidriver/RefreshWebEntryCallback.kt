package com.sytario.taxidriver

import com.sytario.taxidriver.apis.models.WebEntryTokenResponse
import com.sytario.taxidriver.utils.UserStoredData
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Stores the web entry token the server issued, then loads the entry page with it. Without an
 * answer the page is loaded without a token.
 */
class RefreshWebEntryCallback(
    private val savedData: UserStoredData,
    private val activity: MainTaxiActivity
) : Callback<WebEntryTokenResponse> {

    override fun onResponse(call: Call<WebEntryTokenResponse>, response: Response<WebEntryTokenResponse>) {
        savedData.webEntryToken = response.body()?.token.orEmpty()
        load()
    }

    override fun onFailure(call: Call<WebEntryTokenResponse>, t: Throwable) {
        load()
    }

    private fun load() {
        activity.provideUrl()
        activity.webView.loadUrl(activity.localUrl)
    }
}
