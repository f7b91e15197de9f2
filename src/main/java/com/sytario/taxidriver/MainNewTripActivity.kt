/*
 * Presents one incoming trip offer to the driver and sends the driver's answer through Apis.
 * onCreate wakes the screen, shows it over the lock screen and starts a looping ring. It then
 * reads the offer from the intent extras into tripInfo, fills the views and starts a 30-second
 * countdown. Accept, reject or an expired countdown each send setProposedResult with code "1", "2"
 * or "3". For an accept, the server's result decides between opening the trip and showing a
 * dialog. Each ending the code starts itself, other than Back, goes through finishActivity, whose
 * isStopCalled flag lets only the first call act.
 */
package com.sytario.taxidriver

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.sytario.jik.back.models.SAIResponse
import com.sytario.taxidriver.apis.Apis
import com.sytario.taxidriver.apis.models.TripInfoMode
import com.sytario.taxidriver.apis.models.TripResult
import com.sytario.taxidriver.utils.UserStoredData
import java.text.SimpleDateFormat
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements TaxiCallInterface, so a holder of that interface can end the offer through
 * onCancelCall or restart the ring through onResumeCall.
 */
class MainNewTripActivity : AppCompatActivity(), TaxiCallInterface {

    private val api = Apis("https://taxi-dispatch.example/CallCenter/")
    private lateinit var tripInfo: TripInfoMode

    private lateinit var passengerTV: TextView
    private lateinit var hourTV: TextView
    private lateinit var sourceTV: TextView
    private lateinit var destTV: TextView
    private lateinit var stationTV: TextView
    private lateinit var tripCountTV: TextView
    private lateinit var descTV: TextView
    private lateinit var counterTV: TextView
    private lateinit var typeTV: TextView
    private lateinit var typeV: View

    private lateinit var khadamatCB: CheckBox
    private lateinit var darEkhtiarCB: CheckBox
    private lateinit var amanatiCB: CheckBox

    private lateinit var rejectBT: Button
    private lateinit var acceptBT: Button

    private lateinit var loadingTV: TextView
    private lateinit var loadingPB: ProgressBar

    lateinit var mMediaPlayer: MediaPlayer

    /**
     * Seconds left on the offer. Only the timer lowers it and nothing resets it, so a countdown
     * halted by an answer and restarted after a failed answer goes on from the same value, e.g.
     * 17.
     */
    private var counter = 30
    private val timerHandler = Handler(Looper.getMainLooper())

    private var firebaseToken: String?= null

    /**
     * Set by the first finishActivity call of either overload, after which every later call
     * returns at once. For example, if onCancelCall arrives while an accept request is pending, a
     * later dialog OK launches nothing more.
     */
    private var isStopCalled = false

    /**
     * Stays null until an intent with extras arrives. Bundle.getInt gives 0 for an absent key, so
     * such an intent makes it 0 rather than null.
     */
    private var notificationID: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the screen on while the offer is shown. The lock-screen and wake settings follow
        // before the content view is set.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        showWhenLockedAndTurnScreenOn()
        setContentView(R.layout.activity_main_new_trip)
        // Ringing starts before the intent is read, so mMediaPlayer exists even when the intent
        // ends the screen at once. onDestroy relies on that to pause and release it.
        setupRinging()
        // The launching intent goes through the same parsing as a later one. Without extras it
        // calls finishActivity and leaves tripInfo uninitialized.
        onNewIntent(intent)
        // An intent with no trip has already finished the screen; there is nothing to show.
        if (!::tripInfo.isInitialized) return
        Log.d("Main New Trip", "onCreate " + tripInfo.getCreateDateTime())
        findViews()
        setValues()
        // The offer is now on screen, so the notification with the stored notificationID is
        // cancelled.
        stopNewTripNotification()
    }

    private fun findViews() {

        passengerTV = findViewById(R.id.amnt_passenger_tv)
        hourTV = findViewById(R.id.amnt_hour_tv)
        sourceTV = findViewById(R.id.amnt_source_tv)
        destTV = findViewById(R.id.amnt_dest_tv)
        tripCountTV = findViewById(R.id.amnt_trip_count_tv)
        stationTV = findViewById(R.id.amnt_station_tv)

        acceptBT = findViewById(R.id.amnt_bt_accept)
        rejectBT = findViewById(R.id.amnt_bt_reject)

        counterTV = findViewById(R.id.amnt_counter_tv)
        descTV = findViewById(R.id.amnt_desc_tv)

        typeV = findViewById(R.id.amnt_type_v)
        typeTV = findViewById(R.id.amnt_type_tv)

        loadingTV = findViewById(R.id.amnt_loadin_tv)
        loadingPB = findViewById(R.id.amnt_loadin_pb)

        amanatiCB = findViewById(R.id.amnt_amanati_cb)
        darEkhtiarCB = findViewById(R.id.amnt_dar_ekhtiar_cb)
        khadamatCB = findViewById(R.id.amnt_khadamat_cb)

    }

    private fun setValues() {

        passengerTV.text = tripInfo._passangerName
        // Locale.ENGLISH keeps the time in ASCII digits whatever the device language is.
        val dateFormat = SimpleDateFormat("HH:mm:ss", Locale.ENGLISH)
        hourTV.text = dateFormat.format(tripInfo.getCreateDateTime())
        sourceTV.text = tripInfo._originAddress
        destTV.text = tripInfo._destinationAddress
        // Station ID and trip count are shown as raw strings from the intent, so a missing extra
        // appears as the text null.
        stationTV.text = tripInfo._selectedStationID
        tripCountTV.text = tripInfo._totalServiceCount
        descTV.text = tripInfo._requestComment

        khadamatCB.isChecked = tripInfo.getKhadamaty()
        darEkhtiarCB.isChecked = tripInfo.getDarEkhtiar()
        amanatiCB.isChecked = tripInfo.getAmanati()

        // Only code "1" shows the proposed-type badge with its title. Any other value, including
        // the text null from a missing extra, hides both views.
        if (tripInfo._typeProposedCode == "1") {
            typeV.visibility = View.VISIBLE
            typeTV.text = tripInfo._typeProposedTitle
        } else {
            typeV.visibility = View.INVISIBLE
            typeTV.visibility = View.INVISIBLE
        }

        rejectBT.setOnClickListener {
            callCancel()
        }

        acceptBT.setOnClickListener {
            callAccept()
        }

        // The countdown starts only after findViews, since each tick writes to counterTV.
        startTimer()

    }

    /**
     * This re-posts itself every 1000 ms. Starting from 30, it shows 29 down to 0, and on the 31st
     * tick counter reaches -1 and the offer is reported as timed out. An answer stops it, a failed
     * answer starts it again where it stood, onDestroy drops it, and it never ticks on a finishing
     * screen (a failed answer may come back after the driver has left).
     */
    private fun startTimer() {
        timerHandler.postDelayed({
            if (isFinishing) return@postDelayed
            counter--
            if (counter < 0) {
                callTimeout()
            } else {
                counterTV.text = counter.toString()
                startTimer()
            }
        }, 1000)
    }

    private fun showLoading() {
        loadingTV.visibility = View.VISIBLE
        loadingPB.visibility = View.VISIBLE
    }

    private fun hideLoading() {
        loadingTV.visibility = View.INVISIBLE
        loadingPB.visibility = View.INVISIBLE
    }

    private fun callTimeout() {

        showLoading()
        // Hiding accept keeps the driver from accepting while the timeout is reported. The reply
        // is not read, and both outcomes finish the screen.
        acceptBT.visibility = View.INVISIBLE
        showLoading()

        api.setProposedResult(
            tripInfo._requestGUID!!,
            "3",
            tripInfo._receiveDateTime
        )
            .enqueue(object : Callback<SAIResponse<TripResult>> {
                override fun onResponse(call: Call<SAIResponse<TripResult>>, response: Response<SAIResponse<TripResult>>) {
                    finishActivity()
                }

                override fun onFailure(call: Call<SAIResponse<TripResult>>, t: Throwable) {
                    print("failed callCancel")
                    // The offer has run out either way; the driver goes back to the main screen.
                    finishActivity()
                }
            })

    }

    private fun callCancel() {

        showLoading()
        // Halting the countdown first keeps a tick from sending a timeout while the reject request
        // is in flight.
        timerHandler.removeCallbacksAndMessages(null)

        api.setProposedResult(
            tripInfo._requestGUID!!,
            "2",
            tripInfo._receiveDateTime
        )
            .enqueue(object : Callback<SAIResponse<TripResult>> {
                // Any HTTP response, including an error status, ends the screen. Only a network
                // failure keeps the offer open.
                override fun onResponse(call: Call<SAIResponse<TripResult>>, response: Response<SAIResponse<TripResult>>) {
                    finishActivity()
                }

                override fun onFailure(call: Call<SAIResponse<TripResult>>, t: Throwable) {
                    print("failed callCancel")
                    hideLoading()
                    // The countdown resumes from the current counter, so the driver can answer
                    // again before the offer runs out.
                    startTimer()
                }
            })

    }

    private fun callAccept() {

        showLoading()
        // As in callCancel, the countdown is halted while the answer is pending.
        timerHandler.removeCallbacksAndMessages(null)

        api.setProposedResult(
            tripInfo._requestGUID!!,
            "1",
            tripInfo._receiveDateTime
        )
            .enqueue(object : Callback<SAIResponse<TripResult>> {
                override fun onResponse(call: Call<SAIResponse<TripResult>>, response: Response<SAIResponse<TripResult>>) {
                    // An error status is handled like a network failure: the offer stays open and
                    // the countdown resumes.
                    if (response.isSuccessful) {
                        // A body without data throws.
                        inferTripResult(response.body()!!.data!!)
                    } else {
                        hideLoading()
                        startTimer()
                    }
                }

                override fun onFailure(call: Call<SAIResponse<TripResult>>, t: Throwable) {
                    print("failed callAccept")
                    hideLoading()
                    startTimer()
                }
            })

    }

    private fun inferTripResult(tripResult: TripResult) {

        // Result 1 opens the trip; 2, 3 and 4 each show a dialog with its own message. Any other
        // value matches no branch and leaves the screen as it is.
        when (tripResult.result.toInt()) {
            1 -> {
                startTrip(tripResult.tripUrl)
            }
            2 -> {
                showTimeoutDialog()
            }
            3 -> {
                showAcceptByAnother()
            }
            4 -> {
                cancelByPassenger()
            }
        }

    }

    /**
     * The accepted trip's URL reaches MainTaxiActivity as the url extra.
     */
    private fun startTrip(url: String) {
        finishActivity(url)
    }

    /**
     * These result dialogs cannot be dismissed by Back or an outside tap. Only OK, which finishes
     * through finishActivity, closes them.
     */
    private fun showTimeoutDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.trip_info))
        builder.setMessage(R.string.trip_is_time_out)
        builder.setCancelable(false)
        builder.setPositiveButton(R.string.ok) { dialog, which ->
            finishActivity()
        }
        builder.show()
    }

    private fun showAcceptByAnother() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.trip_info))
        builder.setMessage(R.string.trip_got_by_another)
        builder.setCancelable(false)
        builder.setPositiveButton(R.string.ok) { dialog, which ->
            finishActivity()
        }
        builder.show()
    }

    private fun cancelByPassenger() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.trip_info))
        builder.setMessage(R.string.trip_cancelled_by_passenger)
        builder.setCancelable(false)
        builder.setPositiveButton(R.string.ok) { dialog, which ->
            finishActivity()
        }
        builder.show()
    }

    private fun showWhenLockedAndTurnScreenOn() {
        // API 27 and later use the activity methods; older versions use the matching window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
    }

    private fun setupRinging() {

        mMediaPlayer = MediaPlayer()
        mMediaPlayer.setVolume(1F, 1F)
        mMediaPlayer.release()

        // MediaPlayer.create returns a prepared player, so start can follow directly. Looping
        // keeps it ringing until stopRinging pauses it.
        mMediaPlayer = MediaPlayer.create(this, R.raw.ring)
        mMediaPlayer.isLooping = true

        startRinging()

    }

    private fun startRinging() {
        mMediaPlayer.start()
    }

    private fun stopRinging() {
        // Pausing rather than stopping leaves the player usable, so onResumeCall can start it
        // again. Release happens only in onDestroy.
        mMediaPlayer.pause()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // A running instance that receives a new intent replaces tripInfo and notificationID here.
        // The views keep what setValues showed.
        if (intent != null) {
            if (intent.extras != null) {
                notificationID = intent.extras?.getInt("notificationID")
                // Each value is read as a String? and converted with toString. A missing extra
                // becomes the text "null" rather than null, so every TripInfoMode argument is a
                // non-null string.
                tripInfo = TripInfoMode(
                    intent.extras?.getString("requestGUID").toString(),
                    intent.extras?.getString("timeToLive").toString(),
                    intent.extras?.getString("originAddress").toString(),
                    intent.extras?.getString("destinationAddress").toString(),
                    intent.extras?.getString("requestComment").toString(),
                    intent.extras?.getString("amanati").toString(),
                    intent.extras?.getString("totalServiceCount").toString(),
                    intent.extras?.getString("khadamat").toString(),
                    intent.extras?.getString("darEkhtiar").toString(),
                    intent.extras?.getString("selectedStationID").toString(),
                    intent.extras?.getString("passangerName").toString(),
                    intent.extras?.getString("typeProposedCode").toString(),
                    intent.extras?.getString("typeProposedTitle").toString(),
                    intent.extras?.getString("createDateTime").toString(),
                    intent.extras?.getString("receiveDateTime").toString()
                )
            } else {
                finishActivity()
            }
        } else {
            finishActivity()
        }

    }

    /**
     * The notification and the ring are stopped before MainTaxiActivity starts, so neither
     * outlasts the offer.
     */
    private fun finishActivity() {
        if(!isStopCalled) {
            isStopCalled = true
            stopNewTripNotification()
            stopRinging()
            launchMainTaxiActivity()
            finish()
        }
    }

    /**
     * Same steps as finishActivity() and the same isStopCalled flag, but the trip URL is passed
     * on.
     */
    private fun finishActivity(url: String) {
        if(!isStopCalled) {
            isStopCalled = true
            stopNewTripNotification()
            stopRinging()
            launchMainTaxiActivity(url)
            finish()
        }
    }

    private fun launchMainTaxiActivity() {
        val intent = Intent(this, MainTaxiActivity::class.java)
        // Nothing in this class assigns firebaseToken, so this extra carries null.
        intent.putExtra("firebaseToken", firebaseToken)
        startActivity(intent)
    }

    private fun launchMainTaxiActivity(url: String) {
        val intent = Intent(this, MainTaxiActivity::class.java)
        intent.putExtra("url", url)
        intent.putExtra("firebaseToken", firebaseToken)
        startActivity(intent)
    }

    /**
     * Ends through the shared guard, so a call after an answer has already finished the screen
     * does nothing.
     */
    override fun onCancelCall() {
        finishActivity()
    }

    override fun onResumeCall() {
        // Starts the paused player again from where it stopped.
        startRinging()
    }

    override fun onShowToast(text: String) {

    }

    override fun onDestroy() {
        // Dropping pending ticks keeps the timer from touching views or sending a timeout after
        // destruction. The player is then paused and released.
        timerHandler.removeCallbacksAndMessages(null)
        stopRinging()
        mMediaPlayer.release()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Back skips finishActivity. It sends callToStop, opens MainTaxiActivity without waiting
        // for the reply and lets super finish the screen. isStopCalled stays false, and the
        // notification is not cancelled on this path.
        callApiStartMainTaxiActivity()
        super.onBackPressed()
    }

    private fun getDeviceID(): String {
        // Builds a new UserStoredData on the application context at each call.
        return UserStoredData(applicationContext).deviceID
    }

    private fun callApiStartMainTaxiActivity() {
        // Both callbacks are empty, so the request's outcome has no effect on this screen.
        api.callToStop(
            getDeviceID(),
            "backNotif")
            .enqueue(object : Callback<SAIResponse<String>> {
                override fun onResponse(call: Call<SAIResponse<String>>, response: Response<SAIResponse<String>>) {
                }

                override fun onFailure(call: Call<SAIResponse<String>>, t: Throwable) {
                }
            })
        launchMainTaxiActivity()
    }

    private fun stopNewTripNotification() {
        val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Nothing is cancelled before an intent with extras has set the ID.
        if (notificationID != null) {
            notificationManager.cancel(notificationID!!)
        }
    }

}
