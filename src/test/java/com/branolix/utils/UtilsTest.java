/*
 * Checks three utility behaviours against fixed inputs: turning a language tag into a Locale,
 * filtering a tag down to the offered languages, and an AES round trip whose key is derived from a
 * seed.
 */
package com.branolix.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void eachOfferedLanguageHasItsOwnLocale() {
        assertEquals(Locale.SIMPLIFIED_CHINESE, Utils.getLocaleByLanguage("zh-CN"));
        // Upper-case "ZH-TW" is expected to match, so the tag lookup must ignore case.
        assertEquals(Locale.TRADITIONAL_CHINESE, Utils.getLocaleByLanguage("ZH-TW"));
        assertEquals(Locale.ENGLISH, Utils.getLocaleByLanguage("en-US"));
        assertEquals("vi", Utils.getLocaleByLanguage("vi-VN").getLanguage());
        // A tag outside the offered set expects English back, not null or an exception.
        assertEquals(Locale.ENGLISH, Utils.getLocaleByLanguage("fr-FR"));
    }

    @Test
    public void onlyOfferedLanguagesAreValid() {
        assertEquals("zh-TW", Utils.getValidLanguage("zh-TW"));
        // An accepted tag is expected back with its own casing kept, not normalized.
        assertEquals("Vi-vn", Utils.getValidLanguage("Vi-vn"));
        // An unoffered tag expects an empty string rather than null.
        assertEquals("", Utils.getValidLanguage("de-DE"));
    }

    @Test
    public void passwordAtRestNeedsTheSameSeed() throws Exception {
        String stored = AesEncrypt.encrypt(AesEncrypt.MASTER_AES_PWD, "alice-pw");
        assertEquals("alice-pw", AesEncrypt.decrypt(AesEncrypt.MASTER_AES_PWD, stored));
        // Key derivation must be deterministic: the same seed and length give equal bytes.
        assertArrayEquals(InsecureSHA1PRNGKeyDerivator.deriveInsecureKey("a".getBytes(), 32),
                InsecureSHA1PRNGKeyDerivator.deriveInsecureKey("a".getBytes(), 32));
        // A wrong seed may either throw or yield other text; decryptOrEmpty turns a throw into "",
        // so in both cases the original password must not come back.
        assertNotEquals("alice-pw", decryptOrEmpty("another seed", stored));
    }

    private static String decryptOrEmpty(String seed, String stored) {
        try {
            return AesEncrypt.decrypt(seed, stored);
        } catch (Exception e) {
            return "";
        }
    }
}
