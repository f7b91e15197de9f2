/*
 * Holds process-wide state in the companion: a mutable AppConfig that setAppConfig replaces from a
 * JSON string, and the application context, which onCreate assigns. onCreate also registers the
 * app for lifecycle callbacks of every activity. When a MainTaxiActivity is destroyed, the shared
 * web socket is closed.
 */
package com.sytario.taxidriver

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

import androidx.multidex.MultiDexApplication

import com.sytario.jik.back.models.AppConfig
import com.sytario.taxidriver.apis.TaxiWebSocketObject

import org.json.JSONObject

class App : MultiDexApplication(), Application.ActivityLifecycleCallbacks {

    companion object {
        /**
         * This default configuration is used until setAppConfig runs. setAppConfig replaces the
         * whole object rather than changing single fields.
         */
        var config = AppConfig(true, 5000, 50, 30000)
        fun setAppConfig(dataObject: String){
            // The JSONObject constructor throws JSONException on malformed input. The assignment
            // below is then skipped, so config keeps its previous value.
            val jo=JSONObject(dataObject)
            config= AppConfig(jo);
        }
        /**
         * This is only set in onCreate. Reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var context: Context
        const val apiTestAddress = "https://taxi-api.example/CallCenter/"

        fun closeWebSocket(){
            TaxiWebSocketObject.closeSocket()
        }
    }

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
        registerActivityLifecycleCallbacks(this);

    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        showToast(activity, "created" + activity.localClassName)
    }

    override fun onActivityStarted(activity: Activity) {
        showToast(activity, "started" + activity.localClassName)
    }

    override fun onActivityResumed(activity: Activity) {

    }

    override fun onActivityPaused(activity: Activity) {

    }

    override fun onActivityStopped(activity: Activity) {
        showToast(activity, "stopped" + activity.localClassName)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }

    override fun onActivityDestroyed(activity: Activity) {
        showToast(activity, "destroyed" + activity.localClassName)

        // Only destroying MainTaxiActivity closes the socket. The socket stays open when other
        // activities end.
        if (activity is MainTaxiActivity)
            closeWebSocket()

    }

    private fun showToast(activity: Activity, message: String) {
    }


}
