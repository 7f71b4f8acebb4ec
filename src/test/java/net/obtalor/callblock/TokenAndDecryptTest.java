/*
 * Checks two services. A new push token is stored along with a device id that is created only on
 * the first token. The decryptor reverses a DES encryption made with a key derived from the
 * decryptor's argument, and returns blank, null and undecodable input as it was given.
 */
package net.obtalor.callblock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import net.obtalor.callblock.services.DesStringDecryptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The push token (J15) and string decryption (J16). */
@RunWith(RobolectricTestRunner.class)
public class TokenAndDecryptTest {

    @Test
    public void newTokenIsKeptWithADeviceIdMadeOnce() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        final MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onNewToken("token-1");
        final String deviceId = prefs.getString("deviceId", "");
        // The first token creates a device id 36 characters long.
        assertEquals(36, deviceId.length());
        service.onNewToken("token-2");
        // A blank token does not replace the stored one, so "token-2" remains.
        service.onNewToken(" ");
        assertEquals("token-2", prefs.getString("token", null));
        // Later tokens keep the same device id.
        assertEquals(deviceId, prefs.getString("deviceId", null));
    }

    @Test
    public void decryptsWhatTheDerivedKeyEnciphered() throws Exception {
        // The key's derivation as its comment gives it: the lowercased key reversed, each
        // character written as its offset from 'a' plus 7.
        final StringBuilder key = new StringBuilder();
        // For "Secret": reversed and lowercased it is "terces", which gives 26, 11, 24, 9, 11, 25,
        // so the key text is "26112491125". DESKeySpec uses only its first 8 bytes.
        for (char c : new StringBuilder("Secret").reverse().toString().toLowerCase().toCharArray()) key.append(c - 'a' + 7);
        final Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.toString().getBytes())));
        // The decryptor takes the Base64 text of the ciphertext, not raw bytes.
        final String enciphered = Base64.getEncoder().encodeToString(cipher.doFinal("Blocked: 5550001".getBytes(StandardCharsets.UTF_8)));

        final DesStringDecryptor decryptor = DesStringDecryptor.create("Secret");
        assertEquals("Blocked: 5550001", decryptor.decrypt(enciphered));
        assertEquals(" ", decryptor.decrypt(" "));
        assertNull(decryptor.decrypt(null));
        // Text that is not Base64 ciphertext, here because of its space, comes back unchanged.
        assertEquals("plain words", decryptor.decrypt("plain words"));
    }
}
