/*
 * Runs the game-side session through the GANSdkUnity bridge on a Robolectric device against the
 * same AdServer files. The bridge takes its activity from UnityPlayer.currentActivity. It reports
 * back as log messages under the tag "Unity", each of the form "<handler>.<Method>(<result>)".
 * waitFor polls that log and settle pumps the main looper between checks.
 */
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Log;

import com.privalix.unitysdk.GANSdkUnity;
import com.unity3d.player.UnityPlayer;

import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * A Unity game's use of the SDK through its bridge, with Robolectric as the Android device and the
 * UnityPlayer stand-in as the engine. Run it with: mvn -q test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

	@Test
	public void run() throws Exception {
		AdServer server = AdServer.start(Paths.get("stubs/adserver/files"));
		try {
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
			shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = "1.0";
			// This must be set before registering, because the bridge has no activity argument of
			// its own.
			UnityPlayer.currentActivity = activity;

			// "AdHandler" becomes the prefix of every message the bridge sends back.
			GANSdkUnity.registerWithPublisherID("publisher-42", "AdHandler");
			waitFor("AdHandler.OnAdvertisingSetupFinished(true)");
			GANSdkUnity.startPrefetch();
			waitFor("AdHandler.OnAdvertisingPrefetchingDidComplete(true)");
			GANSdkUnity.playAdvertising();
			// One settle lets the queued play work run on the main looper before the started
			// activity is read.
			settle();
			System.out.println("game: ad player opened: " + shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());
			// Prints every message the bridge sent, in order.
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
				System.out.println("Unity got " + item.msg);
			}
			System.out.println("ad server saw " + server.requests().size() + " requests");
		} finally {
			server.stop();
		}
	}

	/**
	 * Like AppExample's waitFor, this stops after 1000 rounds without failing.
	 */
	private static void waitFor(String message) throws InterruptedException {
		for (int i = 0; i < 1000 && !sent(message); i++) {
			settle();
		}
	}

	/**
	 * Only INFO entries whose text matches exactly count as sent.
	 */
	private static boolean sent(String message) {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
		return logs.stream().anyMatch(item -> item.type == Log.INFO && message.equals(item.msg));
	}

	private static void settle() throws InterruptedException {
		Thread.sleep(10);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
