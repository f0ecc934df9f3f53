package com.privalix.videoadsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

/**
 * Drives GANPlayer, built from the intent that playVastAd returns. prepare plays the device's part
 * and playTo seeks and then advances the main looper clock by 2 s. The tests check the VAST and
 * GAN tracking requests, the skip controls, closing on error, and state kept across recreation.
 */
public class GANPlayerTest extends ServedSdkTest {
	/**
	 * Kept so that tests can reach the activity and recreate it.
	 */
	private ActivityController<GANPlayer> controller;

	private ViewGroup openPlayer() throws InterruptedException {
		controller = Robolectric.buildActivity(GANPlayer.class, playVastAd()).setup();
		return prepare();
	}

	/** The device's part: the video is 20 s long and gets prepared. */
	private ViewGroup prepare() {
		// Screen children: 0 is the video, 1 the skip announcement, 2 the skip button.
		ViewGroup screen = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
		ShadowVideoView video = shadowOf((VideoView) screen.getChildAt(0));
		video.setDuration(20000);
		video.getOnPreparedListener().onPrepared(null);
		return screen;
	}

	private void playTo(ViewGroup screen, int position) {
		((VideoView) screen.getChildAt(0)).seekTo(position);
		// idleFor moves Robolectric's clock and runs the main-looper tasks due within those 2 s,
		// including the player's periodic position checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/**
	 * Counts requests by prefix, so duplicate tracking shows up.
	 */
	private long count(String request) {
		return requests().stream().filter(r -> r.startsWith(request)).count();
	}

	@Test
	public void playerTracksStartQuartilesClickAndCompletion() throws Exception {
		ViewGroup screen = openPlayer();
		// GAN urls carry the served zone7, ad11 and add values. Impressions go out for both the
		// wrapper and the inline ad.
		waitForRequest("/track?gan=event&name=start&zone=zone7&ad=ad11&ve=v7&");
		waitForRequest("/track?gan=impression&zone=zone7&ad=ad11&imp=i7&");
		waitForRequest("/track?vast=wrapper-impression");
		waitForRequest("/track?vast=impression");
		waitForRequest("/track?vast=start");
		assertTrue(heard.contains("onAdvertisingWillShow"));

		// Both 6000 and 7000 lie past 5000, a quarter of 20000, yet firstquartile is sent only
		// once. Midpoint, at half of 20000, is not reached yet.
		playTo(screen, 6000);
		playTo(screen, 7000);
		waitForRequest("/track?vast=firstquartile");
		waitForRequest("/track?gan=event&name=firstquartile");
		assertEquals(1, count("/track?vast=firstquartile"));
		assertFalse(requested("/track?vast=midpoint"));

		// The tap opens the VAST click-through landing page and sends both click trackers.
		screen.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals("http://media.ads.example/landing.html",
				shadowOf(controller.get()).getNextStartedActivity().getDataString());
		waitForRequest("/track?vast=click");
		waitForRequest("/track?gan=click&zone=zone7&ad=ad11&clk=c7&");
		assertTrue(heard.contains("onAdvertisingClicked"));

		shadowOf((VideoView) screen.getChildAt(0)).getOnCompletionListener().onCompletion(null);
		waitForRequest("/track?vast=complete");
		waitForRequest("/track?gan=event&name=complete");
		assertTrue(heard.contains("onAdvertisingDidHide"));
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void quartilesAreTrackedWhenThePrepareTakesLongerThanASecond() throws Exception {
		// The prepare comes only after 2 s of looper time have passed; quartile tracking must
		// still start from it.
		controller = Robolectric.buildActivity(GANPlayer.class, playVastAd()).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		playTo(prepare(), 6000);
		waitForRequest("/track?vast=firstquartile");
	}

	@Test
	public void skipControlsShowInTurnAndBackIsIgnored() throws Exception {
		ViewGroup screen = openPlayer();
		TextView announcement = (TextView) screen.getChildAt(1);
		View skipButton = screen.getChildAt(2);
		// At 1 s the announcement counts down "2 seconds". By 4 s it is hidden and the skip button
		// is showing.
		playTo(screen, 1000);
		assertEquals(View.VISIBLE, announcement.getVisibility());
		assertEquals("You can skip this Ad in 2 seconds.", announcement.getText().toString());
		assertEquals(View.INVISIBLE, skipButton.getVisibility());

		playTo(screen, 4000);
		assertEquals(View.INVISIBLE, announcement.getVisibility());
		assertEquals(View.VISIBLE, skipButton.getVisibility());

		// Back is ignored while the ad plays; only the skip button closes it.
		controller.get().onBackPressed();
		assertFalse(controller.get().isFinishing());
		skipButton.performClick();
		assertTrue(heard.contains("onAdvertisingDidHide"));
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void anErrorClosesThePlayer() throws Exception {
		ViewGroup screen = openPlayer();
		// Any error from the media player hides the ad and finishes the player.
		shadowOf((VideoView) screen.getChildAt(0)).getOnErrorListener().onError(new MediaPlayer(), 1, 0);
		assertTrue(heard.contains("onAdvertisingDidHide"));
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void recreationKeepsTheTrackedStateAndThePosition() throws Exception {
		ViewGroup screen = openPlayer();
		waitForRequest("/track?vast=start");
		playTo(screen, 6000);
		waitForRequest("/track?vast=firstquartile");
		// Recreation must restore the 6000 ms position and must not resend start or firstquartile.
		// The sleep lets any late duplicate arrive before counting.
		controller.recreate();
		screen = prepare();
		VideoView video = (VideoView) screen.getChildAt(0);
		assertEquals(6000, video.getCurrentPosition());
		playTo(screen, 7000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Thread.sleep(300);
		assertEquals(1, count("/track?vast=start"));
		assertEquals(1, count("/track?vast=firstquartile"));
	}
}
