package device;

import android.app.Application;

import java.security.Security;

/**
 * The stand-in device's application: it installs the AndroidKeyStore stand-in before the app
 * runs, as a phone's platform does. robolectric.properties names it.
 */
public class DeviceApplication extends Application {
	@Override
	public void onCreate() {
		// A provider of an earlier test's class loader is replaced by this one's.
		Security.removeProvider("AndroidKeyStore");
		Security.addProvider(new AndroidKeyStore());
		super.onCreate();
	}
}
