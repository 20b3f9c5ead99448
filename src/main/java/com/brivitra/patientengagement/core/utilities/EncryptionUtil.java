/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS7 padding, carrying ciphertext as
 * single-line Base64, and hashes text to hex digests. encrypt and decrypt take a ready key and
 * both use the shared iv array. encryptWithKeyBytes and decryptWithDefaultKey first turn raw bytes
 * into a 16-byte AES key through deriveKey, which chains several SHA-1 digests. Every entry point
 * returns "" for blank input. Crypto failures are printed and turned into a null or "" result
 * instead of being thrown.
 */
package com.brivitra.patientengagement.core.utilities;

import android.annotation.SuppressLint;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionUtil {

    /**
     * Returns the 20-byte SHA-1 digest of the whole array; deriveKey calls it three times per key.
     */
    public static byte[] sha1(byte[] keyBytes) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest hash;

        hash = MessageDigest.getInstance("SHA-1");
        hash.update(keyBytes, 0, keyBytes.length);
        return hash.digest();

    }

    /**
     * A SHA-256 digest is 32 bytes, so hash() with this name returns 64 hex characters.
     */
    public static final String DEFAULT_HASH_ALGORITHM = "SHA-256";

    /**
     * The digest of the text's UTF-8 bytes with the named algorithm, as lower-case hex.
     */
    public static String hash(String text, String algorithm) {
        try {
            // Text is always encoded as UTF-8 before hashing, so the same string gives the same
            // digest whatever the device charset.
            byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Each byte becomes exactly two lower-case digits, with a leading zero where
                // needed: 0x0a gives "0a" and the negative byte -1 gives "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // An unknown algorithm name surfaces as an unchecked exception whose message is the
            // name that was passed in.
            throw new IllegalArgumentException(algorithm, e);
        }
    }

    // Placeholder key material
    public final static byte[] keyMaterial = new byte[]{0x00, 0x00, 0x00, 0x00};
    /**
     * A 16-byte array, one AES block, used by both encrypt and decrypt, so text encrypted here
     * only decrypts with the same key and this same iv.
     */
    final public static byte[] iv = new byte[16];

    /**
     * Can return "" (blank input or key derivation failed) or null (decrypt caught a failure), so
     * callers should handle both.
     */
    public static String decryptWithDefaultKey(String ciphertext) {
        if (StringUtils.isBlank(ciphertext)) {
            return "";
        }

        String result = "";
        try {
            result = decrypt(ciphertext, new SecretKeySpec(deriveKey(keyMaterial), "AES"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;

    }

    /**
     * Reverses encrypt: Base64 text in, UTF-8 plaintext out.
     */
    public static String decrypt(String ciphertext, SecretKey key) {

        if (StringUtils.isBlank(ciphertext)) {
            return "";
        }

        // Stays null when any listed exception is caught, so a wrong key or corrupted ciphertext
        // gives null rather than "".
        String result = null;
        try {
            Cipher aesCipherForDecryption = Cipher.getInstance("AES/CBC/PKCS7Padding");
            aesCipherForDecryption.init(Cipher.DECRYPT_MODE,
                    key,
                    new IvParameterSpec(iv));

            // NO_WRAP matches the single-line output of encrypt. Malformed Base64 throws
            // IllegalArgumentException, which none of the catches below handle, so it reaches the
            // caller.
            byte[] byteCipherText = android.util.Base64.decode(ciphertext, android.util.Base64.NO_WRAP);
            byte[] bytePlainText = aesCipherForDecryption.doFinal(byteCipherText);
            result = new String(bytePlainText, "UTF-8");

        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;

    }

    @SuppressLint("TrulyRandom")
    public static String encrypt(String plaintext, SecretKey key) {

        if (StringUtils.isBlank(plaintext)) {
            return "";
        }

        String result = null;
        try {
            Cipher aesCipherForEncryption = Cipher.getInstance("AES/CBC/PKCS7Padding");
            // With PKCS7 padding the output is rounded up to whole 16-byte blocks: a 5-byte
            // plaintext gives 16 cipher bytes, which encode to 24 Base64 characters.
            aesCipherForEncryption.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));

            byte[] byteDataToEncrypt = ((plaintext).getBytes("UTF-8"));
            byte[] byteCipherText = aesCipherForEncryption.doFinal(byteDataToEncrypt);

            result = android.util.Base64.encodeToString(byteCipherText, 0, byteCipherText.length, android.util.Base64.NO_WRAP); // NOTE: DO NOT APPEND \n


        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;

    }

    /**
     * Any byte array works as key input because deriveKey always reduces it to exactly 16 bytes,
     * i.e. an AES-128 key.
     */
    public static String encryptWithKeyBytes(String plaintext, byte[] key) {

        if (StringUtils.isBlank(plaintext)) {
            return "";
        }

        String result = "";
        try {
            result = encrypt(plaintext, new SecretKeySpec(deriveKey(key), "AES"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Produces a 16-byte key from key material of any length; the same input always gives the same
     * key.
     */
    private static byte[] deriveKey(byte[] keyMaterialBytes) throws UnsupportedEncodingException, NoSuchAlgorithmException {

        final int B = 64;
        final int L = 16;

        byte[] hash = sha1(keyMaterialBytes);
        byte[] keyBlock0 = new byte[B];
        byte[] keyBlock1 = new byte[B];

        // Builds two 64-byte blocks, one filled with 0x36 and one with 0x5C. Only the first 20
        // bytes of each, the length of the SHA-1 hash, are XORed with that hash; bytes 20 to 63
        // keep the fill value.
        for (int i = 0; i < B; i++) {
            keyBlock0[i] = 0x36;
            keyBlock1[i] = 0x5C;
            if (i < hash.length) {
                keyBlock0[i] ^= hash[i];
                keyBlock1[i] ^= hash[i];
            }
        }

        byte[] key0 = sha1(keyBlock0);

        byte[] key1 = sha1(keyBlock1);

        // 40 bytes, because each of the two SHA-1 digests is 20 bytes long.
        byte[] extraKey = new byte[key0.length + key1.length];
        System.arraycopy(key0, 0, extraKey, 0, key0.length);
        System.arraycopy(extraKey, 0, extraKey, key0.length, key1.length);

        byte[] key = new byte[L];
        // Keeps the first L = 16 bytes. Since key0 fills indexes 0 to 19, every byte of the
        // returned key comes from key0.
        System.arraycopy(extraKey, 0, key, 0, Math.min(extraKey.length, L));
        return key;
    }

}
