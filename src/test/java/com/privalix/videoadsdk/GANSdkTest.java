/*
 * Exercises GANSdk against the served files: registration's call home, setup failure, and a VAST
 * prefetch that follows a wrapper and downloads a file. It also covers cache clearing, group ads
 * played through the partner VideoAdSDK, play without a prefetch, the foreground rule, empty ads,
 * falling back over failing sources, and prefetch failures. Tests that need a different ad list
 * overwrite ads.xml with serve, appending ads to ADS_HEAD.
 */
package com.privalix.videoadsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ads.AdUrlHelper;

import android.content.Intent;

import com.video.adsdk.VideoAdSDK;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class GANSdkTest extends ServedSdkTest {
	/**
	 * Zone and add values shared by the served lists. The tests append ads and the closing tag.
	 */
	private static final String ADS_HEAD = "<videoAds zone=\"zone7\"><add impression=\"imp=i7\" click=\"clk=c7\" vastevent=\"ve=v7\"/>";
	/**
	 * A partner 1 ad with a key, which parseAds turns into a GroupAd.
	 */
	private static final String GROUP_AD_LIST = ADS_HEAD + "<videoAd id=\"ad12\"><partner id=\"1\"/><key>partner-key</key></videoAd></videoAds>";

	@Test
	public void registerCallsHomeWithTheDeviceInfoAndAChecksum() throws Exception {
		register();
		assertTrue(GANSdk.isRegistered());
		String callHome = requests().stream().filter(r -> r.startsWith("/mobile.php")).findFirst().get();
		assertTrue(callHome, callHome.startsWith("/mobile.php?key=pub-1&width="));
		assertTrue(callHome, server.secureRequests().contains(callHome));
		assertTrue(callHome, callHome.contains("&apppackage=" + activity.getPackageName() + "&appversion=1.0&"));
		String query = callHome.substring(callHome.indexOf('?') + 1);
		assertEquals("mb=" + AdUrlHelper.md5Hex(query.substring(0, query.lastIndexOf('&'))),
				query.substring(query.lastIndexOf('&') + 1));
	}

	@Test
	public void setupFailsWhenTheAnswerHasNoRequestUrl() throws Exception {
		// An answer without a request url makes setup fail, not finish.
		serve("mobile.php", "<gan><click>http://media.ads.example/track?gan=click</click></gan>");
		GANSdk.registerWithPublisherID(activity, "pub-1", listener);
		waitFor("onAdvertisingSetupFailed");
		assertFalse(heard.contains("onAdvertisingSetupFinished"));
	}

	@Test
	public void prefetchFollowsTheWrapperStoresTheBetterFileAndPlayOpensThePlayer() throws Exception {
		Intent player = playVastAd();
		assertTrue(requests().indexOf("/wrapper.xml") < requests().indexOf("/inline.xml"));
		assertArrayEquals(Files.readAllBytes(FILES.resolve("media/ad-800.mp4")),
				Files.readAllBytes(new File(activity.getFilesDir(), "ad-800.mp4").toPath()));
		assertEquals(GANPlayer.class.getName(), player.getComponent().getClassName());
		assertTrue(player.getStringExtra("videoadpath").endsWith("/ad-800.mp4"));
		assertArrayEquals(new String[] {"http://media.ads.example/track?vast=wrapper-impression",
				"http://media.ads.example/track?vast=impression"}, player.getStringArrayExtra("impressionUrl"));
		assertArrayEquals(new String[] {"http://media.ads.example/track?vast=firstquartile"},
				player.getStringArrayExtra("firstquartile"));
		assertEquals("zone7 ad11 clk=c7 imp=i7 ve=v7 5 3", player.getStringExtra("zoneId") + " "
				+ player.getStringExtra("adId") + " " + player.getStringExtra("addClick") + " "
				+ player.getStringExtra("addImpression") + " " + player.getStringExtra("addVastevent") + " "
				+ player.getIntExtra("skipMinDuration", 0) + " " + player.getIntExtra("skipShowAfter", 0));
		assertTrue(GANSdk.isAdvertisingPlayed());
	}

	@Test
	public void clearCacheDeletesTheDownloadedFile() throws Exception {
		prefetch();
		assertTrue(GANSdk.isAdvertisingReadyToPlay());
		GANSdk.clearCache();
		assertFalse(new File(activity.getFilesDir(), "ad-800.mp4").exists());
		assertFalse(GANSdk.isAdvertisingReadyToPlay());
	}

	@Test
	public void groupAdPlaysThroughThePartnerSdkAndSendsTracking() throws Exception {
		serve("ads.xml", GROUP_AD_LIST);
		prefetch();
		GANSdk.playAdvertising();
		waitForRequest("/track?gan=impression&zone=zone7&ad=ad12&imp=i7&");
		waitForRequest("/track?gan=event&name=impression&zone=zone7&ad=ad12&");
		assertTrue(heard.contains("onAdvertisingDidHide"));
		assertTrue(GANSdk.isAdvertisingReadyToPlay());
	}

	@Test
	public void aGroupAdThatThePartnerStartsBeforePlayTracksItself() throws Exception {
		serve("ads.xml", GROUP_AD_LIST);
		prefetch();
		// The partner SDK is started directly, not through GANSdk, and the impression must still
		// be tracked.
		VideoAdSDK.playAdvertising(); // the partner SDK reports ready on its own
		waitForRequest("/track?gan=impression&zone=zone7&ad=ad12&imp=i7&");
	}

	@Test
	public void playingWithoutAPrefetchedAdPrefetchesTheTypeAndPlaysIt() throws Exception {
		register();
		// ADTYPE_INGAME shows up as type=1 in the ad list request. The SDK prefetches that type
		// itself and opens the player once it is ready.
		GANSdk.playAdvertising(GANSdk.ADTYPE_INGAME);
		waitFor("onAdvertisingIsReadyToPlay");
		assertTrue(requested("/ads.xml?key=pub-1&type=1&"));
		assertEquals(GANPlayer.class.getName(),
				shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aGroupAdShowsOnlyInTheForeground() throws Exception {
		serve("ads.xml", GROUP_AD_LIST);
		prefetch();
		GANSdk.setActivityInForeground(false);
		try {
			GANSdk.playAdvertising();
		} finally {
			GANSdk.setActivityInForeground(true);
		}
		assertTrue(heard.contains("onAdvertisingIsReadyToPlay"));
		assertFalse(heard.contains("onAdvertisingWillShow"));
	}

	@Test
	public void emptyAdSendsItsImpressionAndNothingLoads() throws Exception {
		serve("ads.xml", ADS_HEAD + "<empty id=\"ad13\"/></videoAds>");
		register();
		GANSdk.startPrefetching();
		waitFor("onAdvertisingFailedToLoad");
		waitForRequest("/track?gan=empty&zone=zone7&ad=ad13&");
	}

	@Test
	public void aFailingSourceFallsBackToTheNext() throws Exception {
		serve("loop.xml", "<VAST><Ad><Wrapper><VASTAdTagURI>http://media.ads.example/loop.xml</VASTAdTagURI></Wrapper></Ad></VAST>");
		serve("bad.xml", "<VAST><Ad><Wrapper><VASTAdTagURI>http://media.ads.example/bad%zz.xml</VASTAdTagURI></Wrapper></Ad></VAST>");
		serve("ads.xml", ADS_HEAD + "<videoAd id=\"ad8\"><partner id=\"2\"/><vastUrl>http://media.ads.example/bad.xml</vastUrl></videoAd>"
				+ "<videoAd id=\"ad9\"><partner id=\"2\"/><vastUrl>http://media.ads.example/missing.xml</vastUrl></videoAd>"
				+ "<videoAd id=\"ad10\"><partner id=\"2\"/><vastUrl>http://media.ads.example/loop.xml</vastUrl></videoAd>"
				+ "<videoAd id=\"ad11\"><partner id=\"2\"/><vastUrl>http://media.ads.example/inline.xml</vastUrl></videoAd></videoAds>");
		Intent player = playVastAd();
		assertTrue(requested("/bad.xml"));
		assertTrue(requested("/missing.xml"));
		// loop.xml is fetched exactly twice: the second answer is recognised as a repeat and that
		// ad is dropped.
		assertEquals(2, requests().stream().filter(r -> r.equals("/loop.xml")).count());
		assertEquals("ad11", player.getStringExtra("adId"));
	}

	@Test
	public void prefetchReportsNoNetworkAnEmptyListAndABadAnswer() throws Exception {
		register();
		setWifi(false);
		GANSdk.startPrefetching();
		assertEquals("onAdvertisingFailedToLoad", heard.get(heard.size() - 1));
		assertFalse(requested("/ads.xml"));

		setWifi(true);
		serve("ads.xml", ADS_HEAD + "</videoAds>");
		GANSdk.startPrefetching();
		waitFor("onAdvertisingNotAvailable");

		heard.clear();
		serve("ads.xml", ADS_HEAD + "</videoAd>");
		GANSdk.startPrefetching();
		waitFor("onAdvertisingFailedToLoad");
	}
}
