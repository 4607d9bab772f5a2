/*
 * Checks Profile's validation and RouteService.yaml as plain JUnit, without Android. Each Profile
 * is built with one ticked app, so only the field under test can be refused. refused asserts the
 * exact IllegalArgumentException message.
 */
package ru.belbeza.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.Set;

import org.junit.Test;

/** The rules that connecting rests on: the profile's checks and the engine's config. */
public class RulesTest {
	private static final Set<String> APPS = Collections.singleton("org.telegram.messenger");

	@Test
	public void hostIsDomainIdnOrIp() {
		// Brackets are stripped from an IPv6 literal, an internationalised domain is turned into
		// its ASCII form, and surrounding spaces are trimmed.
		assertEquals("::1", new Profile("[::1]", "1080", "", "", APPS).host);
		assertEquals("xn--e1afmkfd.xn--p1ai", new Profile("пример.рф", "1080", "", "", APPS).host);
		assertEquals("127.0.0.1", new Profile(" 127.0.0.1 ", "1080", "", "", APPS).host);
		// Refused hosts: an empty one, one with a scheme, one with a port, an unclosed bracket, a
		// space, and a non-hex IPv6 group.
		for (String host : new String[] {"", "http://proxy.example.com", "proxy.example.com:1080", "[::1", "a b", "::g"}) {
			refused(host, "1080", "", "", "Введите домен или IP SOCKS5 без схемы и порта.");
		}
	}

	@Test
	public void portIsFrom1To65535() {
		assertEquals(65535, new Profile("proxy", "65535", "", "", APPS).port);
		for (String port : new String[] {"0", "65536", "-1", "порт"}) {
			refused("proxy", port, "", "", "Введите порт от 1 до 65535.");
		}
	}

	@Test
	public void loginAndPasswordGoTogetherWithin255BytesAndNoControls() {
		refused("proxy", "1080", "ivan", "", "Введите логин и пароль вместе или оставьте оба поля пустыми.");
		refused("proxy", "1080", "", "secret", "Введите логин и пароль вместе или оставьте оба поля пустыми.");
		String limit = "Логин и пароль должны занимать до 255 байт и не содержать управляющих символов.";
		// 127 two-byte letters plus one ASCII letter make 255 UTF-8 bytes, the most allowed. 128
		// such letters make 256 bytes and are refused.
		assertEquals("я".repeat(127) + "a", new Profile("proxy", "1080", "я".repeat(127) + "a", "p", APPS).user);
		refused("proxy", "1080", "я".repeat(128), "p", limit);
		// A line feed and the Unicode line separator are both refused with the same message.
		refused("proxy", "1080", "ivan", "sec\nret", limit);
		refused("proxy", "1080", "iv\u2028an", "secret", limit);
	}

	@Test
	public void yamlDoublesQuotesAndWritesAuthOnlyWithLogin() {
		// Single quotes are doubled inside single-quoted YAML values. The address written is the
		// second argument, not the profile's host.
		String withLogin = RouteService.yaml(new Profile("proxy", "1081", "o'k", "p'w", APPS), "127.0.0.1");
		assertTrue(withLogin.contains("socks5:\n  address: '127.0.0.1'\n  port: 1081\n"));
		assertTrue(withLogin.contains("  username: 'o''k'\n  password: 'p''w'\n"));
		String without = RouteService.yaml(new Profile("proxy", "1081", "", "", APPS), "::1");
		assertTrue(without.contains("  address: '::1'\n"));
		assertFalse(without.contains("username") || without.contains("password"));
	}

	private static void refused(String host, String port, String user, String password, String message) {
		try {
			new Profile(host, port, user, password, APPS);
			fail("Accepted " + host + " " + port + " " + user + " " + password);
		} catch (IllegalArgumentException refused) {
			assertEquals(message, refused.getMessage());
		}
	}
}
