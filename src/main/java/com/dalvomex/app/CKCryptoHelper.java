/*
 * Turns a clip and an access code into a JSON pack of three Base64 fields, and back again. Both
 * directions share deriveKey and the same cipher transformation and tag length. So a pack opens
 * only when both sides use the same code and the same iteration count, key size and tag size.
 */
package com.dalvomex.app;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Encrypts clips with the room's access code: AES-256-GCM under a key derived by PBKDF2 from the
 * code. Every pack carries its own random salt and IV, all as Base64. A pack opened with another
 * code, or altered on the way, fails its tag check and throws.
 */
public class CKCryptoHelper {

    /**
     * Changing any of these three values stops packs made with the old values from opening,
     * because the derived key or the tag check no longer matches.
     */
    private static final int ITERATIONS = 100000;
    private static final int KEY_BITS = 256;
    private static final int TAG_BITS = 128;

    public static JSONObject encrypt(String plainText, String accessCode) throws Exception {
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[16];
        byte[] iv = new byte[12];
        // Salt and IV are fresh for each call, so sealing the same text twice gives two different
        // packs.
        random.nextBytes(salt);
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, deriveKey(accessCode, salt), new GCMParameterSpec(TAG_BITS, iv));
        // GCM appends the 128-bit tag to the ciphertext, so its length is the UTF-8 byte count
        // plus 16; for example, "abc" gives 19 bytes.
        byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));

        JSONObject pack = new JSONObject();
        pack.put("ciphertext", Base64.encodeToString(cipherText, Base64.NO_WRAP));
        pack.put("iv", Base64.encodeToString(iv, Base64.NO_WRAP));
        pack.put("salt", Base64.encodeToString(salt, Base64.NO_WRAP));
        return pack;
    }

    public static String decrypt(JSONObject pack, String accessCode) throws Exception {
        // PBKDF2 runs again with the pack's own salt on every decrypt, which costs 100000 HMAC
        // rounds for each clip.
        byte[] salt = Base64.decode(pack.getString("salt"), Base64.NO_WRAP);
        byte[] iv = Base64.decode(pack.getString("iv"), Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, deriveKey(accessCode, salt), new GCMParameterSpec(TAG_BITS, iv));
        // doFinal throws AEADBadTagException when the code or any field is wrong, and getString
        // throws JSONException when a field is missing.
        byte[] plain = cipher.doFinal(Base64.decode(pack.getString("ciphertext"), Base64.NO_WRAP));
        return new String(plain, StandardCharsets.UTF_8);
    }

    private static SecretKeySpec deriveKey(String accessCode, byte[] salt) throws Exception {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        // KEY_BITS of 256 yields 32 key bytes, which selects AES-256.
        byte[] key = factory.generateSecret(new PBEKeySpec(accessCode.toCharArray(), salt, ITERATIONS, KEY_BITS)).getEncoded();
        return new SecretKeySpec(key, "AES");
    }
}
