/*
 * Runs the driver login screen, which offers two routes: username and password, or mobile number
 * followed by a one-time code. Each route goes through the same steps: validate the form, lock
 * that page's controls, call the API asynchronously, unlock, then hand the response to
 * handleLoginResponse. That shared handler saves the returned identity and tokens in
 * UserStoredData, starts location tracking and replaces this screen with the main activity. A
 * ViewFlipper switches between the three pages, and currentMobile carries the phone number from
 * the code request through to code verification.
 */
package com.sytario.taxidriver

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.sytario.taxidriver.apis.Apis
import com.sytario.taxidriver.apis.models.DriverAppLoginResponse
import com.sytario.taxidriver.apis.models.OtpRequestResult
import com.sytario.taxidriver.databinding.ActivityLoginBinding
import com.sytario.taxidriver.services.LocationUpdateService
import com.sytario.taxidriver.utils.UserStoredData

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginActivity : AppCompatActivity() {

    /**
     * These are child indexes of loginFlipper, so they must follow the order of the pages in the
     * layout; handleLoginResponse also reads the shown index to pick its error text.
     */
    companion object {
        private const val PAGE_USERNAME_LOGIN = 0
        private const val PAGE_MOBILE_INPUT = 1
        private const val PAGE_OTP_INPUT = 2
    }

    private lateinit var binding: ActivityLoginBinding
    private lateinit var api: Apis
    private lateinit var userStoredData: UserStoredData
    /**
     * requestOtp sets this and verifyOtp reads it, so verification uses the number the code was
     * sent to even if the mobile field is edited afterwards; it stays empty until a code is
     * requested.
     */
    private var currentMobile: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A new Apis client with a fixed base URL is built on every onCreate.
        api = Apis("https://taxi-dispatch.example/CallCenter/")
        userStoredData = UserStoredData(applicationContext)

        // If already logged in, skip login screen
        if (userStoredData.isLoggedIn()) {
            // Tracking starts before openMain because openMain finishes this activity; the return
            // skips all listener setup for a driver who is already logged in.
            startGpsTracking()
            openMain()
            return
        }

        setupInputListeners()
        setupLoginButton()
        setupMobileLogin()
    }

    /**
     * Each watcher clears its field's error as soon as the text changes, so a validation message
     * disappears once the user starts correcting the field.
     */
    private fun setupInputListeners() {
        binding.loginUsernameET.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { binding.loginUsernameLayout.error = null }
        })
        binding.loginPasswordET.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { binding.loginPasswordLayout.error = null }
        })
        binding.loginMobileET.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { binding.loginMobileLayout.error = null }
        })
        binding.loginOtpET.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { binding.loginOtpLayout.error = null }
        })
    }

    // ── Username/Password Login ──────────────────────────────────────────

    private fun setupLoginButton() {
        binding.loginButton.setOnClickListener {
            if (validateUsernameForm()) performLogin()
        }
    }

    // ── Mobile / OTP Login ───────────────────────────────────────────────

    private fun setupMobileLogin() {
        // Switch to mobile login page
        binding.switchToMobileLogin.setOnClickListener {
            binding.loginFlipper.displayedChild = PAGE_MOBILE_INPUT
        }

        // Back from mobile input to username login
        binding.backToUsernameLogin.setOnClickListener {
            binding.loginFlipper.displayedChild = PAGE_USERNAME_LOGIN
        }

        // Send OTP
        binding.sendOtpButton.setOnClickListener {
            if (validateMobileForm()) requestOtp()
        }

        // Back from OTP input to mobile input
        binding.backToMobileInput.setOnClickListener {
            binding.loginFlipper.displayedChild = PAGE_MOBILE_INPUT
        }

        // Verify OTP
        binding.verifyOtpButton.setOnClickListener {
            if (validateOtpForm()) verifyOtp()
        }
    }

    // ── Validation ───────────────────────────────────────────────────────

    private fun validateUsernameForm(): Boolean {
        // The username is trimmed, but the password below is not, so leading or trailing spaces
        // count as part of the password.
        val username = binding.loginUsernameET.text?.toString()?.trim().orEmpty()
        var valid = true
        // Neither check returns early, so an empty username and an empty password can both show
        // their errors at once.
        if (username.isEmpty()) {
            binding.loginUsernameLayout.error = getString(R.string.login_username_required)
            valid = false
        }
        val password = binding.loginPasswordET.text?.toString().orEmpty()
        if (password.isEmpty()) {
            binding.loginPasswordLayout.error = getString(R.string.login_password_required)
            valid = false
        }
        return valid
    }

    private fun validateMobileForm(): Boolean {
        val mobile = binding.loginMobileET.text?.toString()?.trim().orEmpty()
        // Only length is checked, after trimming: "0912345" (7 chars) fails, while any 10 or more
        // characters pass, digits or not.
        if (mobile.isEmpty() || mobile.length < 10) {
            binding.loginMobileLayout.error = getString(R.string.login_mobile_required)
            return false
        }
        return true
    }

    private fun validateOtpForm(): Boolean {
        val otp = binding.loginOtpET.text?.toString()?.trim().orEmpty()
        // The code must have at least 4 characters after trimming, so "12 3" (4 chars) passes and
        // " 123 " trims to "123" and fails.
        if (otp.isEmpty() || otp.length < 4) {
            binding.loginOtpLayout.error = getString(R.string.login_otp_required)
            return false
        }
        return true
    }

    // ── API Calls ────────────────────────────────────────────────────────

    private fun performLogin() {
        // The fields are read again with the same trimming as validateUsernameForm, so the values
        // sent match the values that were validated.
        val username = binding.loginUsernameET.text?.toString()?.trim().orEmpty()
        val password = binding.loginPasswordET.text?.toString().orEmpty()
        setLoadingUsername(true)

        // enqueue returns at once; with Retrofit on Android the callbacks run on the main thread,
        // which is why they can change views directly.
        api.driverAppLogin(username, password).enqueue(object : Callback<DriverAppLoginResponse?> {
            override fun onResponse(call: Call<DriverAppLoginResponse?>, response: Response<DriverAppLoginResponse?>) {
                setLoadingUsername(false)
                // body() is null for a non-2xx response, and handleLoginResponse treats null as a
                // failed login.
                handleLoginResponse(response.body(), username, password)
            }
            override fun onFailure(call: Call<DriverAppLoginResponse?>, t: Throwable) {
                setLoadingUsername(false)
                Toast.makeText(this@LoginActivity, getString(R.string.login_network_error), Toast.LENGTH_LONG).show()
            }
        })
    }

    private fun requestOtp() {
        val mobile = binding.loginMobileET.text?.toString()?.trim().orEmpty()
        // The number is stored before the call, so a failed request still replaces the previously
        // saved number.
        currentMobile = mobile
        setLoadingMobile(true)

        api.requestOtpByMobile(mobile).enqueue(object : Callback<OtpRequestResult?> {
            override fun onResponse(call: Call<OtpRequestResult?>, response: Response<OtpRequestResult?>) {
                setLoadingMobile(false)
                val result = response.body()
                // Only an explicit true counts as success; a null body or a null or false flag
                // goes to the error branch.
                if (result?.success == true) {
                    Toast.makeText(this@LoginActivity, getString(R.string.login_otp_sent), Toast.LENGTH_SHORT).show()
                    val name = result.driverName.orEmpty()
                    if (name.isNotEmpty()) {
                        // The description is replaced only when the server returns a driver name,
                        // and the name goes on a second line; otherwise the layout's text stays.
                        binding.otpDescTV.text = "کد ارسال شده به بله را وارد کنید\n$name"
                    }
                    // The old code is cleared so that a new request never leaves a stale code in
                    // the field.
                    binding.loginOtpET.text?.clear()
                    binding.loginFlipper.displayedChild = PAGE_OTP_INPUT
                } else {
                    // The server's message is preferred; without one the generic network-error
                    // text is shown, even when the request did reach the server.
                    val msg = result?.message ?: getString(R.string.login_network_error)
                    Toast.makeText(this@LoginActivity, msg, Toast.LENGTH_LONG).show()
                }
            }
            override fun onFailure(call: Call<OtpRequestResult?>, t: Throwable) {
                setLoadingMobile(false)
                Toast.makeText(this@LoginActivity, getString(R.string.login_network_error), Toast.LENGTH_LONG).show()
            }
        })
    }

    private fun verifyOtp() {
        val otp = binding.loginOtpET.text?.toString()?.trim().orEmpty()
        setLoadingOtp(true)

        api.verifyOtpLogin(currentMobile, otp).enqueue(object : Callback<DriverAppLoginResponse?> {
            override fun onResponse(call: Call<DriverAppLoginResponse?>, response: Response<DriverAppLoginResponse?>) {
                setLoadingOtp(false)
                // Null credentials mean the OTP route never writes userName or userPassword.
                handleLoginResponse(response.body(), null, null)
            }
            override fun onFailure(call: Call<DriverAppLoginResponse?>, t: Throwable) {
                setLoadingOtp(false)
                Toast.makeText(this@LoginActivity, getString(R.string.login_network_error), Toast.LENGTH_LONG).show()
            }
        })
    }

    // ── Common Response Handler ──────────────────────────────────────────

    private fun handleLoginResponse(body: DriverAppLoginResponse?, username: String?, password: String?) {
        // Success needs errorCode null or 0 plus a non-empty guid and tk; for example errorCode 0,
        // guid "a1" and tk "" still fails.
        val guid = body?.info?.guid.orEmpty()
        val tk = body?.tk.orEmpty()
        val errorCode = body?.errorCode
        val isSuccess = (errorCode == null || errorCode == 0) && guid.isNotEmpty() && tk.isNotEmpty()

        if (isSuccess) {
            // The driver id is saved only when it is positive, so a missing or zero id leaves any
            // earlier stored id in place.
            body?.info?.id?.takeIf { it > 0 }?.let { userStoredData.driverId = it }
            userStoredData.driverGuid = guid
            userStoredData.serverToken = tk
            // A missing webEntryToken is stored as an empty string, which overwrites an earlier
            // value.
            userStoredData.webEntryToken = body?.webEntryToken.orEmpty()
            // Save credentials only for username/password login
            if (!username.isNullOrEmpty()) userStoredData.userName = username
            if (!password.isNullOrEmpty()) userStoredData.userPassword = password
            startGpsTracking()
            openMain()
        } else {
            // The page shown picks the message: the OTP page gives invalid-code text and any other
            // page gives the generic login-failed text.
            val msg = if (binding.loginFlipper.displayedChild == PAGE_OTP_INPUT) {
                getString(R.string.login_otp_invalid)
            } else {
                getString(R.string.login_failed)
            }
            Toast.makeText(this@LoginActivity, msg, Toast.LENGTH_LONG).show()
        }
    }

    // ── Loading State ────────────────────────────────────────────────────

    private fun setLoadingUsername(loading: Boolean) {
        // The submit button, the fields and the link to the other route are all turned off, and
        // the button is dimmed to 0.6, so the user can neither resubmit nor leave the page while
        // the call runs; both callbacks restore these.
        binding.loginButton.isEnabled = !loading
        binding.loginUsernameET.isEnabled = !loading
        binding.loginPasswordET.isEnabled = !loading
        binding.loginButton.alpha = if (loading) 0.6f else 1.0f
        binding.switchToMobileLogin.isEnabled = !loading
    }

    private fun setLoadingMobile(loading: Boolean) {
        binding.sendOtpButton.isEnabled = !loading
        binding.loginMobileET.isEnabled = !loading
        binding.sendOtpButton.alpha = if (loading) 0.6f else 1.0f
        // Disabling back navigation keeps the mobile page on screen until requestOtp's callback
        // decides whether to show the OTP page.
        binding.backToUsernameLogin.isEnabled = !loading
    }

    private fun setLoadingOtp(loading: Boolean) {
        binding.verifyOtpButton.isEnabled = !loading
        binding.loginOtpET.isEnabled = !loading
        binding.verifyOtpButton.alpha = if (loading) 0.6f else 1.0f
        // Keeping the OTP page on screen during verification means handleLoginResponse still sees
        // PAGE_OTP_INPUT when it picks its error message.
        binding.backToMobileInput.isEnabled = !loading
    }

    // ── Navigation ───────────────────────────────────────────────────────

    private fun startGpsTracking() {
        LocationUpdateService.start(applicationContext)
    }

    private fun openMain() {
        startActivity(Intent(this, MainTaxiActivity::class.java))
        // finish removes the login screen from the back stack, so Back from the main screen does
        // not return here.
        finish()
    }
}
