/*
 * Decrypts a Base64 payload laid out as a 16-byte IV followed by AES-CBC ciphertext with PKCS5
 * padding, and parses the plaintext as a JSON object.
 */
package net.melvono.tunnelingbase.Helpers;

import android.util.Base64;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.melvono.tunnelingbase.Models.Structures;

import org.json.JSONObject;

public class Tools {

    /**
     * The key bytes come from Structures.RandomString whatever is passed; AES accepts only 16, 24
     * or 32 key bytes, otherwise init throws.
     */
    private static byte[] getEncryptionBlock(byte[] data) {
        return Structures.RandomString.getBytes();
    }

    private static byte[] getIvBlock(byte[] data) {
        return Arrays.copyOfRange(data, 0, 16);
    }

    /**
     * Input shorter than 16 bytes makes copyOfRange throw, which getRequest turns into null.
     */
    private static byte[] getDataBlock(byte[] data) {
        return Arrays.copyOfRange(data, 16, data.length);
    }

    public static JSONObject getRequest(String base64) {
        try {
            byte[] encData = Base64.decode(base64, Base64.DEFAULT);
            byte[] dataBlock = getDataBlock(encData);
            byte[] ivBlock = getIvBlock(encData);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    new SecretKeySpec(getEncryptionBlock(encData), "AES"),
                    new IvParameterSpec(ivBlock, 0, cipher.getBlockSize())
            );

            String data = new String(cipher.doFinal(dataBlock));
            return new JSONObject(data);
        } catch (Exception e) {
            // Any failure, such as bad Base64, a wrong key, bad padding or non-JSON text, gives
            // null rather than an exception.
            return null;
        }
    }
}
