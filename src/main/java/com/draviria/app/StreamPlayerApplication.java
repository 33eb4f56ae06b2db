/*
 * When the process starts, passes the application context to WatchdogWorker's schedule and then
 * RestartReceiver's schedule, in that order.
 */
package com.draviria.app;

import android.app.Application;

import com.draviria.app.receiver.RestartReceiver;
import com.draviria.app.worker.WatchdogWorker;

public final class StreamPlayerApplication extends Application {

    @Override
    public void onCreate() {
        // The superclass onCreate runs first, so both schedule calls get an initialised
        // Application.
        super.onCreate();
        WatchdogWorker.Companion.schedule(this);
        RestartReceiver.Companion.schedule(this);
    }
}
