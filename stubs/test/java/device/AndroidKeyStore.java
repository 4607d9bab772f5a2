package device;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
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
 * Stand-in for the platform's AndroidKeyStore provider, which Robolectric doesn't have: a key store
 * of secret keys in memory and the AES generator that keeps each key under its spec's alias.
 */
public final class AndroidKeyStore extends Provider {
	/**
	 * Keys live only in this static map and are lost with the class loader, unlike the device key
	 * store, which keeps them across restarts.
	 */
	private static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

	public AndroidKeyStore() {
		super("AndroidKeyStore", "1.0", "Stand-in for the device's key store");
		put("KeyStore.AndroidKeyStore", Store.class.getName());
		put("KeyGenerator.AES", Generator.class.getName());
	}

	public static final class Generator extends KeyGeneratorSpi {
		private KeyGenParameterSpec spec;

		@Override
		protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
			spec = (KeyGenParameterSpec) params;
		}

		@Override
		protected void engineInit(SecureRandom random) {
			throw new UnsupportedOperationException("A KeyGenParameterSpec is needed");
		}

		@Override
		protected void engineInit(int keySize, SecureRandom random) {
			throw new UnsupportedOperationException("A KeyGenParameterSpec is needed");
		}

		@Override
		protected SecretKey engineGenerateKey() {
			try {
				KeyGenerator generator = KeyGenerator.getInstance("AES");
				generator.init(spec.getKeySize() > 0 ? spec.getKeySize() : 256);
				// This is a plain software AES key whose getEncoded returns its bytes, unlike a
				// device key store key, which keeps its material hidden.
				SecretKey key = generator.generateKey();
				KEYS.put(spec.getKeystoreAlias(), key);
				return key;
			} catch (Exception error) {
				throw new IllegalStateException(error);
			}
		}
	}

	public static final class Store extends KeyStoreSpi {
		@Override public void engineLoad(InputStream stream, char[] password) { }
		@Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
		@Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
		@Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
		@Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
		@Override public int engineSize() { return KEYS.size(); }
		@Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
		@Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
		@Override public Certificate engineGetCertificate(String alias) { return null; }
		@Override public Date engineGetCreationDate(String alias) { return null; }
		@Override public boolean engineIsCertificateEntry(String alias) { return false; }
		@Override public String engineGetCertificateAlias(Certificate cert) { return null; }
		@Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
			throw new UnsupportedOperationException("Keys are made by the generator");
		}
		@Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
			throw new UnsupportedOperationException("Keys are made by the generator");
		}
		@Override public void engineSetCertificateEntry(String alias, Certificate cert) {
			throw new UnsupportedOperationException("No certificates here");
		}
		@Override public void engineStore(OutputStream stream, char[] password) {
			throw new UnsupportedOperationException("Kept in memory");
		}
	}
}
