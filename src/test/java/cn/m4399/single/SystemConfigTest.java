/*
 * Tests SystemConfig's two stores and the DES helper. A secret written to a SharedPreferences file
 * must read back in the clear but be stored in another form. JSON values under one name are kept
 * together and survive through an external-storage file once the System property is gone.
 * DesCipher is checked on a round trip and on a cut input.
 */
package cn.m4399.single;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SystemConfigTest {

    @Test
    public void secretIsStoredEncryptedAndReadBack() {
        Application app = RuntimeEnvironment.getApplication();
        SystemConfig.writeSecret(app, "util_secrets", "token", "s3cr3t-value");
        assertEquals("s3cr3t-value", SystemConfig.readSecret(app, "util_secrets", "token"));
        String stored = app.getSharedPreferences("util_secrets", Context.MODE_PRIVATE).getString("token", "");
        // The stored text must be neither empty nor contain the plaintext, so a raw write fails
        // here.
        assertFalse(stored.isEmpty() || stored.contains("s3cr3t"));
        // A key that was never written reads as null, not as an empty string.
        assertNull(SystemConfig.readSecret(app, "util_secrets", "absent"));
    }

    @Test
    public void jsonValuesAreKeptTogetherAndSurviveInTheExternalFile() {
        // Without mounted external storage the file copy that outlives the System property could
        // not be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SystemConfig.writeJsonValue("util_cfg", "a", "1");
        // The second write must keep "a": both keys share one JSON object under "util_cfg".
        SystemConfig.writeJsonValue("util_cfg", "b", "2");
        assertEquals("1", SystemConfig.readJsonValue("util_cfg", "a"));
        // A new process has no System property: the value comes from the external file.
        System.clearProperty("util_cfg");
        assertEquals("2", SystemConfig.readJsonValue("util_cfg", "b"));
        // A missing key in an existing object reads as null.
        assertNull(SystemConfig.readJsonValue("util_cfg", "c"));
    }

    @Test
    public void desCipherRoundTrip() {
        // Three input bytes fill one eight-byte DES block, which is 16 hex digits.
        String encrypted = DesCipher.encrypt("abc");
        // "616263" would be the input itself: the cipher hands back its input when it fails.
        assertEquals(16, encrypted.length());
        assertFalse(encrypted.equals("616263"));
        assertEquals("abc", DesCipher.decrypt(encrypted));
        // A cut ciphertext fails to decrypt: no result, not the input.
        assertNull(DesCipher.decrypt(encrypted.substring(0, 14)));
    }
}
