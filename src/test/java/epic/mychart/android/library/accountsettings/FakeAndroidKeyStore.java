/*
 * Stands in for the Android keystore provider on the JVM. It registers a KeyStore, an RSA
 * KeyPairGenerator and an AES KeyGenerator under the name AndroidKeyStore, plus a separate
 * provider for one RSA OAEP cipher transformation. The generators take the alias from the spec
 * passed to them, create keys with the JVM's own SunRsaSign and SunJCE generators, and put them in
 * the static KEYS map. Store reads the same map back, giving a key pair's private key with a
 * one-certificate chain and any other entry as a secret key. Call install() before looking up any
 * of these services.
 */
package epic.mychart.android.library.accountsettings;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * The device's "AndroidKeyStore" for tests (the JVM has none): keys the app generates under an
 * alias (KeyGenParameterSpec) are made by the JVM's own RSA and AES generators and kept in memory.
 */
public final class FakeAndroidKeyStore extends Provider {
    /**
     * Store and both generators share this map, so a key made through KeyPairGenerator or
     * KeyGenerator is visible to every KeyStore instance and stays for the life of the JVM until
     * deleted. Values are KeyPair for RSA and SecretKey for AES. ConcurrentHashMap rejects null
     * keys, so generating without an alias-carrying spec fails at the put with
     * NullPointerException, which the generators rethrow as IllegalStateException.
     */
    private static final Map<String, Object> KEYS = new ConcurrentHashMap<>();

    /**
     * Each entry maps a service type and algorithm to a class name, which the JCA instantiates
     * through its public no-argument constructor; that is why the service classes are public
     * static nested classes.
     */
    private FakeAndroidKeyStore() {
        super("AndroidKeyStore", "1.0", "in-memory AndroidKeyStore for tests");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.RSA", RsaGenerator.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
    }

    /**
     * Repeated calls add the main provider only once, checked by name, at the end of the provider
     * list; the OAEP provider is put back in place on every call.
     */
    public static void install() {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new FakeAndroidKeyStore());
        }
        // first in line on each call: Robolectric puts its own provider (Conscrypt) first for each test
        Security.removeProvider("AndroidKeyStoreOaep");
        // Provider's constructors are protected, hence the empty anonymous subclass.
        Provider cipher = new Provider("AndroidKeyStoreOaep", "1.0", "RSA OAEP as the device's keystore does it") { };
        cipher.put("Cipher.RSA/ECB/OAEPWithSHA-256AndMGF1Padding", OaepCipher.class.getName());
        // Position 1 is the most preferred, so Cipher.getInstance with this transformation and no
        // provider name resolves to OaepCipher.
        Security.insertProviderAt(cipher, 1);
    }

    /** RSA OAEP SHA-256 whose MGF1 digest is SHA-1 by default, as on the device (the JVM's is SHA-256). */
    public static final class OaepCipher extends javax.crypto.CipherSpi {
        private final javax.crypto.Cipher delegate;

        public OaepCipher() throws Exception {
            // The plain OAEPPadding transformation takes its digests from the parameter spec given
            // at init, which is how MGF1 ends up over SHA-1 here.
            delegate = javax.crypto.Cipher.getInstance("RSA/ECB/OAEPPadding", "SunJCE");
        }

        private static javax.crypto.spec.OAEPParameterSpec deviceDefault() {
            // Main digest SHA-256, MGF1 over SHA-1, empty label.
            return new javax.crypto.spec.OAEPParameterSpec("SHA-256", "MGF1", java.security.spec.MGF1ParameterSpec.SHA1,
                    javax.crypto.spec.PSource.PSpecified.DEFAULT);
        }

        /**
         * The registered transformation already fixes mode and padding, so these are ignored.
         */
        @Override protected void engineSetMode(String mode) { }
        @Override protected void engineSetPadding(String padding) { }
        @Override protected int engineGetBlockSize() { return 0; }
        @Override protected int engineGetOutputSize(int len) { return delegate.getOutputSize(len); }
        @Override protected byte[] engineGetIV() { return null; }
        @Override protected java.security.AlgorithmParameters engineGetParameters() { return delegate.getParameters(); }
        /**
         * Without parameters the device default is used; this overload may only throw
         * InvalidKeyException, so a rejected spec is rewrapped as one.
         */
        @Override protected void engineInit(int mode, Key key, SecureRandom random) throws java.security.InvalidKeyException {
            try {
                delegate.init(mode, key, deviceDefault(), random);
            } catch (java.security.InvalidAlgorithmParameterException e) {
                throw new java.security.InvalidKeyException(e);
            }
        }
        @Override protected void engineInit(int mode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws java.security.InvalidKeyException, java.security.InvalidAlgorithmParameterException {
            // A caller's spec, such as one naming MGF1 with SHA-256, is passed on unchanged, so
            // ciphertext decrypts only under the spec it was made with; null falls back to the
            // device default.
            delegate.init(mode, key, params == null ? deviceDefault() : params, random);
        }
        @Override protected void engineInit(int mode, Key key, java.security.AlgorithmParameters params, SecureRandom random)
                throws java.security.InvalidKeyException, java.security.InvalidAlgorithmParameterException {
            delegate.init(mode, key, params, random);
        }
        @Override protected byte[] engineUpdate(byte[] in, int off, int len) { return delegate.update(in, off, len); }
        @Override protected int engineUpdate(byte[] in, int off, int len, byte[] out, int outOff) throws javax.crypto.ShortBufferException {
            return delegate.update(in, off, len, out, outOff);
        }
        @Override protected byte[] engineDoFinal(byte[] in, int off, int len) throws javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            return delegate.doFinal(in, off, len);
        }
        @Override protected int engineDoFinal(byte[] in, int off, int len, byte[] out, int outOff)
                throws javax.crypto.ShortBufferException, javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            return delegate.doFinal(in, off, len, out, outOff);
        }
    }

    /**
     * Reads the alias by reflection from any spec with a public no-argument getKeystoreAlias, such
     * as KeyGenParameterSpec; a spec without that method gives IllegalArgumentException.
     */
    private static String alias(AlgorithmParameterSpec spec) {
        try {
            return (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A certificate that only carries the public key (PrivateKeyEntry needs a chain). */
    private static final class KeyCertificate extends Certificate {
        private final PublicKey key;

        KeyCertificate(PublicKey key) {
            super("X.509");
            this.key = key;
        }

        /**
         * The encoding is the public key's own, not a certificate structure.
         */
        @Override public byte[] getEncoded() { return key.getEncoded(); }
        /**
         * Verification does nothing, so it never throws.
         */
        @Override public void verify(PublicKey k) { }
        @Override public void verify(PublicKey k, String p) { }
        @Override public String toString() { return "KeyCertificate"; }
        @Override public PublicKey getPublicKey() { return key; }
    }

    /**
     * Holds no state of its own: each call goes to KEYS, so all instances see the same entries.
     */
    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            Object o = KEYS.get(alias);
            // The password is ignored; a missing alias gives null, since null fails instanceof and
            // casts to null.
            return o instanceof KeyPair ? ((KeyPair) o).getPrivate() : (Key) o;
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Certificate c = engineGetCertificate(alias);
            // One certificate for a key pair; null for a secret key or a missing alias.
            return c == null ? null : new Certificate[] {c};
        }
        @Override public Certificate engineGetCertificate(String alias) {
            Object o = KEYS.get(alias);
            return o instanceof KeyPair ? new KeyCertificate(((KeyPair) o).getPublic()) : null;
        }
        /**
         * No date is stored; each call returns the current time.
         */
        @Override public Date engineGetCreationDate(String alias) { return new Date(); }
        @Override public java.security.KeyStore.Entry engineGetEntry(String alias, java.security.KeyStore.ProtectionParameter p) {
            Object o = KEYS.get(alias);
            if (o instanceof KeyPair) {
                // PrivateKeyEntry requires a non-empty chain, which the KeyCertificate supplies.
                return new java.security.KeyStore.PrivateKeyEntry(((KeyPair) o).getPrivate(), engineGetCertificateChain(alias));
            }
            return o == null ? null : new java.security.KeyStore.SecretKeyEntry((SecretKey) o);
        }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // A private key given with a chain is stored as a KeyPair rebuilt from the first
            // certificate's public key, so certificate lookups work for it later. Anything else,
            // including a private key without a chain, is stored as given. Either way it replaces
            // any entry already under the alias.
            KEYS.put(alias, key instanceof PrivateKey && chain != null && chain.length > 0 ? new KeyPair(chain[0].getPublicKey(), (PrivateKey) key) : key);
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        /**
         * ConcurrentHashMap's key set iterates without ConcurrentModificationException even if
         * keys are added meanwhile.
         */
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        /**
         * Every stored alias counts as a key entry; none is ever a certificate entry.
         */
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        /**
         * Nothing is written or read; KeyStore still needs load (with null) before use, and these
         * make that call a no-op.
         */
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }

    public static final class RsaGenerator extends KeyPairGeneratorSpi {
        private String alias;

        /**
         * The key size is ignored; generateKeyPair makes 2048-bit keys.
         */
        @Override public void initialize(int keysize, SecureRandom random) { }
        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) { alias = alias(params); }
        @Override public KeyPair generateKeyPair() {
            try {
                // Naming SunRsaSign keeps the lookup from landing on another RSA generator, this
                // one included.
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                generator.initialize(2048);
                KeyPair pair = generator.generateKeyPair();
                // Generating again under the same alias replaces the earlier pair.
                KEYS.put(alias, pair);
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        private String alias;

        @Override protected void engineInit(SecureRandom random) { }
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) { alias = alias(params); }
        /**
         * The key size is ignored; engineGenerateKey makes 256-bit AES keys.
         */
        @Override protected void engineInit(int keysize, SecureRandom random) { }
        @Override protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES", "SunJCE");
                generator.init(256);
                SecretKey key = generator.generateKey();
                KEYS.put(alias, key);
                return key;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
