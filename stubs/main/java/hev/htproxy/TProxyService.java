package hev.htproxy;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Pattern;

/**
 * Stand-in for the tunnel engine, a native tun-to-SOCKS5 library that can't run here. It moves no
 * packets: it only checks what RouteService hands it, as the engine does before it starts.
 */
public final class TProxyService {
	private static volatile boolean running;

	/**
	 * Starts only when the config can be read and names a socks5 address and port, and fd is an
	 * open descriptor of this process.
	 */
	public static boolean TProxyStartService(String configPath, int fd) {
		try {
			String config = Files.readString(new File(configPath).toPath());
			running = Pattern.compile("\nsocks5:\n  address: '.+'\n  port: [0-9]+\n").matcher(config).find()
				&& new File("/proc/self/fd/" + fd).exists();
		} catch (Exception unreadable) {
			running = false;
		}
		return running;
	}

	public static boolean TProxyIsRunning() {
		return running;
	}

	public static void TProxyStopService() {
		running = false;
	}
}
