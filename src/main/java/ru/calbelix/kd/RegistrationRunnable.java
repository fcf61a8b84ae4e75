/*
 * Bridges a main-looper post to a fresh thread, so runRegister starts off the main thread, where
 * Android forbids network calls.
 */
package ru.calbelix.kd;

import android.content.Context;

final class RegistrationRunnable implements Runnable {
    final Context appCtx;

    RegistrationRunnable(Context c) {
        this.appCtx = c;
    }

    @Override
    public void run() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                KdRuStoreRegistrar.runRegister(appCtx);
            }
        }).start();
    }
}
