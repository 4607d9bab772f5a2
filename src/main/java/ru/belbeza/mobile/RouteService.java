/*
 * Routes the traffic of chosen apps through a SOCKS5 server as an Android VPN. A START intent,
 * accepted only in the OFF state, moves the service to the foreground and runs startTunnel on a
 * single worker thread: it reads the Profile, checks the server and credentials with a SOCKS5
 * handshake, builds a VPN interface limited to the chosen apps, writes a YAML config and hands it
 * with the tun descriptor to the native TProxyService engine. STOP, onRevoke and onDestroy all go
 * through requestStop, which raises the stopping flag, closes a pending probe socket and queues
 * finish behind the start task. The static state and detail fields are announced by an in-app
 * broadcast.
 */
package ru.belbeza.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import hev.htproxy.TProxyService;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RouteService extends VpnService {
	static final String START = "ru.belbeza.mobile.START";
	static final String STOP = "ru.belbeza.mobile.STOP";
	static final String STATE = "ru.belbeza.mobile.STATE";
	/**
	 * The state values are user-visible text and are also compared with equals to drive
	 * transitions.
	 */
	static final String OFF = "Выключено";
	static final String CONNECTING = "Подключаемся";
	static final String ONLINE = "VPN включён";
	static final String STOPPING = "Отключаемся";
	private static final String CHANNEL = "ls-vpn";
	private static final int NOTICE = 21;
	private static final String DNS = "198.18.0.2";
	private static final int MTU = 1500;

	/**
	 * Written by publish and read from other threads, hence volatile.
	 */
	static volatile String state = OFF;
	static volatile String detail = "";

	/**
	 * One thread runs startTunnel and every queued finish in submission order, so teardown never
	 * overlaps startup.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	/**
	 * tun, config and nativeStarted are touched only on the worker thread.
	 */
	private ParcelFileDescriptor tun;
	private File config;
	private boolean nativeStarted;
	/**
	 * Set on the main thread by requestStop and polled by the worker between blocking steps.
	 */
	private volatile boolean stopping;
	/**
	 * Published so requestStop can close the socket and abort a blocking connect or read.
	 */
	private volatile Socket probe;

	@Override
	public void onCreate() {
		super.onCreate();
		getSystemService(NotificationManager.class).createNotificationChannel(
			new NotificationChannel(CHANNEL, "LS VPN Android", NotificationManager.IMPORTANCE_LOW));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int id) {
		if (intent == null) {
			stopSelf();
			return START_NOT_STICKY;
		}
		if (STOP.equals(intent.getAction())) {
			requestStop();
		} else if (START.equals(intent.getAction()) && OFF.equals(state)) {
			stopping = false;
			publish(CONNECTING, "Проверяем SOCKS5 и готовим туннель.");
			startForeground(NOTICE, notification(CONNECTING));
			worker.execute(this::startTunnel);
		}
		return START_NOT_STICKY;
	}

	private void startTunnel() {
		try {
			Profile profile = Profile.read(this);
			if (profile.packages.isEmpty()) {
				throw new IllegalStateException("Отметьте хотя бы одно приложение.");
			}
			InetAddress server = connectProxy(profile);
			// Returning without finish is enough here: requestStop has already queued finish,
			// which runs after this task.
			if (stopping) return;
			// Default routes for both IPv4 and IPv6 send all traffic of the allowed apps into the
			// tunnel.
			VpnService.Builder builder = new VpnService.Builder()
				.setSession("LS VPN Android")
				.setMtu(MTU)
				.setBlocking(false)
				.addAddress("198.18.0.1", 30)
				.addRoute("0.0.0.0", 0)
				.addAddress("fd75:4c53:5650::1", 126)
				.addRoute("::", 0)
				.addDnsServer(DNS);
			int allowed = 0;
			for (String item : profile.packages) {
				// This app is never added, so its own connections, including the one to the proxy,
				// stay outside the tunnel.
				if (getPackageName().equals(item)) continue;
				try {
					// Packages uninstalled since selection are skipped; allowed counts only those
					// added.
					builder.addAllowedApplication(item);
					allowed++;
				} catch (PackageManager.NameNotFoundException ignored) {
				}
			}
			if (allowed == 0) {
				throw new IllegalStateException("Выбранные приложения больше не установлены.");
			}
			config = new File(getCacheDir(), "ls-tunnel.yml");
			// Passes the address reached during the probe, so the engine uses the same IP instead
			// of resolving the name again.
			Files.write(config.toPath(), yaml(profile, server.getHostAddress())
				.getBytes(StandardCharsets.UTF_8));
			if (stopping) return;
			// establish returns null when the app lacks VPN permission, e.g. after another VPN
			// took over.
			tun = builder.establish();
			if (tun == null) {
				throw new IllegalStateException("Android не разрешил создать VPN. Подключитесь заново.");
			}
			if (!TProxyService.TProxyStartService(config.getAbsolutePath(), tun.getFd())) {
				throw new IllegalStateException("Не удалось запустить сетевой движок.");
			}
			nativeStarted = true;
			// Polls up to 15 times at 70 ms, about one second, for the engine to report running.
			for (int i = 0; !TProxyService.TProxyIsRunning() && i < 15; i++) {
				if (stopping) return;
				SystemClock.sleep(70);
			}
			if (stopping) return;
			if (!TProxyService.TProxyIsRunning()) {
				throw new IllegalStateException("Сетевой движок остановился при запуске.");
			}
			// The config file holds the password in plain text, so it is removed once the engine
			// has started.
			config.delete();
			publish(ONLINE, "Приложений через SOCKS5: " + allowed + ".");
			getSystemService(NotificationManager.class).notify(NOTICE, notification(ONLINE));
		} catch (IllegalStateException error) {
			if (!stopping) finish(error.getMessage());
		} catch (Exception | LinkageError ignored) {
			if (!stopping) {
				finish("Не удалось подключиться к SOCKS5. Проверьте адрес, порт и доступность сервера.");
			}
		}
	}

	private InetAddress connectProxy(Profile profile) throws Exception {
		try (Socket socket = new Socket()) {
			// Set before the stopping check, so a stop either is seen by the check or finds the
			// socket to close.
			probe = socket;
			if (stopping) throw new IllegalStateException("Подключение отменено.");
			socket.connect(new InetSocketAddress(profile.host, profile.port), 7000);
			socket.setSoTimeout(6500);
			DataOutputStream output = new DataOutputStream(socket.getOutputStream());
			DataInputStream input = new DataInputStream(socket.getInputStream());
			// Offers one method: 0 for no authentication or 2 for username and password, and
			// expects version 5 with that method back.
			byte method = (byte) (profile.user.isEmpty() ? 0 : 2);
			output.write(new byte[] { 5, 1, method });
			if (input.readUnsignedByte() != 5 || input.readUnsignedByte() != method) {
				throw new IllegalStateException(method == 0
					? "SOCKS5 требует авторизацию или ответил в другом формате."
					: "SOCKS5 не поддерживает предложенный способ авторизации.");
			}
			if (method == 2) {
				byte[] user = profile.user.getBytes(StandardCharsets.UTF_8);
				byte[] password = profile.password.getBytes(StandardCharsets.UTF_8);
				// Username/password subnegotiation version 1 with one-byte lengths; Profile limits
				// each value to 255 bytes.
				output.writeByte(1);
				output.writeByte(user.length);
				output.write(user);
				output.writeByte(password.length);
				output.write(password);
				// Status 0 means accepted. Only reachability and login are checked; no CONNECT
				// request is sent and the socket closes on return.
				if (input.readUnsignedByte() != 1 || input.readUnsignedByte() != 0) {
					throw new IllegalStateException("SOCKS5 отклонил логин или пароль.");
				}
			}
			return socket.getInetAddress();
		} finally {
			probe = null;
		}
	}

	private static String quoted(String value) {
		// YAML single-quoted escaping: "it's" becomes 'it''s'.
		return "'" + value.replace("'", "''") + "'";
	}

	static String yaml(Profile profile, String server) {
		// Credentials are written only when a user name is set.
		String auth = profile.user.isEmpty() ? "" :
			"  username: " + quoted(profile.user) + "\n" +
			"  password: " + quoted(profile.password) + "\n";
		return "misc:\n" +
			"  task-stack-size: " + (84 * 1024) + "\n" +
			"tunnel:\n" +
			"  mtu: " + MTU + "\n" +
			"  ipv4: '198.18.0.1'\n" +
			"  ipv6: 'fd75:4c53:5650::1'\n" +
			"socks5:\n" +
			"  address: " + quoted(server) + "\n" +
			"  port: " + profile.port + "\n" +
			"  udp: 'udp'\n" +
			auth +
			"mapdns:\n" +
			"  address: " + DNS + "\n" +
			"  port: 53\n" +
			"  network: 240.0.0.0\n" +
			"  netmask: 240.0.0.0\n" +
			"  cache-size: 4096\n";
	}

	private Notification notification(String text) {
		// Request codes 0 and 1 keep the two PendingIntents distinct.
		int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
		PendingIntent open = PendingIntent.getActivity(
			this, 0, new Intent(this, MainActivity.class), flags);
		PendingIntent stop = PendingIntent.getService(
			this, 1, new Intent(this, RouteService.class).setAction(STOP), flags);
		return new Notification.Builder(this, CHANNEL)
			.setSmallIcon(R.drawable.ic_status)
			.setContentTitle("LS VPN Android")
			.setContentText(text)
			.setContentIntent(open)
			.setOngoing(true)
			.setOnlyAlertOnce(true)
			.addAction(new Notification.Action.Builder(null, "Отключить", stop).build())
			.build();
	}

	private void requestStop() {
		// Repeated calls from STOP, onRevoke and onDestroy act only once.
		if (stopping) return;
		stopping = true;
		Socket active = probe;
		if (active != null) {
			try {
				// Closing the socket makes the worker's connect or read throw; the stopping flag
				// keeps that error from being reported.
				active.close();
			} catch (Exception ignored) {
			}
		}
		publish(STOPPING, "");
		// Queued on the worker so finish runs only after startTunnel has returned.
		if (!worker.isShutdown()) worker.execute(() -> finish(""));
	}

	/**
	 * The engine is stopped before the tun descriptor it reads from is closed.
	 */
	private void finish(String error) {
		releaseNative();
		publish(OFF, error);
		stopForeground(STOP_FOREGROUND_REMOVE);
		stopSelf();
	}

	private void releaseNative() {
		if (nativeStarted) {
			// Cleared first so a second release does not stop the engine again.
			nativeStarted = false;
			TProxyService.TProxyStopService();
		}
		if (tun != null) {
			try {
				tun.close();
			} catch (Exception ignored) {
			}
			tun = null;
		}
		if (config != null) {
			config.delete();
			config = null;
		}
	}

	private void publish(String current, String message) {
		// detail is written before state, so a reader that sees the new state also sees its
		// message.
		detail = message == null ? "" : message;
		state = current;
		// setPackage limits delivery to this app.
		sendBroadcast(new Intent(STATE).setPackage(getPackageName()));
	}

	@Override
	public void onRevoke() {
		requestStop();
	}

	@Override
	public void onDestroy() {
		// Queued finish still runs after shutdown, which refuses only new tasks.
		if (!OFF.equals(state)) requestStop();
		worker.shutdown();
		super.onDestroy();
	}
}
