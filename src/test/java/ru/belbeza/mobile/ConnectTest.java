/*
 * Drives the app end to end under Robolectric, against SOCKS5 servers on loopback. Each test opens
 * the launcher activity, and connect types the four settings fields, toggles app rows and taps the
 * button. await then plays Android's part: it feeds every intent the app started for RouteService
 * into the one service controller, until both the screen and notification 21 show the expected
 * state. RouteService's static state is reset before each test, and every server started by socks
 * is stopped afterwards along with the engine. The assert helpers check the screen, which views
 * can be edited, the notification, the engine's running flag and the cache.
 */
package ru.belbeza.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import hev.htproxy.TProxyService;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.bbottema.javasocksproxyserver.SocksServer;
import org.bbottema.javasocksproxyserver.auth.UsernamePasswordAuthenticator;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Jobs 4-7: keep the settings, connect, disconnect or cancel, live status, against a real SOCKS5
 * server on loopback. Android's part, the consent screen and starting RouteService, is the test's.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
	/**
	 * Every server that socks starts is kept here, so stop can shut down all of them when a test
	 * starts more than one.
	 */
	private final List<SocksServer> servers = new ArrayList<>();
	/**
	 * The value connect types into the port field. A test that never sets it types 0.
	 */
	private int port;
	private Activity activity;
	/**
	 * Created once before each test, so every start command and the onRevoke call in a test reach
	 * the same RouteService object.
	 */
	private ServiceController<RouteService> service;
	/**
	 * Incremented for each delivered intent, so each start command gets a new id, as the platform
	 * gives.
	 */
	private int startId;

	@Before
	public void device() {
		// state and detail are static and outlive a test, so without this reset a test could start
		// in the previous test's state.
		RouteService.state = RouteService.OFF;
		RouteService.detail = "";
		// Consent already given, unless a test asks for the consent screen.
		ShadowVpnService.setPrepareResult(null);
		Launch.install("org.telegram.messenger", "Telegram");
		Launch.install("com.android.chrome", "Chrome");
		service = Robolectric.buildService(RouteService.class).create();
	}

	@After
	public void stop() {
		// Stopping the engine too keeps its static running flag from carrying into the next test's
		// assertOff.
		for (SocksServer server : servers) server.stop();
		TProxyService.TProxyStopService();
	}

	@Test
	public void connectsWithoutLoginAfterConsentAndDisconnectsByButtonOrRevoke() throws Exception {
		// A null password starts a server that takes clients without a login.
		socks(null);
		activity = Launch.open();
		Intent consent = new Intent("android.net.vpn.CONSENT");
		ShadowVpnService.setPrepareResult(consent);
		// Rows 0 and 1 tick two apps, hence the count of 2 asserted once online.
		connect("127.0.0.1", "", "", 0, 1);
		// With a prepare result set, the tap starts the consent intent for a result instead of the
		// service, and the next line answers it as the user would.
		assertEquals(consent, shadowOf(activity).getNextStartedActivityForResult().intent);
		shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
		await(RouteService.ONLINE);
		assertOnline("Приложений через SOCKS5: 2.");

		// Once online, the same button disconnects.
		button().performClick();
		await(RouteService.OFF);
		assertOff(null);

		// Consent now counts as given, so this tap must go straight to connecting, with no consent
		// screen.
		ShadowVpnService.setPrepareResult(null);
		button().performClick();
		await(RouteService.ONLINE);
		// Calling onRevoke directly stands for the system taking the VPN away.
		service.get().onRevoke();
		await(RouteService.OFF);
		assertOff(null);
	}

	@Test
	public void connectsWithLoginKeepsPasswordEncryptedAndDisconnectsFromNotification() throws Exception {
		// The quote in the password checks that it survives storage, encryption and the YAML
		// config unchanged.
		socks("pa'ss");
		activity = Launch.open();
		connect("localhost", "iv'an", "pa'ss", 1);
		await(RouteService.ONLINE);
		assertOnline("Приложений через SOCKS5: 1.");
		String stored = Profile.preferences(activity).getString("password", "");
		// The stored preference must be neither empty nor contain the plain password.
		assertFalse(stored.isEmpty() || stored.contains("pa'ss"));

		// 21 is the id under which the status notification is read throughout these tests.
		Notification notice = shadowOf(notifications()).getNotification(21);
		assertEquals("Отключить", notice.actions[0].title.toString());
		// Sending the action's PendingIntent starts a service intent, which await then delivers.
		notice.actions[0].actionIntent.send();
		await(RouteService.OFF);
		assertOff(null);

		// Reopening checks that the login and the decrypted password are put back into fields 2
		// and 3.
		activity = Launch.open();
		assertEquals("iv'an", fields().get(2).getText().toString());
		assertEquals("pa'ss", fields().get(3).getText().toString());
	}

	@Test
	public void unreadablePasswordLeavesFieldEmptyAndAsksAgain() throws Exception {
		// Writing the preference directly stores a value that never went through the app's
		// encryption.
		Profile.preferences(RuntimeEnvironment.getApplication()).edit().putString("password", "broken").commit();
		activity = Launch.open();
		assertEquals("", fields().get(3).getText().toString());
		assertTrue(shown().contains("Введите пароль прокси заново."));
	}

	@Test
	public void invalidProfileOrRefusedConsentStartsNothing() throws Exception {
		activity = Launch.open();
		// No row is ticked yet, so the profile is refused before any consent is asked.
		connect("proxy.example.com", "", "");
		assertTrue(shown().contains("Отметьте хотя бы одно приложение."));
		connect("http://proxy.example.com", "", "", 1);
		assertTrue(shown().contains("Введите домен или IP SOCKS5 без схемы и порта."));
		// The earlier calls typed port 0, so a valid port is needed for the next profile to reach
		// the consent step.
		port = 1080;
		Intent consent = new Intent("android.net.vpn.CONSENT");
		ShadowVpnService.setPrepareResult(consent);
		// Row 1 is still ticked from the previous call, because connect only toggles the rows it
		// is given. This profile therefore passes and reaches consent.
		connect("proxy.example.com", "", "");
		shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null);
		assertTrue(shown().contains("Вы не разрешили Android создать VPN."));
		// Refused consent must leave RouteService unstarted.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
	}

	@Test
	public void serverRefusalsBringItBackOffWithTheirMessage() throws Exception {
		socks("secret");
		activity = Launch.open();
		// Row 0 is ticked here and stays ticked through the later calls, which pass no rows.
		// Passing it again would untick it.
		connect("127.0.0.1", "ivan", "wrong", 0);
		await(RouteService.OFF);
		assertOff("SOCKS5 отклонил логин или пароль.");
		// No login is offered to a server that requires one.
		connect("127.0.0.1", "", "");
		await(RouteService.OFF);
		assertOff("SOCKS5 требует авторизацию или ответил в другом формате.");
		// A second server, without login and on a new port. The first keeps running until stop.
		socks(null);
		// A login is offered to a server that takes none.
		connect("127.0.0.1", "ivan", "secret");
		await(RouteService.OFF);
		assertOff("SOCKS5 не поддерживает предложенный способ авторизации.");
		// Binding port 0 and closing the socket again yields a port that was just free, with
		// nothing listening on it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		connect("127.0.0.1", "", "");
		await(RouteService.OFF);
		assertOff("Не удалось подключиться к SOCKS5. Проверьте адрес, порт и доступность сервера.");
	}

	@Test
	public void cancelsWhileConnecting() throws Exception {
		// Accepts the probe's connection and never answers it.
		try (ServerSocket silent = new ServerSocket(0)) {
			port = silent.getLocalPort();
			activity = Launch.open();
			connect("127.0.0.1", "", "", 0);
			await(RouteService.CONNECTING);
			// While connecting, the button turns into a cancel action. Tapping it must end in OFF
			// with no error shown.
			assertEquals("Отменить подключение", button().getText().toString());
			button().performClick();
			await(RouteService.OFF);
			assertOff(null);
		}
	}

	/** Starts a SOCKS5 server on a new loopback port, with a login when a password is given. */
	private void socks(String password) throws Exception {
		// Binding port 0 lets the OS pick a free port. The socket is closed again so that
		// SocksServer can bind that port.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		SocksServer server = new SocksServer(port);
		if (password != null) {
			// validate ignores the user name and accepts any user whose password matches.
			server.setAuthenticator(new UsernamePasswordAuthenticator(false) {
				@Override
				public boolean validate(String user, String given) {
					return password.equals(given);
				}
			});
		}
		servers.add(server);
		server.start();
		// Polls with a plain connection until one succeeds. It tries up to 101 times, 20 ms apart,
		// about two seconds, then rethrows the last failure.
		for (int i = 0; ; i++) {
			try (Socket probe = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception notYet) {
				if (i == 100) throw notYet;
				Thread.sleep(20);
			}
		}
	}

	/** Fills the settings, ticks the boxes of the given rows and taps the button. */
	private void connect(String host, String user, String password, int... rows) {
		// Fields are found by screen order: 0 is the host, 1 the port, 2 the user and 3 the
		// password.
		fields().get(0).setText(host);
		fields().get(1).setText(String.valueOf(port));
		fields().get(2).setText(user);
		fields().get(3).setText(password);
		// performClick toggles a box, so a row passed in two calls ends up unticked.
		for (int row : rows) boxes().get(row).performClick();
		button().performClick();
	}

	/**
	 * Hands each intent that the app started for RouteService to it, as Android does, until the
	 * screen and the notification show the state.
	 */
	private void await(String state) throws Exception {
		// Up to 500 rounds, 20 ms apart, so about ten seconds plus the work done, before failing
		// with the current state and screen.
		for (int i = 0; i < 500; i++) {
			Intent next;
			// Drains every pending service intent, including intents started by the app or by a
			// notification action since the last round.
			while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				service.withIntent(next).startCommand(0, ++startId);
			}
			// Idling the main looper runs posted UI and notification updates before they are read.
			shadowOf(Looper.getMainLooper()).idle();
			Notification notice = shadowOf(notifications()).getNotification(21);
			// A missing notification counts as OFF, so awaiting OFF needs the notification gone as
			// well as OFF on screen.
			String noticed = notice == null ? RouteService.OFF : String.valueOf(notice.extras.getCharSequence(Notification.EXTRA_TEXT));
			if (shown().contains(state) && state.equals(noticed)) return;
			Thread.sleep(20);
		}
		fail("Still " + RouteService.state + ", not " + state + ": " + shown());
	}

	private void assertOnline(String detail) {
		assertTrue(shown().containsAll(List.of(RouteService.ONLINE, detail, "Выключить VPN")));
		assertEditable(false);
		Notification notice = shadowOf(notifications()).getNotification(21);
		assertTrue((notice.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertTrue(TProxyService.TProxyIsRunning());
		// The tunnel config must already be gone from the cache while online.
		assertFalse(new File(activity.getCacheDir(), "ls-tunnel.yml").exists());
	}

	private void assertOff(String error) {
		assertTrue(shown().containsAll(List.of(RouteService.OFF, "Включить VPN")));
		if (error != null) assertTrue(shown().contains(error));
		assertEditable(true);
		assertNull(shadowOf(notifications()).getNotification(21));
		assertFalse(TProxyService.TProxyIsRunning());
		assertFalse(new File(activity.getCacheDir(), "ls-tunnel.yml").exists());
	}

	private void assertEditable(boolean editable) {
		// Only the four settings fields are checked. Any field after index 3 is left out.
		for (View view : fields().subList(0, 4)) assertEquals(editable, view.isEnabled());
		for (View view : boxes()) assertEquals(editable, view.isEnabled());
	}

	private NotificationManager notifications() {
		return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
	}

	private List<EditText> fields() {
		return Launch.views(activity.getWindow().getDecorView(), EditText.class);
	}

	private List<CheckBox> boxes() {
		return Launch.views(activity.getWindow().getDecorView(), CheckBox.class);
	}

	private Button button() {
		// CheckBox is a subclass of Button, so check boxes are filtered out and the first
		// remaining Button is the connect button.
		return Launch.views(activity.getWindow().getDecorView(), Button.class).stream()
			.filter(view -> !(view instanceof CheckBox)).findFirst().get();
	}

	private List<String> shown() {
		return Launch.texts(activity.getWindow().getDecorView());
	}
}
