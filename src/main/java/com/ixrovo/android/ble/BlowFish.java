/*
 * The key below is a PLACEHOLDER. The key the probes check the passkey answer against is not part
 * of this source tree, so a real probe will reject the answer computed here. Replace KEY with the
 * probe's key to authenticate against real hardware.
 */
package com.ixrovo.android.ble;

import android.util.Log;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Answers the probe's passkey challenge: the challenge read from the passkey characteristic is
 * encrypted with Blowfish (ECB, no padding) and written back to the same characteristic.
 */
public class BlowFish {
    private static final String TAG = "BlowFish";
    private static final String TRANSFORMATION = "Blowfish/ECB/NoPadding";
    private static final int BLOCK_SIZE = 8;

    /**
     * Placeholder key, see the note at the top of this file.
     */
    private static final byte[] KEY = "PLACEHOLDER-PROBE-KEY".getBytes(Charset.forName("US-ASCII"));

    /**
     * Returns the encrypted challenge, or null when it cannot be encrypted (no challenge, a length
     * that is not a whole number of 8-byte blocks, or no Blowfish cipher on the device).
     */
    public static byte[] blowfish(byte[] passkey) {
        if (passkey == null || passkey.length == 0 || passkey.length % BLOCK_SIZE != 0) {
            Log.e(TAG, "Passkey cannot be encrypted, length: " + (passkey == null ? "null" : passkey.length));
            return null;
        }

        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "Blowfish"));
            return cipher.doFinal(passkey);
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "Blowfish encryption failed", e);
            return null;
        }
    }
}
