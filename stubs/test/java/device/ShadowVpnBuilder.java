package device;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.net.InetAddress;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the device's VPN, which Robolectric doesn't have: the members of VpnService.Builder
 * that RouteService calls and the host can't run. The tun it gives is one end of a pipe.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
	@RealObject private VpnService.Builder builder;

	/** A numeric address of the family that the prefix length fits, as the platform asks. */
	private VpnService.Builder check(String address, int prefixLength) {
		try {
			if (!address.matches("[0-9a-fA-F:.]+")) throw new IllegalArgumentException();
			int bits = InetAddress.getByName(address).getAddress().length * 8;
			if (prefixLength < 0 || prefixLength > bits) throw new IllegalArgumentException();
		} catch (Exception bad) {
			throw new IllegalArgumentException("Bad address: " + address + "/" + prefixLength);
		}
		return builder;
	}

	@Implementation
	protected VpnService.Builder addAddress(String address, int prefixLength) {
		return check(address, prefixLength);
	}

	@Implementation
	protected VpnService.Builder addRoute(String address, int prefixLength) {
		return check(address, prefixLength);
	}

	@Implementation
	protected VpnService.Builder addDnsServer(String address) {
		return check(address, 0);
	}

	@Implementation
	protected VpnService.Builder addAllowedApplication(String packageName)
			throws PackageManager.NameNotFoundException {
		RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0);
		return builder;
	}

	@Implementation
	protected ParcelFileDescriptor establish() throws Exception {
		// Always returns the read end of a new pipe, even without consent. The platform gives a
		// tun descriptor, or null when the app is not prepared.
		return ParcelFileDescriptor.createPipe()[0];
	}
}
