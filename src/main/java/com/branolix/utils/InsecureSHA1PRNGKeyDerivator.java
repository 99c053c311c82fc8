package com.branolix.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Derives key bytes from a seed with SHA-1, for AesEncrypt on Android P and later, where the
 * seeded SHA1PRNG is gone. The same seed always gives the same key.
 */
public final class InsecureSHA1PRNGKeyDerivator {

    private InsecureSHA1PRNGKeyDerivator() {
    }

    public static byte[] deriveInsecureKey(byte[] seed, int keySizeInBytes) {
        byte[] key = new byte[keySizeInBytes];
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] state = sha1.digest(seed);
            for (int done = 0, counter = 0; done < keySizeInBytes; counter++) {
                sha1.update(state);
                sha1.update((byte) counter);
                byte[] block = sha1.digest();
                int n = Math.min(block.length, keySizeInBytes - done);
                System.arraycopy(block, 0, key, done, n);
                done += n;
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        return key;
    }
}
