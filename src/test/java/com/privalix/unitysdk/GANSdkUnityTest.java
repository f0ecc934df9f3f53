/*
 * Checks that the bridge registers through UnityPlayer.currentActivity and drops a startPrefetch
 * made before setup finishes rather than queuing it.
 */
package com.privalix.unitysdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.privalix.videoadsdk.ServedSdkTest;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class GANSdkUnityTest extends ServedSdkTest {

	private void waitForMessage(String message) throws InterruptedException {
		waitUntil(message, () -> ShadowLog.getLogsForTag("Unity").stream().anyMatch(item -> message.equals(item.msg)));
	}

	@Test
	public void registersThroughUnitysActivityAndDropsCallsMadeBefore() throws Exception {
		UnityPlayer.currentActivity = activity;
		GANSdkUnity.registerWithPublisherID("pub-1", "AdHandler");
		// Called while setup is still running, so it is dropped.
		GANSdkUnity.startPrefetch();
		waitForMessage("AdHandler.OnAdvertisingSetupFinished(true)");
		// The pause gives a queued prefetch time to reach the server; the assertion below expects
		// none.
		Thread.sleep(200);
		assertFalse(requested("/ads.xml"));

		GANSdkUnity.startPrefetch();
		waitForMessage("AdHandler.OnAdvertisingPrefetchingDidComplete(true)");
		assertTrue(requested("/mobile.php?key=pub-1&"));
	}
}
