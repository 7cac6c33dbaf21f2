/*
 * A WorkManager worker that sends an app-defined broadcast to start the Bluetooth service, but
 * only when connectivity is reported available and the stored preferences say that service is not
 * already running. Otherwise it does nothing. Any exception from the check or the broadcast is
 * logged and swallowed.
 */
package com.renvatro.android.smartpanicsNG.service.workers;

import android.content.Context;
import android.content.Intent;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import logging.AppLogger;

import connectivity.ConnectivityChecker;

public final class WorkerBluetoothService extends Worker {
    private final String TAG;
    private final AppLogger logger;
    @Override
    public ListenableWorker.Result doWork() {
        logger.log(TAG, "Worker activated");
        try {
            if(ConnectivityChecker.isAvailable() && !RenvaTroApplication.getPreferences().isBluetoothServiceRunning()) {
                logger.log(TAG, "Sending Broadcast to start Bluettoth Service");
                Intent intent = new Intent("com.renvatro.android.smartpanicsNG.START_BLUETOOTH_SERVICE");
                getApplicationContext().sendBroadcast(intent);
            }
        }catch (Exception e) {
            logger.log(TAG, "Exception: "+e.getLocalizedMessage());
        }
        // The worker returns success whether or not the broadcast was sent, or an exception was
        // caught, so WorkManager never retries a failed run.
        return ListenableWorker.Result.success();
    }

    public WorkerBluetoothService(Context context, WorkerParameters workerParams) {

        super(context, workerParams);
        TAG = WorkerBluetoothService.class.getSimpleName();
        logger = new AppLogger();

    }

}
