/*
 * Drives a Bluetooth button through a background service: a "START_SCAN" command resets state,
 * then either connects straight to a stored beacon address or starts a scan with a six-second
 * timeout. Scan results, connection state and data come back through the overridden single-letter
 * callbacks. These pass control on to authenticate, onBeaconConnected and, in the end,
 * notifySuccess or reportFailure. The companion flag scanInProgress is shared by every instance
 * and blocks a repeated START_SCAN while a scan is pending. Callback d turns data into a
 * "BT_TEST_CLICKED" local broadcast only when the button and test-mode settings allow it.
 */
package com.renvatro.android.smartpanicsNG.features.btbutton.service

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.util.Log
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.renvatro.android.Aura.R
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import logging.AppLogger
import tb.d_2
import tb.g_2
import tb.h_2
import connectivity.ConnectivityChecker
import vb.t_2

class KbeaconButtonService : BaseBtButtonService(), g_2.g_3, h_2.c_2, g_2.e_2 {

    private var scanner: h_2? = null
    private var beacon: g_2? = null
    /**
     * Assigned only by trigger, so the direct-connect path leaves it unset; onDestroy therefore
     * checks isInitialized before cancelling.
     */
    private lateinit var timeoutJob: Job

    companion object {
        private val logTag = KbeaconButtonService::class.java.simpleName
        /**
         * Lives in the companion, so it is one flag for all instances in the process, not per
         * service object.
         */
        private var scanInProgress = false
    }

    /**
     * deviceId must have at least 14 characters, or substring throws; the first 8 and the next 6
     * are logged as two separate fields.
     */
    private fun triggerOnTest() {
        AppLogger().logEvent(
            "KBeacon test click",
            deviceId.substring(0, 8),
            deviceId.substring(8, 14),
            "", "", ""
        )
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("BT_TEST_CLICKED"))
    }

    private fun stopScan() {
        beacon?.Z()
        scanner?.d()
    }

    private fun authenticate() {
        beacon?.G("0000000000000000", 6000, this)
    }

    private fun onBeaconConnected() {
        // Success needs U() to be true and both chained callbacks to report ok. Any false along
        // the way ends in reportFailure. On success, uid and info.f() are sent only if M() is
        // non-null, and notifySuccess runs either way.
        if (beacon!!.U()) {
            beacon!!.X(t_2(0, 4).apply { h(16) }) { ok, _ ->
                if (ok) beacon!!.g0(null, this) { ok2, _ ->
                    if (ok2) {
                        val info = beacon?.M()
                        if (info != null) {
                            val uid = beacon?.N() ?: ""
                            sendBeaconData(uid, info.f().toString())
                        }
                        notifySuccess()
                    } else {
                        reportFailure()
                    }
                } else reportFailure()
            }
        } else {
            reportFailure()
        }
    }

    private fun connect() {
        if (!isBeaconSupported()) return
        beacon = g_2(getBeaconMac(), applicationContext)
        val device: BluetoothDevice = getBluetoothAdapter().getRemoteDevice(getBeaconMac())
        // The scanner is created lazily here when connect runs before any scan has set one up.
        if (scanner == null) createScanner()
        // h_2.l() may return null, and there is then no scanner to connect through.
        beacon?.x(device, scanner ?: return)
        authenticate()
    }

    private fun createScanner() {
        scanner = h_2.l(applicationContext)?.apply {
            a = this@KbeaconButtonService
            j(-40)
            k(2)
        }
    }

    private fun trigger() {
        if (!isBeaconSupported()) return
        scanInProgress = true
        // Cancelled in e once beacons arrive; otherwise after 6000 ms it clears the flag, stops
        // scanning and reports failure.
        timeoutJob = CoroutineScope(Dispatchers.Main).launch {
            delay(6000)
            scanInProgress = false
            stopScan()
            reportFailure()
        }
        // m()'s result only picks a log line or toast. For example, a result of 1 shows bt_off,
        // yet the timeout still fires and reports failure six seconds later.
        scanner!!.j(-60)
        when (scanner!!.m()) {
            0 -> Log.d(logTag, "Scan success")
            1 -> Toast.makeText(applicationContext, getString(R.string.bt_off), Toast.LENGTH_SHORT).show()
            2 -> Toast.makeText(applicationContext, getString(R.string.bt_off_on), Toast.LENGTH_SHORT).show()
            else -> Toast.makeText(applicationContext, getString(R.string.unknown_device), Toast.LENGTH_SHORT).show()
        }
    }

    private fun initBeaconSetup() {
        setActionUuid(ConnectivityChecker.getBtButtonActionUuid())
        // Connects directly only with the button enabled and a non-empty stored MAC; otherwise it
        // scans, but only if createScanner produced a scanner.
        if (ConnectivityChecker.isBtButtonEnabled() && getBeaconMac().isNotEmpty()) {
            connect()
        } else {
            createScanner()
            if (scanner != null) trigger()
        }
    }

    /**
     * Only the first beacon of a non-empty batch is kept. authenticate runs even for an empty
     * array, using whatever beacon was already set.
     */
    override fun e(beacons: Array<g_2>) {
        if (beacons.isNotEmpty()) {
            timeoutJob.cancel()
            scanInProgress = false
            beacon = beacons[0]
            scanner?.n()
        }
        authenticate()
    }

    override fun onAdapterStateChanged(state: Int) {
        if (state == BluetoothAdapter.STATE_ON && ConnectivityChecker.isBtButtonEnabled()) {
            initBeaconSetup()
        }
    }

    override fun c(device: g_2?, status: d_2?, reason: Int) {
        if (status == d_2.Connected) {
            onBeaconConnected()
        } else if (status == d_2.Disconnected) {
            // no action on disconnect
        }
    }

    override fun d(device: g_2?, service: Int, data: ByteArray?) {
        val testAllowed = RenvaTroApplication.getInstance().isBtButtonDisabled()
        val testEnabled = RenvaTroApplication.getInstance().isBtTestMode()
        // The method returns early unless the button is enabled, test mode is on and
        // isBtButtonDisabled is false. onTestNotAllowed is called only when test mode is off and
        // isBtButtonDisabled is false.
        if (!ConnectivityChecker.isBtButtonEnabled() || !testEnabled || testAllowed) {
            if (!testEnabled && !testAllowed) onTestNotAllowed()
            return
        }
        triggerOnTest()
    }

    override fun b(state: Int) {
        Log.d(logTag, "onCentralBleStateChang: $state")
    }

    override fun a(error: Int) {
        reportFailure()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (::timeoutJob.isInitialized) timeoutJob.cancel()
        scanInProgress = false
        scanner?.n()
        beacon?.J()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "START_SCAN" -> if (!scanInProgress) {
                resetState()
                initBeaconSetup()
            }
            "STOP_SERVICE" -> {
                stopSelf()
                stopForeground(true)
            }
        }
        // After a sticky restart the intent is null, so no branch matches and nothing is started.
        return START_STICKY
    }
}
