/*
 * Validates and stores the settings for one SOCKS5 connection: host, port, an optional login and
 * password, and the set of chosen app packages. The constructor normalizes and checks each field
 * and throws IllegalArgumentException with a user-facing message on the first failure, so every
 * Profile holds checked values. read loads the fields from the private preferences file,
 * decrypting the password through readPassword. save writes them back, encrypting a non-empty
 * password with an AES-GCM key that key() takes from the Android Keystore or creates on first use.
 */
package ru.belbeza.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.net.IDN;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class Profile {
	/**
	 * Changing this alias makes key() generate a fresh key, so passwords saved earlier can no
	 * longer be decrypted.
	 */
	private static final String KEY_ALIAS = "ls-vpn-socks5";

	final String host;
	final int port;
	final String user;
	final String password;
	final Set<String> packages;

	Profile(String host, String port, String user, String password, Set<String> selected) {
		String address = host.trim();
		// Accepts the URL-style form such as "[::1]" by removing the brackets.
		if (address.startsWith("[") && address.endsWith("]")) {
			address = address.substring(1, address.length() - 1);
		}
		try {
			if (address.contains(":")) {
				if (!address.matches("[0-9a-fA-F:.]+")
					|| InetAddress.getByName(address).getAddress().length != 16) {
					throw new IllegalArgumentException();
				}
			} else {
				// Domains and IPv4 text go through IDN with STD3 rules, which converts non-ASCII
				// labels and rejects characters outside letters, digits and hyphens; 253 is the
				// DNS name length limit.
				address = IDN.toASCII(address, IDN.USE_STD3_ASCII_RULES);
				if (address.isEmpty() || address.length() > 253) {
					throw new IllegalArgumentException();
				}
			}
		} catch (Exception unused) {
			throw new IllegalArgumentException("Введите домен или IP SOCKS5 без схемы и порта.");
		}
		this.host = address;
		try {
			// "0" and "70000" both fail the range check and end up as the same range message as
			// non-numeric text.
			this.port = Integer.parseInt(port.trim());
			if (this.port < 1 || this.port > 65535) throw new NumberFormatException();
		} catch (NumberFormatException unused) {
			throw new IllegalArgumentException("Введите порт от 1 до 65535.");
		}
		// Exactly one field filled is refused; both empty means no authentication.
		if (user.isEmpty() != password.isEmpty()) {
			throw new IllegalArgumentException("Введите логин и пароль вместе или оставьте оба поля пустыми.");
		}
		if (!validCredential(user) || !validCredential(password)) {
			throw new IllegalArgumentException("Логин и пароль должны занимать до 255 байт и не содержать управляющих символов.");
		}
		this.user = user;
		this.password = password;
		packages = Collections.unmodifiableSet(new HashSet<>(selected));
	}

	/**
	 * 255 bytes fits the single length byte that RouteService.connectProxy writes; counting is in
	 * UTF-8, so a 6-letter Cyrillic password takes 12 bytes.
	 */
	private static boolean validCredential(String value) {
		return value.getBytes(StandardCharsets.UTF_8).length <= 255
				&& value.codePoints().noneMatch(code -> Character.isISOControl(code)
						|| code == '\u2028' || code == '\u2029');
	}

	static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences("ls-vpn-settings", Context.MODE_PRIVATE);
	}

	/**
	 * The set from getStringSet must not be modified, so callers get a copy.
	 */
	static Set<String> selected(Context context) {
		return new HashSet<>(preferences(context).getStringSet("packages", Collections.emptySet()));
	}

	/**
	 * With nothing saved yet, the empty host fails validation, so this throws
	 * IllegalArgumentException.
	 */
	static Profile read(Context context) throws Exception {
		SharedPreferences preferences = preferences(context);
		return new Profile(
			preferences.getString("host", ""),
			preferences.getString("port", "1080"),
			preferences.getString("user", ""),
			readPassword(context),
			selected(context));
	}

	void save(Context context) throws Exception {
		String encrypted = "";
		// An empty password is stored as an empty string, which readPassword maps back to "".
		if (!password.isEmpty()) {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			// Initializing without parameters lets the provider choose a fresh IV, read back
			// through getIV and stored beside the ciphertext.
			cipher.init(Cipher.ENCRYPT_MODE, key());
			String iv = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP);
			String data = Base64.encodeToString(
				cipher.doFinal(password.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
			// The Base64 alphabet has no dot, so the dot separates IV and ciphertext
			// unambiguously.
			encrypted = iv + "." + data;
		}
		// commit writes synchronously and reports failure, which is turned into an exception.
		if (!preferences(context).edit()
				.putString("host", host)
				.putString("port", String.valueOf(port))
				.putString("user", user)
				.putString("password", encrypted)
				.putStringSet("packages", packages)
				.commit()) {
			throw new IllegalStateException("Не удалось сохранить настройки.");
		}
	}

	static String readPassword(Context context) throws Exception {
		SharedPreferences preferences = preferences(context);
		String encrypted = preferences.getString("password", "");
		if (encrypted.isEmpty()) return "";
		// A limit of 2 splits only at the first dot; a value with no dot leaves a single part and
		// is refused.
		String[] parts = encrypted.split("\\.", 2);
		if (parts.length != 2) throw new IllegalStateException("Введите пароль заново.");
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// doFinal throws if the tag does not verify, e.g. when the stored text was altered or the
		// key was regenerated.
		cipher.init(
			Cipher.DECRYPT_MODE,
			key(),
			new GCMParameterSpec(128, Base64.decode(parts[0], Base64.DEFAULT)));
		return new String(
			cipher.doFinal(Base64.decode(parts[1], Base64.DEFAULT)),
			StandardCharsets.UTF_8);
	}

	/**
	 * synchronized so two concurrent first calls cannot both generate a key under the same alias.
	 */
	private static synchronized SecretKey key() throws Exception {
		KeyStore store = KeyStore.getInstance("AndroidKeyStore");
		store.load(null);
		if (store.containsAlias(KEY_ALIAS)) {
			return (SecretKey) store.getKey(KEY_ALIAS, null);
		}
		KeyGenerator generator = KeyGenerator.getInstance(
			KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
		generator.init(new KeyGenParameterSpec.Builder(
			KEY_ALIAS,
			KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
			.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
			.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
			.build());
		return generator.generateKey();
	}
}
