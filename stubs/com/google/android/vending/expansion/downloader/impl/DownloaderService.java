package com.google.android.vending.expansion.downloader.impl;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for Google Play's Downloader Library, which no registry serves,
 * and for the Google Play licence server behind it. Each time the service is
 * started it makes the licence check that comes before any download; the
 * licence server of this stand-in always refuses, so nothing is downloaded.
 */
public abstract class DownloaderService extends IntentService {
    private static final String TAG = "DownloaderService";

    public DownloaderService() {
        super(TAG);
    }

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!isLicensed(getPublicKey(), getSALT())) {
            Log.w(TAG, "The app is not licensed: no expansion file is downloaded");
        }
    }

    /** The stand-in licence server: it always refuses. */
    private boolean isLicensed(String publicKey, byte[] salt) {
        return false;
    }
}
