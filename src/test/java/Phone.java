import java.io.File;
import java.net.InetSocketAddress;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpServer;

/**
 * Test helper: starts the MIDlet in headless MicroEmulator with its record store in files (under
 * target/phone), and the forecast server stand-in, reached through the HTTP proxy setting.
 */
public class Phone {

	static HttpServer server;
	static int port;

	interface Condition {
		boolean holds() throws Exception;
	}

	static void startServer() throws Exception {
		if (server == null) {
			server = ClimateServer.start(port);
			port = server.getAddress().getPort();
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(port));
		}
	}

	static void stopServer() {
		server.stop(0);
		server = null;
	}

	/** Starts the MIDlet, with a new record store when fresh, and waits for the splash to end. */
	static ClimateControl start(boolean fresh) throws Exception {
		startServer();
		File home = new File("target/phone").getAbsoluteFile();
		System.setProperty("user.home", home.getPath());
		if (fresh) {
			delete(home);
		}
		final Object previous = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "ClimateControl" });
		waitFor(new Condition() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() instanceof ClimateControl
						&& MIDletBridge.getCurrentMIDlet() != previous && current() != null
						&& !(current() instanceof SplashCanvas);
			}
		});
		return (ClimateControl) MIDletBridge.getCurrentMIDlet();
	}

	static void delete(File file) {
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		file.delete();
	}

	static Displayable current() {
		return ClimateControl.display == null ? null : ClimateControl.display.getCurrent();
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** A soft-key command on the screen shown. */
	static void command(Command command) {
		display().commandAction(command, current());
	}

	static void key(int keyCode) {
		display().keyPressed(keyCode);
	}

	static void waitFor(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; screen: " + current());
			}
			Thread.sleep(20);
		}
	}

	static void waitUntilShown(final Displayable screen) throws Exception {
		waitFor(new Condition() {
			public boolean holds() {
				return current() == screen;
			}
		});
	}

	/**
	 * Waits until the forecast screen shows the city's first rendered page of the given number of
	 * panels, or its not-loaded screen when panels is 0.
	 */
	static ForecastCanvas waitForForecast(final ClimateControl midlet, final String city, final int panels)
			throws Exception {
		waitFor(new Condition() {
			public boolean holds() {
				ForecastCanvas screen = midlet.forecastScreen;
				return current() == screen && screen.loadingDone && city.equals(screen.titleText)
						&& (panels == 0 ? !screen.isPaged : screen.isPaged && screen.pageReady && screen.entryCount == panels);
			}
		});
		return midlet.forecastScreen;
	}
}
