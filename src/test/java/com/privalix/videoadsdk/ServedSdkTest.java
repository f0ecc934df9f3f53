/*
 * Base of the SDK tests: one AdServer per test class serves a temporary folder. Before each test
 * the stub files are copied into that folder, so a file changed with serve is restored for the
 * next test. Each test also gets a fresh activity, Wi-Fi and a versionName, and the server's
 * request count is noted so that requests() sees only this test's requests. After each test, the
 * base waits until requests stop arriving.
 */
package com.privalix.videoadsdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Runs the SDK against the stand-in ad server, serving a copy of stubs/adserver/files that a test
 * may change, on a device with Wi-Fi and an app with a versionName.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServedSdkTest {
	static final Path FILES = Paths.get("stubs/adserver/files");
	static Path served;
	static AdServer server;

	protected Activity activity;
	protected final List<String> heard = new ArrayList<>();
	/**
	 * A proxy that adds the invoked method's name for any listener call. Arguments are dropped, so
	 * a tracked event is heard under its method name alone.
	 */
	protected final GANVideoAdListener listener = (GANVideoAdListener) Proxy.newProxyInstance(
			GANVideoAdListener.class.getClassLoader(), new Class<?>[] {GANVideoAdListener.class},
			(proxy, method, args) -> heard.add(method.getName()));
	/**
	 * The index in the server's request list where this test's requests begin.
	 */
	private int firstRequest;

	@BeforeClass
	public static void startServer() throws Exception {
		// Created once per class. Files added by serve stay there across tests; files copied from
		// the stubs are overwritten on each setUp.
		served = Files.createTempDirectory("served");
		server = AdServer.start(served);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUpDevice() throws IOException {
		// The walk includes FILES itself, which relativizes to an empty path, so the first copy
		// target is the served folder.
		try (Stream<Path> files = Files.walk(FILES)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Path copy = served.resolve(FILES.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(copy);
				} else {
					Files.copy(file, copy, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		setWifi(true);
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = "1.0";
		// Noted last, so that setup itself adds nothing to this test's requests.
		firstRequest = server.requests().size();
	}

	/** Lets the requests of a test land before the next one counts its own. */
	@After
	public void letRequestsLand() throws InterruptedException {
		// Samples the count and sleeps 300 ms, repeating until no new request arrived during the
		// sleep.
		int seen;
		do {
			seen = server.requests().size();
			Thread.sleep(300);
		} while (seen != server.requests().size());
	}

	protected void setWifi(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Off means no active network at all, not a disconnected one.
		shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/**
	 * Overrides the stub of the same name until the next setUp copies it back. A new name stays
	 * for later tests.
	 */
	protected static void serve(String name, String content) throws IOException {
		Files.write(served.resolve(name), content.getBytes(StandardCharsets.UTF_8));
	}

	/** The requests this test made so far. */
	protected List<String> requests() {
		List<String> all = server.requests();
		return all.subList(firstRequest, all.size());
	}

	/**
	 * Makes up to 1000 rounds of 10 ms plus a main-looper idle, then fails with what was heard and
	 * requested so far.
	 */
	protected void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("waited in vain for " + what + "; heard " + heard + ", requests " + requests(), condition.getAsBoolean());
	}

	protected void waitFor(String callback) throws InterruptedException {
		waitUntil(callback, () -> heard.contains(callback));
	}

	protected void waitForRequest(String request) throws InterruptedException {
		waitUntil(request, () -> requested(request));
	}

	/**
	 * Matches by prefix, so callers can leave off the trailing parameters such as the random part.
	 */
	protected boolean requested(String prefix) {
		return requests().stream().anyMatch(r -> r.startsWith(prefix));
	}

	protected void register() throws InterruptedException {
		GANSdk.registerWithPublisherID(activity, "pub-1", listener);
		waitFor("onAdvertisingSetupFinished");
	}

	/** Registers and prefetches the served ad list's first ad. */
	protected void prefetch() throws InterruptedException {
		register();
		GANSdk.startPrefetching();
		waitFor("onAdvertisingPrefetchingDidComplete");
	}

	/** Registers, prefetches the served VAST ad and plays it: the intent that opens the player. */
	protected Intent playVastAd() throws InterruptedException {
		prefetch();
		GANSdk.playAdvertising();
		return shadowOf(activity.getApplication()).getNextStartedActivity();
	}
}
