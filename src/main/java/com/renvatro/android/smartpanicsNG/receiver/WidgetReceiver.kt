package com.renvatro.android.smartpanicsNG.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import app.net.ResponseHandler
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication
import common.ApiAuth
import http.HttpRequest
import network.RequestMode
import org.json.JSONObject

/**
 * Receives a press of an armed widget button and sends that alarm for this account to the server,
 * fire and forget: the answer goes to a ResponseHandler, which discards it.
 */
class WidgetReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val code = ALARMS[intent.action] ?: return
        val account = RenvaTroApplication.getAccountData()
        val alarm = JSONObject()
            .put("Alarma", code)
            .put("IMEI", account.getImei())
            .put("CuentaId", account.getCuentaId())
        val server = RenvaTroApplication.getServerConfig()
        val url = server.getBaseUrl() + ":" + server.getPort() + "/rest/save/alarmas?data=" +
            Uri.encode(alarm.toString()) + ApiAuth.buildAuthQuery(false)
        HttpRequest(url, ResponseHandler(), RequestMode.NETWORK).execute()
    }

    companion object {
        private const val ACTION = "com.renvatro.android.Aura.action.SmartPanics"

        /** The widget's actions (set by WidgetProvider) and the alarm code that each sends. */
        private val ALARMS = mapOf(
            ACTION + "SosIntent" to "SOS",
            ACTION + "FireIntent" to "FIRE",
            ACTION + "AssistanceIntent" to "ASSISTANCE",
            ACTION + "SosTimerIntent" to "SOS_TIMER",
            ACTION + "IamHereIntent" to "I_AM_HERE"
        )
    }
}
