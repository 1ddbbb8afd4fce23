package com.synora;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service MainActivity starts once the proxy test answers 200, and stops when it is destroyed.
 */
public final class Proxy extends Service {
    private static boolean running = false;

    /**
     * True from the service's creation until it is destroyed.
     */
    public static boolean isRunning() {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
