/*
 * Manages AES and RSA keys held in the Android KeyStore: it creates a key under an alias only when
 * that alias is absent, encrypts with an RSA public key, decrypts with the matching private key,
 * builds per-username aliases and deletes entries. The KeyStore instance and both generators are
 * cached in static fields, created on first use and shared by every method that goes through the
 * getters. Each operation reloads the store with load(null) before reading it. A key pair must
 * exist under an alias before encrypt or decrypt can use it. Checked security exceptions are
 * rethrown as RuntimeException with the alias in the message.
 */
package epic.mychart.android.library.utilities;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.security.auth.x500.X500Principal;

public class CipherUtil
{
    /**
     * Prefix of every alias built here: numbered aliases take the form prefix#n#username, and the
     * unnumbered fingerprint alias takes the form prefix#username.
     */
    private final static String FINGERPRINT_KEY_NAME = "MyChart_FingerprintKey";
    /**
     * Set lazily by getKeyStore and reassigned by both create methods, so every caller that goes
     * through getKeyStore shares one instance.
     */
    private static KeyStore keyStore;
    /**
     * Cached AES generator, created once by getAesKeyGenerator and then reused by every later
     * createSymmetricKey call.
     */
    private static KeyGenerator keyGenerator;
    /**
     * Cached RSA generator, created once by getRsaKeyPairGenerator and then reused by every later
     * createRsaKeyPair call.
     */
    private static KeyPairGenerator keyPairGenerator;

    /**
     * Creates an AES key for CBC mode with PKCS7 padding under keyName. If the alias already
     * exists, it returns and leaves that key untouched. A key is generated only on API 23 and
     * later.
     */
    @TargetApi(23)
    public static void createSymmetricKey(String keyName, boolean requiresUserAuthentication)
    {
        try
        {
            keyStore = CipherUtil.getKeyStore();
            keyStore.load(null);

            if (keyStore.containsAlias(keyName))
            {
                return;
            }

            //Set the alias of the entry in Android KeyStore where the key will appear
            //and the constrains (purposes) in the constructor of the Builder

            keyGenerator = CipherUtil.getAesKeyGenerator();

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyName,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);

                // With this flag set, the keystore will not let the key be used until the user has
                // authenticated.
                if (requiresUserAuthentication) {
                    //Require user authentication in order to fetch the key
                    builder = builder.setUserAuthenticationRequired(true);
                }

                // setInvalidatedByBiometricEnrollment exists only from API 24. Here it reuses the
                // authentication flag, so only keys that need authentication are dropped when a
                // new biometric is enrolled.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    //Invalidate fingerprint key when new fingerprints are added to the device
                    builder.setInvalidatedByBiometricEnrollment(requiresUserAuthentication);
                }

                keyGenerator.init(builder.build());
                keyGenerator.generateKey();
            }
        }
        catch (IOException | CertificateException | NoSuchAlgorithmException
                | InvalidAlgorithmParameterException | KeyStoreException e)
        {
            throw new RuntimeException("Failed to create key " + keyName, e);
        }
    }

    /**
     * Creates a 2048-bit RSA key pair under keyName unless the alias already exists. Because an
     * existing pair is kept as it is, replacing one means deleting it first, as reset does.
     */
    public static void createRsaKeyPair(String keyName, boolean requireUserAuthIfAvailable, Context context)
    {
        try
        {
            keyStore = CipherUtil.getKeyStore();
            keyStore.load(null);

            if (keyStore.containsAlias(keyName))
            {
                return;
            }

            keyPairGenerator = CipherUtil.getRsaKeyPairGenerator();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                // The keystore lets a cipher use this key only with the padding and digests listed
                // here, so they must include the OAEP SHA-256 setup that encrypt and
                // createRsaCipher use.
                KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyName, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                        .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                        .setKeySize(2048);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    builder.setInvalidatedByBiometricEnrollment(requireUserAuthIfAvailable);
                }

                keyPairGenerator.initialize(builder.build());
                keyPairGenerator.generateKeyPair();
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) //Use KeyPairGeneratorSpec on older versions
            {
                // API 21–22 path: the pair gets a self-signed certificate with subject CN=keyName,
                // valid from now for 100 years, and a serial number taken from the absolute hash
                // code of the alias.
                Date startDate = Calendar.getInstance().getTime();
                Calendar endCal = Calendar.getInstance();
                endCal.add(Calendar.YEAR, 100);
                Date endDate = endCal.getTime();

                KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                        .setAlias(keyName)
                        .setKeySize(2048)
                        .setSubject(new X500Principal("CN=" + keyName))
                        .setSerialNumber(BigInteger.valueOf(Math.abs(keyName.hashCode())))
                        .setStartDate(startDate)
                        .setEndDate(endDate)
                        .build();

                keyPairGenerator.initialize(spec);
                keyPairGenerator.generateKeyPair();
            }
        }
        catch (IOException | CertificateException | NoSuchAlgorithmException
                | InvalidAlgorithmParameterException | KeyStoreException e)
        {
            throw new RuntimeException("Failed to create keypair " + keyName, e);
        }
    }

    /**
     * Decrypts with the private key stored under keyName and returns null when the store has no
     * entry for that alias. The cipher comes from createRsaCipher, so its padding matches what
     * encrypt used on the same API level.
     */
    public static byte[] decrypt(String keyName, byte[] encryptedBytes)
    {
        try
        {
            Cipher cipher = createRsaCipher();

            KeyStore keyStore = CipherUtil.getKeyStore();
            keyStore.load(null);

            // Passing null protection parameters reads the entry as the keystore stores it. Any
            // user-authentication check is left to the keystore when the key is used.
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(keyName, null);

            if(privateKeyEntry == null)
            {
                return null;
            }

            PrivateKey privateKey = privateKeyEntry.getPrivateKey();

            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            return cipher.doFinal(encryptedBytes);
        }
        catch (UnrecoverableEntryException | BadPaddingException | NoSuchAlgorithmException
                | CertificateException | KeyStoreException | InvalidKeyException
                | NoSuchPaddingException | IOException | IllegalBlockSizeException e)
        {
            throw new RuntimeException("Unable to decrypt using " + keyName + " private key", e);
        }
    }

    public static String getNewKeyAlias(String username)
    {
        return buildKeyAlias(username, false);
    }

    /**
     * Encrypts with the public key under keyName. The RSA cipher can only take a short input, so
     * this is meant for small payloads such as tokens or other keys.
     */
    public static byte[] encrypt(String keyName, byte[] bytesToEncrypt)
    {
        try
        {
            Cipher cipher = createRsaCipher();

            PublicKey publicKey = CipherUtil.getPublicKey(keyName);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                // Gives the OAEP parameters explicitly: SHA-256 as the main digest and MGF1 with
                // SHA-1. Decryption must use the same values.
                OAEPParameterSpec oaepParameterSpec = new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);

                cipher.init(Cipher.ENCRYPT_MODE, publicKey, oaepParameterSpec);
            }
            else
            {
                cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            }

            return cipher.doFinal(bytesToEncrypt);
        }
        catch (NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException
                | NoSuchPaddingException | BadPaddingException | IllegalBlockSizeException e)
        {
            throw new RuntimeException("Unable to encrypt using " + keyName + " public key", e);
        }
    }

    /**
     * Builds numbered aliases of the form FINGERPRINT_KEY_NAME#n#username, with a null username
     * treated as "". If #0 is absent, both modes return #0. Otherwise, if #0 and #1 exist,
     * getNewKeyAlias gets #2 (the first free number) and getLatestKeyAlias gets #1 (the last one
     * taken).
     */
    private static String buildKeyAlias(String username, boolean versionShouldMatch)
    {
        String keyAlias;

        if (username == null)
        {
            username = "";
        }

        KeyStore keyStoreInfo;
        try
        {
            keyStoreInfo = KeyStore.getInstance("AndroidKeyStore");
        }
        catch (KeyStoreException e)
        {
            throw new RuntimeException("Failed to get instance of KeyStore", e);
        }

        try
        {
            keyStoreInfo.load(null);
            keyAlias = FINGERPRINT_KEY_NAME + "#0#" + username;

            if (!keyStoreInfo.containsAlias(keyAlias)) // if this is the first entry in the keystore
            {
                return keyAlias;
            }
            else
            {
                // Looks for the first unused number upward from 1. A gap stops the scan, so with
                // #0 and #2 present, the results are #1 (new) and #0 (latest).
                for (int i = 1; i < Integer.MAX_VALUE; i++)
                {
                    keyAlias = FINGERPRINT_KEY_NAME + "#" + i + "#" + username;

                    if (!keyStoreInfo.containsAlias(keyAlias))
                    {
                        // return the last existing alias instead of the next free one
                        if (versionShouldMatch)
                        {
                            keyAlias = FINGERPRINT_KEY_NAME + "#" + ( i - 1 ) + "#" + username;
                        }

                        return keyAlias;
                    }
                }
            }
        }
        catch (CertificateException | NoSuchAlgorithmException | IOException | KeyStoreException e)
        {
            throw new RuntimeException("Failed to load KeyStore", e);
        }

        // Reached only if every number the loop checks is already taken.
        return null;
    }

    /**
     * Picks OAEP with SHA-256 on API 23 and later, and PKCS#1 v1.5 padding below that. encrypt and
     * decrypt both call this, so they agree on the padding.
     */
    private static Cipher createRsaCipher() throws NoSuchPaddingException, NoSuchAlgorithmException
    {
        Cipher cipher;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        }
        else
        {
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        }
        return cipher;
    }

    public static String getLatestKeyAlias(String username)
    {
        return buildKeyAlias(username, true);
    }

    /**
     * Returns the unnumbered alias, so it never changes as numbered aliases are added.
     */
    public static String getFingerprintKeyAlias(String username)
    {
        return FINGERPRINT_KEY_NAME + "#" + username;
    }

    /**
     * Returns the cached AES generator from the AndroidKeyStore provider, creating it on the first
     * call.
     */
    private static KeyGenerator getAesKeyGenerator()
    {
        if (keyGenerator != null)
        {
            return keyGenerator;
        }

        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            }
            else
            {
                keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            }
        }
        catch (NoSuchAlgorithmException | NoSuchProviderException e)
        {
            throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
        }

        return keyGenerator;
    }

    /**
     * Returns the cached RSA generator from the AndroidKeyStore provider, creating it on the first
     * call.
     */
    private static KeyPairGenerator getRsaKeyPairGenerator()
    {
        if (keyPairGenerator != null)
        {
            return keyPairGenerator;
        }

        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
            }
            else
            {
                keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
            }

            return keyPairGenerator;
        }
        catch (NoSuchAlgorithmException | NoSuchProviderException e)
        {
            throw new RuntimeException("Failed to get an instance of KeyPairGenerator", e);
        }
    }

    /**
     * Lazily creates the shared instance without loading it. Callers must call load(null) before
     * they query it.
     */
    public static KeyStore getKeyStore()
    {
        if (keyStore != null)
        {
            return keyStore;
        }

        try
        {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        }
        catch (KeyStoreException e)
        {
            throw new RuntimeException("Failed to get instance of KeyStore", e);
        }

        return keyStore;
    }

    /**
     * Reads the public key from the certificate stored with the alias, so it works for RSA pairs
     * but not for AES entries, which have no certificate.
     */
    public static PublicKey getPublicKey(String keyName)
    {
        try
        {
            KeyStore keyStore = CipherUtil.getKeyStore();
            keyStore.load(null);

            Certificate certificate = keyStore.getCertificate(keyName);
            PublicKey publicKey = certificate.getPublicKey();

            // Rebuilds a plain RSA public key from the certificate key's X.509 encoding, giving a
            // key object from the default provider that encrypt can pass to its cipher.
            KeyFactory factory = KeyFactory.getInstance(KeyProperties.KEY_ALGORITHM_RSA);
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(publicKey.getEncoded());
            publicKey = factory.generatePublic(x509KeySpec);

            return publicKey;
        }
        catch (IOException | CertificateException | NoSuchAlgorithmException
                | InvalidKeySpecException | KeyStoreException e)
        {
            throw new RuntimeException("Failed to access public key for " + keyName, e);
        }
    }

    /**
     * Removes the entry under keyName using a new KeyStore instance of its own, not the shared
     * cached one.
     */
    public static void deleteKey(String keyName)
    {
        KeyStore keyStoreInfo;
        try
        {
            keyStoreInfo = KeyStore.getInstance("AndroidKeyStore");
        }
        catch (KeyStoreException e)
        {
            throw new RuntimeException("Failed to get instance of KeyStore", e);
        }

        try
        {
            keyStoreInfo.load(null);
        }
        catch (CertificateException | NoSuchAlgorithmException | IOException e)
        {
            throw new RuntimeException("Failed to load KeyStore", e);
        }

        try
        {
            // A KeyStoreException during deletion is swallowed, so callers such as reset keep
            // going and then try to create the key.
            keyStoreInfo.deleteEntry(keyName);
        }
        catch (KeyStoreException e)
        {
            // Failures to delete are ignored.
        }
    }

    // region the same keys under the names other callers use

    public static String getKeyAlias(String username)
    {
        // Same as getLatestKeyAlias: the highest numbered alias that exists for the username, or
        // #0 when there is none.
        return getLatestKeyAlias(username);
    }

    public static String getIvAlias(String username)
    {
        // Same as getFingerprintKeyAlias: the unnumbered prefix#username alias.
        return getFingerprintKeyAlias(username);
    }

    /** Creates the key pair named keyName (the secondary-login token key). */
    public static void generateKey(String keyName, boolean requiresUserAuthentication, Context context)
    {
        // Because createRsaKeyPair skips an existing alias, calling this again keeps the current
        // pair.
        createRsaKeyPair(keyName, requiresUserAuthentication, context);
    }

    /** Replaces the key pair named keyName with a new one. */
    public static void reset(String keyName, boolean requiresUserAuthentication, Context context)
    {
        // The delete has to come first; otherwise createRsaKeyPair would find the alias and return
        // without making a new pair.
        deleteKey(keyName);
        createRsaKeyPair(keyName, requiresUserAuthentication, context);
    }

    public static void setupKey(String keyName, boolean requiresUserAuthentication)
    {
        // Creates an AES key rather than an RSA pair, and only when the alias is absent.
        createSymmetricKey(keyName, requiresUserAuthentication);
    }

    // endregion
}
