/*
 * Stand-in for the device's Android Keystore (the platform's secure key store, a device part that
 * Robolectric does not have). A plain JCA Provider named "AndroidKeyStore" offering what a device
 * offers under that name and the app uses: KeyStore "AndroidKeyStore" (load, getKey, containsAlias,
 * deleteEntry, aliases), KeyPairGenerator "EC"/"RSA" and KeyGenerator "AES" initialised with a
 * KeyGenParameterSpec, whose generated pair or secret key is kept under the spec's alias. Keys are
 * made by the JDK's own generators and kept in memory for the life of the process (a device keeps
 * them in secure hardware across restarts, and enforces the user-authentication rule, which this
 * stand-in does not).
 * Call AndroidKeyStoreProvider.install() once at start (as a device has the provider) and in tests.
 */
package stubs.device;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";

    /**
     * The keys by alias (a pair's private key, or a secret key), shared by every KeyStore
     * instance, as on a device.
     */
    private static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();

    private static final class Entry {
        final Key key;
        final Date created = new Date();

        Entry(Key key) {
            this.key = key;
        }
    }

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "Stand-in for the device's Android Keystore");
        put("KeyStore." + NAME, KeyStoreImpl.class.getName());
        put("KeyPairGenerator.EC", ECKeyPairGenerator.class.getName());
        put("KeyPairGenerator.RSA", RSAKeyPairGenerator.class.getName());
        put("KeyGenerator.AES", AESKeyGenerator.class.getName());
    }

    /**
     * Adds the provider (at the lowest priority, so the JDK's own providers still serve
     * Signature etc.); does nothing if a provider of that name is already installed.
     */
    public static synchronized void install() {
        if (Security.getProvider(NAME) == null)
            Security.addProvider(new AndroidKeyStoreProvider());
    }

    public static final class KeyStoreImpl extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry entry = ENTRIES.get(alias);
            return entry != null ? entry.key : null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            // Gives null where a device gives the generated key pair's certificate chain, so no
            // chain can be read back from this store.
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            // Gives null, unlike a device, where getCertificate on a generated pair's alias
            // returns a self-signed certificate holding its public key; here the public key is
            // only in the pair that generateKeyPair returned.
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry != null ? entry.created : null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            // Refuses to import keys, which a device accepts through setEntry with a
            // KeyProtection.
            throw new KeyStoreException("Keys are added through KeyPairGenerator or KeyGenerator");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Keys are added through KeyPairGenerator or KeyGenerator");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            // Refuses trusted-certificate entries, which a device stores.
            throw new KeyStoreException("Certificate entries are not supported");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(ENTRIES.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("The Android Keystore cannot be exported");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // Nothing to load: the entries live in the provider.
        }
    }

    private abstract static class KeyStoreKeyPairGenerator extends KeyPairGeneratorSpi {
        private final String _algorithm;
        private KeyGenParameterSpec _spec;
        private SecureRandom _random;

        KeyStoreKeyPairGenerator(String algorithm) {
            _algorithm = algorithm;
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new IllegalArgumentException("A KeyGenParameterSpec (with the key's alias) is required");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec))
                throw new InvalidAlgorithmParameterException("A KeyGenParameterSpec is required");
            // The spec's purposes, digests, paddings and block modes are ignored, so the key may
            // be used in any way, unlike a device, which rejects any use outside them.
            _spec = (KeyGenParameterSpec) params;
            _random = random != null ? random : new SecureRandom();
        }

        @Override
        public KeyPair generateKeyPair() {
            if (_spec == null)
                throw new IllegalStateException("Not initialized");
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance(_algorithm);
                AlgorithmParameterSpec keySpec = _spec.getAlgorithmParameterSpec();
                if (keySpec != null)
                    generator.initialize(keySpec, _random);
                else if (_spec.getKeySize() > 0)
                    generator.initialize(_spec.getKeySize(), _random);
                else if (_algorithm.equals("EC"))
                    generator.initialize(new ECGenParameterSpec("secp256r1"), _random);
                else
                    generator.initialize(2048, _random);
                KeyPair keyPair = generator.generateKeyPair();
                // Keeps a JDK key whose getEncoded returns its raw bytes, as does the AES
                // generator below; on a device the key material stays inside the keystore and
                // getEncoded returns null.
                ENTRIES.put(_spec.getKeystoreAlias(), new Entry(keyPair.getPrivate()));
                return keyPair;
            } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException ex) {
                throw new IllegalStateException("Key generation failed - " + ex.getMessage(), ex);
            }
        }
    }

    public static final class ECKeyPairGenerator extends KeyStoreKeyPairGenerator {
        public ECKeyPairGenerator() {
            super("EC");
        }
    }

    public static final class RSAKeyPairGenerator extends KeyStoreKeyPairGenerator {
        public RSAKeyPairGenerator() {
            super("RSA");
        }
    }

    public static final class AESKeyGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec _spec;
        private SecureRandom _random;

        @Override
        protected void engineInit(SecureRandom random) {
            throw new IllegalArgumentException("A KeyGenParameterSpec (with the key's alias) is required");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec))
                throw new InvalidAlgorithmParameterException("A KeyGenParameterSpec is required");
            _spec = (KeyGenParameterSpec) params;
            _random = random != null ? random : new SecureRandom();
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new IllegalArgumentException("A KeyGenParameterSpec (with the key's alias) is required");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (_spec == null)
                throw new IllegalStateException("Not initialized");
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(_spec.getKeySize() > 0 ? _spec.getKeySize() : 256, _random);
                SecretKey key = generator.generateKey();
                ENTRIES.put(_spec.getKeystoreAlias(), new Entry(key));
                return key;
            } catch (NoSuchAlgorithmException ex) {
                throw new IllegalStateException("Key generation failed - " + ex.getMessage(), ex);
            }
        }
    }
}
