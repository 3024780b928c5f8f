/*
 * Gives the expansion-file downloader base service its public key, salt bytes and alarm receiver
 * class name through overridden getters.
 */
package com.welberex.fightme;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * Background downloader service for the APK expansion files.
 */
public class SampleDownloaderService extends DownloaderService {
    public static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    @Override
    public String getPublicKey() {
        return "YOUR_BASE64_PUBLIC_KEY";
    }

    @Override
    public byte[] getSALT() {
        return SALT;
    }

    @Override
    public String getAlarmReceiverClassName() {
        // The receiver is named by its fully qualified class name string.
        return SampleAlarmReceiver.class.getName();
    }
}
