/*
 * Stand-in for the platform's AndroidKeyStore provider: RSA key pairs made from a
 * KeyGenParameterSpec are kept in process memory under their alias and read back through
 * KeyStore.getInstance("AndroidKeyStore").
 */
package keystub;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Provider named "AndroidKeyStore" with a KeyStore and an RSA KeyPairGenerator that share one
 * process-wide map of alias to key pair.
 */
public class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";

    /** Key pairs by alias, shared by every instance of the provider. */
    private static final Map<String, StoredPair> PAIRS = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "In-memory stand-in for the Android keystore");
        // Only a KeyStore and an RSA KeyPairGenerator are registered in this stub, unlike the
        // platform provider, which also offers EC pairs, symmetric key generators and key-backed
        // ciphers and signatures.
        put("KeyStore." + NAME, KeyStoreImpl.class.getName());
        put("KeyPairGenerator.RSA", RsaGenerator.class.getName());
    }

    /** Removes any provider named "AndroidKeyStore" and adds a fresh one at the end of the list. */
    public static synchronized void install() {
        Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    private record StoredPair(KeyPair pair, Certificate certificate, Date created) {
    }

    /** Certificate that only carries the public key; it has no encoding and verifies nothing. */
    static final class PublicKeyCertificate extends Certificate {
        private final PublicKey publicKey;

        PublicKeyCertificate(PublicKey publicKey) {
            super("X.509");
            this.publicKey = publicKey;
        }

        @Override
        public PublicKey getPublicKey() {
            return publicKey;
        }

        @Override
        public byte[] getEncoded() throws CertificateEncodingException {
            // This stub's certificate has no encoding and cannot be verified, unlike the platform
            // keystore, which gives each generated pair a self-signed X.509 certificate whose
            // encoding can be read.
            throw new CertificateEncodingException("stand-in certificate has no encoding");
        }

        @Override
        public void verify(PublicKey key) throws SignatureException {
            throw new SignatureException("stand-in certificate carries no signature");
        }

        @Override
        public void verify(PublicKey key, String sigProvider) throws SignatureException {
            verify(key);
        }

        @Override
        public String toString() {
            return "PublicKeyCertificate[" + publicKey.getAlgorithm() + "]";
        }
    }

    /**
     * Needs a KeyGenParameterSpec. The pair is made by the first other provider that offers RSA
     * and is stored under the spec's alias when generateKeyPair runs.
     */
    public static final class RsaGenerator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new InvalidParameterException("a KeyGenParameterSpec is required");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("a KeyGenParameterSpec is required");
            }
            this.spec = (KeyGenParameterSpec) params;
            this.random = random;
        }

        @Override
        public KeyPair generateKeyPair() {
            if (spec == null) {
                throw new IllegalStateException("not initialized with a KeyGenParameterSpec");
            }
            int keySize = spec.getKeySize() > 0 ? spec.getKeySize() : 2048;
            KeyPairGenerator generator = otherRsaGenerator();
            if (random != null) {
                generator.initialize(keySize, random);
            } else {
                generator.initialize(keySize);
            }
            // The spec's purposes, digests and paddings are ignored in this stub, and the pair is
            // an ordinary software key with a readable encoding, unlike the platform keystore,
            // whose private keys return a null encoding and may be used only as the spec allows.
            KeyPair pair = generator.generateKeyPair();
            PAIRS.put(spec.getKeystoreAlias(), new StoredPair(pair,
                    new PublicKeyCertificate(pair.getPublic()), new Date()));
            return pair;
        }

        private static KeyPairGenerator otherRsaGenerator() {
            Provider[] providers = Security.getProviders("KeyPairGenerator.RSA");
            if (providers != null) {
                for (Provider provider : providers) {
                    if (!NAME.equals(provider.getName())) {
                        try {
                            return KeyPairGenerator.getInstance("RSA", provider);
                        } catch (NoSuchAlgorithmException e) {
                            // try the next one
                        }
                    }
                }
            }
            throw new IllegalStateException("no other provider offers RSA key pairs");
        }
    }

    /**
     * Read-only view of the stored pairs: every alias is a key entry whose chain is one
     * PublicKeyCertificate. Only load(null) is accepted, and an unknown alias gives null.
     */
    public static final class KeyStoreImpl extends KeyStoreSpi {

        @Override
        public Key engineGetKey(String alias, char[] password) {
            StoredPair stored = PAIRS.get(alias);
            return stored == null ? null : stored.pair().getPrivate();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            StoredPair stored = PAIRS.get(alias);
            return stored == null ? null : new Certificate[] {stored.certificate()};
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            StoredPair stored = PAIRS.get(alias);
            return stored == null ? null : stored.certificate();
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            StoredPair stored = PAIRS.get(alias);
            return stored == null ? null : new Date(stored.created().getTime());
        }

        /** Returns a PrivateKeyEntry for a stored alias, with or without protection. */
        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
            StoredPair stored = PAIRS.get(alias);
            if (stored == null) {
                return null;
            }
            return new KeyStore.PrivateKeyEntry(stored.pair().getPrivate(),
                    new Certificate[] {stored.certificate()});
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            // Importing a key throws in this stub, unlike the platform keystore, which accepts
            // setEntry and setKeyEntry for keys it supports.
            throw new KeyStoreException("keys are made only through the KeyPairGenerator");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
                throws KeyStoreException {
            throw new KeyStoreException("keys are made only through the KeyPairGenerator");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert)
                throws KeyStoreException {
            // Trusted certificate entries are refused in this stub, so engineIsCertificateEntry is
            // always false, unlike the platform keystore, which stores them.
            throw new KeyStoreException("certificate entries are not supported");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            PAIRS.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(PAIRS.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return PAIRS.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return PAIRS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return PAIRS.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, StoredPair> entry : PAIRS.entrySet()) {
                if (entry.getValue().certificate() == cert) {
                    return entry.getKey();
                }
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the keystore cannot be stored");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) {
                throw new IllegalArgumentException("only load(null) is supported");
            }
        }

        @Override
        public void engineLoad(KeyStore.LoadStoreParameter param) {
            if (param != null) {
                throw new IllegalArgumentException("only load(null) is supported");
            }
        }
    }
}
