/*
 * Offers a subset of the same settings as UserStoredData, but keeps each one as a Settings row of
 * key and value through SettingsDAO instead of SharedPreferences. Every public setter funnels into
 * insertSettings and every getter into getSettings, so all values, booleans included, travel as
 * strings. How a repeated key is stored is left to the DAO's addSettings.
 */
package com.sytario.taxidriver.utils

import android.util.Log
import com.sytario.taxidriver.database.interfaces.SettingsDAO
import com.sytario.taxidriver.database.models.Settings
import java.util.UUID

class UserStoredDataRoom(private val settingsDao : SettingsDAO) {

    fun deleteUserData() {

        settingsDao.deleteAll()
    }


    private fun insertSettings(settings: Settings) {

        settingsDao.addSettings(settings)

    }
    /**
     * Takes the first row the DAO returns for the key and yields null when there is none; getters
     * with a non-null return type turn that null into an empty string.
     */
    private fun getSettings(key: String) : String? {

        val settings = settingsDao.getSettings(key)
        val result = if (settings.isNotEmpty())
            settings[0].value
        else null

        return result

    }


    fun setLastURL(lastUrl: String) {

        insertSettings(Settings(LastURL, lastUrl ))
    }

    fun getLastURL(): String? {

        return getSettings(LastURL)

    }


    fun setFirebaseToken(token: String) {

        insertSettings(Settings(USER_TOKEN, token ))
    }

    fun getFirebaseToken(): String? {

        return getSettings(
            USER_TOKEN)
    }

    fun setPrevFirebaseToken(token: String) {

        insertSettings(Settings(USER_LAST_TOKEN, token ))
    }

    fun getPrevFirebaseToken(): String? {

        return getSettings(
            USER_LAST_TOKEN)
    }



    fun getUserName(): String {

        return getSettings(USER_NAME)?:""

    }

    fun setUserName(userName: String) {

        insertSettings(Settings(USER_NAME, userName ))
    }



    fun getUserPassword(): String {

        return getSettings(USER_PASSWORD)?:""

    }

    fun setUserPassword(pass: String) {

        insertSettings(Settings(USER_PASSWORD, pass ))
    }

    fun getServerToken(): String {

        return getSettings(SERVER_TOKEN)?:""

    }

    fun setServerToken(serverToken: String) {

        insertSettings(Settings( SERVER_TOKEN, serverToken ))
    }

    private fun setDeviceID() : String {

        val uuid = UUID.randomUUID().toString()

        insertSettings(Settings( DEVICE_ID, uuid ))
        return uuid
    }

    fun resetDeviceID() {
        Log.d(TAG, setDeviceID())
    }

    val deviceID: String get() {
        // Same lazy scheme as the preferences version: a missing or empty row triggers a new UUID
        // that is saved and returned.
        return getSettings(DEVICE_ID).let {
            if (it.isNullOrEmpty()) setDeviceID() else it
        }
    }



    fun getIsVPNOn(): Boolean {
        val onText = getSettings(VPN_STATE)

        // Exact, case-sensitive match on the text written by setIsVPNOn; a missing row (null) or
        // any other text, such as "TRUE", reads as false.
        return "true".equals(onText,ignoreCase = false)
    }

    fun setIsVPNOn(state: Boolean) {

        insertSettings(Settings(VPN_STATE, state.toString()))
    }

    companion object {
        const val PREFERENCE_NAME = "userPreferences"
        const val USER_TOKEN = "userToken"
        const val USER_LAST_TOKEN = "userLastToken"
        const val USER_NAME = "userName"
        const val USER_PASSWORD = "userPassword"
        const val SERVER_TOKEN = "serverToken"
        const val LastURL = "lastURL"
        const val TAG = "UserStoredData"
        const val VPN_STATE = "vpnState"
        const val DEVICE_ID = "deviceId"
    }
}
