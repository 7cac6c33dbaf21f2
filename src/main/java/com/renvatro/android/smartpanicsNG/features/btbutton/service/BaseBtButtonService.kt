package com.renvatro.android.smartpanicsNG.features.btbutton.service

import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.IBinder
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.renvatro.android.Aura.R
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication
import logging.AppLogger

/**
 * A Bluetooth panic button's service: keeps the paired beacon's MAC, reports the setup's outcome
 * through local broadcasts, follows the adapter's state and, while it runs, says so in the preferences.
 */
abstract class BaseBtButtonService : Service() {

    companion object {
        const val ACTION_SUCCESS = "BT_BUTTON_SUCCESS"
        const val ACTION_FAILURE = "BT_BUTTON_FAILURE"
        const val EXTRA_ACTION_UUID = "action_uuid"
        private const val KEY_BEACON_MAC = "bt_beacon_mac"
    }

    /** The IMEI of this device's account. */
    protected val deviceId: String
        get() = RenvaTroApplication.getAccountData().imei

    private var actionUuid = ""

    private val adapterStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            onAdapterStateChanged(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR))
        }
    }

    private fun prefs() = getSharedPreferences(RenvaTroApplication.PREFS, Context.MODE_PRIVATE)

    override fun onCreate() {
        super.onCreate()
        registerReceiver(adapterStateReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
        RenvaTroApplication.getPreferences().setBluetoothServiceRunning(true)
    }

    override fun onDestroy() {
        unregisterReceiver(adapterStateReceiver)
        RenvaTroApplication.getPreferences().setBluetoothServiceRunning(false)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /** Forgets the previous setup's action UUID. */
    protected fun resetState() {
        actionUuid = ""
    }

    protected fun setActionUuid(uuid: String) {
        actionUuid = uuid
    }

    /** The MAC of the beacon last set up, or "" when none is. */
    protected fun getBeaconMac(): String = prefs().getString(KEY_BEACON_MAC, "") ?: ""

    protected fun isBeaconSupported(): Boolean =
        packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) &&
            (getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter != null

    protected fun getBluetoothAdapter(): BluetoothAdapter =
        (getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    protected fun notifySuccess() {
        LocalBroadcastManager.getInstance(this)
            .sendBroadcast(Intent(ACTION_SUCCESS).putExtra(EXTRA_ACTION_UUID, actionUuid))
    }

    protected fun reportFailure() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(ACTION_FAILURE))
    }

    /** Keeps the beacon's MAC (its uid), so that the next start connects to it directly. */
    protected fun sendBeaconData(uid: String, info: String) {
        prefs().edit().putString(KEY_BEACON_MAC, uid).apply()
        AppLogger().log(javaClass.simpleName, "Beacon $uid set up: $info")
    }

    protected fun onTestNotAllowed() {
        Toast.makeText(applicationContext, getString(R.string.bt_test_not_allowed), Toast.LENGTH_SHORT).show()
    }

    /** The adapter's new state (BluetoothAdapter.STATE_*). */
    protected open fun onAdapterStateChanged(state: Int) {}
}
