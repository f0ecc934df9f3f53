/*
 * Runs one app session of the SDK end to end on a Robolectric device against an AdServer serving
 * the stubs/adserver/files folder. It gives the device connected Wi-Fi and the app a versionName,
 * then registers, prefetches and plays. Each step waits on `heard`, which the listener fills with
 * callback names. The test then builds the player activity from the intent that play started and
 * acts as the device: a duration, a prepare, a seek, a tap and a completion. Before it stops the
 * server, it waits until no further requests arrive.
 */
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.privalix.videoadsdk.GANPlayer;
import com.privalix.videoadsdk.GANSdk;
import com.privalix.videoadsdk.GANVideoAdListener;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVideoView;

/**
 * An app's use of the SDK, with Robolectric as the Android device: register, prefetch, play, and
 * the device's part of the player screen. Run it with: mvn -q test -Dtest=AppExample
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
	/**
	 * Names of the callbacks received, in order. waitFor polls this list.
	 */
	private final List<String> heard = new ArrayList<>();

	@Test
	public void run() throws Exception {
		// The try/finally stops the server even when a step throws.
		AdServer server = AdServer.start(Paths.get("stubs/adserver/files"));
		try {
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			// what a device and an app have: Wi-Fi connected, a versionName
			ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Without an active network, prefetch reports onAdvertisingFailedToLoad and sends no
			// request (see GANSdkTest). With Wi-Fi, the larger media file is chosen.
			shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
			// Registration sends appversion, so the package info needs a versionName; GANSdkTest
			// expects "&appversion=1.0&".
			shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = "1.0";

			GANSdk.registerWithPublisherID(activity, "publisher-42", printingListener());
			// waitFor asserts nothing. If the callback never comes, it gives up after 1000 rounds
			// and the steps below still run.
			waitFor("onAdvertisingSetupFinished");
			GANSdk.startPrefetching();
			waitFor("onAdvertisingPrefetchingDidComplete");
			System.out.println("app: ready to play: " + GANSdk.isAdvertisingReadyToPlay());
			GANSdk.playAdvertising();

			// Robolectric records started activities instead of launching them. The videoadpath
			// extra names the downloaded file, which ends in /ad-800.mp4 on Wi-Fi.
			Intent playerIntent = shadowOf(activity.getApplication()).getNextStartedActivity();
			System.out.println("app: player opened on " + playerIntent.getStringExtra("videoadpath"));
			// The player is built from that intent, so it receives the extras play put on it.
			GANPlayer player = Robolectric.buildActivity(GANPlayer.class, playerIntent).setup().get();
			// The content frame's first child is the player's screen. Its child 0 is the
			// VideoView; GANPlayerTest finds the skip announcement at 1 and the skip button at 2.
			VideoView video = (VideoView) ((ViewGroup) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
			ShadowVideoView device = shadowOf(video);
			// The shadow video has no real media. The test therefore sets a 20000 ms duration and
			// fires the prepared listener by hand.
			device.setDuration(20000);
			device.getOnPreparedListener().onPrepared(null);
			// 6000 of 20000 ms lies past a quarter of the video. Idling the main looper for 2 s
			// lets the player's timed checks notice the new position.
			video.seekTo(6000);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			// An ACTION_UP on the video opens the click-through, which the player's own shadow
			// records as a started activity.
			video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
			System.out.println("app: tap opened " + shadowOf(player).getNextStartedActivity().getData());
			device.getOnCompletionListener().onCompletion(null);
			System.out.println("app: player finished: " + player.isFinishing());
			// Sampling starts at -1, so there is always at least one 300 ms pause. The loop ends
			// once the count stays the same across a pause.
			for (int seen = -1; seen != server.requests().size(); Thread.sleep(300)) {
				seen = server.requests().size(); // let the last tracking requests land
			}
			System.out.println("ad server saw " + server.requests().size() + " requests");
		} finally {
			server.stop();
		}
	}

	/**
	 * Makes up to 1000 rounds of 10 ms plus an idle, then returns quietly whether or not the
	 * callback was heard.
	 */
	private void waitFor(String callback) throws InterruptedException {
		for (int i = 0; i < 1000 && !heard.contains(callback); i++) {
			settle();
		}
	}

	/**
	 * The sleep gives background work time to finish. idle then runs the tasks queued on the main
	 * looper, which Robolectric otherwise holds back.
	 */
	private static void settle() throws InterruptedException {
		Thread.sleep(10);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Records each callback by name. Tracked events are stored as "onAdvertisingEventTracked
	 * <name>", so they need the full string to be matched.
	 */
	private GANVideoAdListener printingListener() {
		return new GANVideoAdListener() {
			private void hear(String callback) {
				heard.add(callback);
				System.out.println("app heard: " + callback);
			}
			public void onAdvertisingIsReadyToPlay() { hear("onAdvertisingIsReadyToPlay"); }
			public void onAdvertisingWillShow() { hear("onAdvertisingWillShow"); }
			public void onAdvertisingDidHide() { hear("onAdvertisingDidHide"); }
			public void onAdvertisingClicked() { hear("onAdvertisingClicked"); }
			public void onAdvertisingEventTracked(String eventName) { hear("onAdvertisingEventTracked " + eventName); }
			public void onAdvertisingPrefetchingDidComplete() { hear("onAdvertisingPrefetchingDidComplete"); }
			public void onAdvertisingFailedToLoad() { hear("onAdvertisingFailedToLoad"); }
			public void onAdvertisingSetupFailed() { hear("onAdvertisingSetupFailed"); }
			public void onAdvertisingSetupFinished() { hear("onAdvertisingSetupFinished"); }
			public void onAdvertisingNotAvailable() { hear("onAdvertisingNotAvailable"); }
		};
	}
}
