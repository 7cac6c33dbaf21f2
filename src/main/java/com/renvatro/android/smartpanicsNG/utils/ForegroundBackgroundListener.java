/*
 * Keeps a foreground flag from lifecycle events. onStart sets the flag true and tells the
 * application through onEnterForeground; onStop clears it; the other callbacks are empty. The flag
 * starts true, so it reads as foreground before any event arrives.
 */
package com.renvatro.android.smartpanicsNG.utils;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

public final class ForegroundBackgroundListener implements DefaultLifecycleObserver {
    private boolean inForeground = true;

    private void handleForeground() {
        RenvaTroApplication.onEnterForeground();
    }

    public final boolean getInForeground() {
        return this.inForeground;
    }

    @Override
    public void onCreate(LifecycleOwner owner) {
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
    }

    @Override
    public void onPause(LifecycleOwner owner) {
    }

    @Override
    public void onResume(LifecycleOwner owner) {
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        this.inForeground = true;
        this.handleForeground();
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        // Going to the background only clears the flag; no application callback is made.
        this.inForeground = false;
    }
}
