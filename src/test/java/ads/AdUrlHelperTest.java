/*
 * Checks AdUrlHelper's url templating and checksum, its parsing of ad lists and VAST answers, and
 * the urls it saves from the call-home answer. Served answers are read straight from
 * stubs/adserver/files. The Robolectric application is the context; its connectivity decides which
 * media file parseVastUrls picks.
 */
package ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AdUrlHelperTest {
	private final Application context = RuntimeEnvironment.getApplication();

	/**
	 * Reads a stub file as UTF-8 text, the same bytes the ad server would send.
	 */
	private static String served(String name) throws Exception {
		return new String(Files.readAllBytes(Paths.get("stubs/adserver/files", name)), "UTF-8");
	}

	/**
	 * Placeholders are filled and null values become empty. An add value joins with '&', or stands
	 * bare right after '?'. For example, "z={zoneid}&a={adid}{add-click}" with 1, 2 and "k=v"
	 * gives "z=1&a=2&k=v".
	 */
	@Test
	public void urlBuildersJoinTheAddParamsWithAnAmpersandUnlessTheyFollowTheQuestionMark() {
		assertEquals("http://h/c?z=1&a=2&k=v", AdUrlHelper.buildClickUrl("http://h/c?z={zoneid}&a={adid}{add-click}", "1", "2", "k=v"));
		assertEquals("http://h/c?k=v", AdUrlHelper.buildClickUrl("http://h/c?{add-click}", "1", "2", "k=v"));
		assertEquals("http://h/c?z=&a=", AdUrlHelper.buildClickUrl("http://h/c?z={zoneid}&a={adid}{add-click}", null, null, null));
		assertEquals("http://h/i?z=1&a=&k=v", AdUrlHelper.buildImpressionUrl("http://h/i?z={zoneid}&a={adid}{add-impression}", "1", null, "k=v"));
		assertEquals("http://h/i?k=v", AdUrlHelper.buildImpressionUrl("http://h/i?{add-impression}", "1", "2", "k=v"));
		assertEquals("http://h/v?e=start&z=1&k=v", AdUrlHelper.buildVastEventUrl("http://h/v?e={eventname}&z={zoneid}{add-vastevent}", "1", "2", "start", "k=v"));
		assertEquals("http://h/v?k=v", AdUrlHelper.buildVastEventUrl("http://h/v?{add-vastevent}", "1", "2", "start", "k=v"));
		assertEquals("http://h/e?z=&a=2", AdUrlHelper.buildZoneAdUrl("http://h/e?z={zoneid}&a={adid}", null, "2"));
	}

	/**
	 * {checksum} becomes md5Hex of the query before its last '&'; for "a=1&b=2&cs=" that is
	 * md5Hex("a=1&b=2"). With no '&', the digest covers the empty text. With no query, the braces
	 * are percent-encoded and nothing is filled. The first line ties md5Hex to a fixed digest, so
	 * the comparisons after it are not circular.
	 */
	@Test
	public void checksumCoversTheQueryUpToTheLastAmpersand() {
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", AdUrlHelper.md5Hex(""));
		assertEquals("http://h/e?a=1&b=2&cs=" + AdUrlHelper.md5Hex("a=1&b=2"),
				AdUrlHelper.buildZoneAdUrl("http://h/e?a={zoneid}&b=2&cs={checksum}", "1", null));
		assertEquals("http://h/e?cs=" + AdUrlHelper.md5Hex(""), AdUrlHelper.buildZoneAdUrl("http://h/e?cs={checksum}", "1", null));
		assertEquals("http://h/e/%7Bchecksum%7D", AdUrlHelper.buildZoneAdUrl("http://h/e/{checksum}", "1", null));
	}

	/**
	 * Partner 1 with a key gives a GroupAd and partner 2 with a vastUrl gives a VastAd. Partner 2
	 * without a vastUrl is dropped. The empty ad comes last even though it is listed first. The
	 * zone and the skip values reach every ad.
	 */
	@Test
	public void parseAdsMakesGroupAndVastAdsDropsAdsWithNeitherAndPutsTheEmptyAdLast() throws Exception {
		String xml = "<videoAds zone=\"z\"><empty id=\"e\"/><add impression=\"i\" click=\"c\" vastevent=\"v\"/>"
				+ "<videoAd id=\"g\"><partner id=\"1\"/><key>k</key></videoAd>"
				+ "<videoAd id=\"none\"><partner id=\"2\"/></videoAd>"
				+ "<videoAd id=\"vast\"><partner id=\"2\"/><vastUrl>http://h/vast.xml</vastUrl></videoAd>"
				+ "<skip minDuration=\"5\" showAfter=\"3\"/></videoAds>";
		List<AdBase> ads = AdUrlHelper.parseAds(xml, context, new GroupAdListener(null, null, null));
		assertEquals(3, ads.size());
		assertTrue(ads.get(0) instanceof GroupAd && ads.get(1) instanceof VastAd && ads.get(2) instanceof EmptyAd);
		assertEquals("g vast e", ads.get(0).getAdId() + " " + ads.get(1).getAdId() + " " + ads.get(2).getAdId());
		for (AdBase ad : ads) {
			assertEquals("z 5 3", ad.getZoneId() + " " + ad.getSkipMinDuration() + " " + ad.getSkipShowAfter());
		}
		assertEquals("c i v", ads.get(1).getAddClick() + " " + ads.get(1).getAddImpression() + " " + ads.get(1).getAddVastEvent());
	}

	/**
	 * The wrapper's nextVastUrl is taken out before its map goes to the inline parse, which adds
	 * to the same lists. That is why there are two impression urls. This first parse runs before
	 * the test sets Wi-Fi and picks ad-400.
	 */
	@Test
	public void parseVastUrlsListsTrackingByEventAndChoosesTheMediaFileByConnection() throws Exception {
		Map<String, List<String>> map = AdUrlHelper.parseVastUrls(null, served("wrapper.xml"), context);
		assertEquals("[http://media.ads.example/inline.xml]", map.get("nextVastUrl").toString());
		map.remove("nextVastUrl");
		map = AdUrlHelper.parseVastUrls(map, served("inline.xml"), context);
		assertEquals(2, map.get("impressionUrl").size());
		assertEquals("[http://media.ads.example/track?vast=midpoint]", map.get("midpoint").toString());
		assertEquals("[http://media.ads.example/track?vast=click]", map.get("clickTrackingUrl").toString());
		assertEquals("[http://media.ads.example/media/ad-400.mp4]", map.get("mediaFile").toString());

		// With Wi-Fi connected, the same answer yields ad-800 instead of ad-400.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals("[http://media.ads.example/media/ad-800.mp4]",
				AdUrlHelper.parseVastUrls(null, served("inline.xml"), context).get("mediaFile").toString());
	}

	/**
	 * Parsing a wrapper's answer into the map that answer already produced returns null.
	 * GANSdkTest relies on this to stop a wrapper that points to itself.
	 */
	@Test
	public void aWrapperSeenTwiceGivesNull() throws Exception {
		Map<String, List<String>> map = AdUrlHelper.parseVastUrls(null, served("wrapper.xml"), context);
		assertNull(AdUrlHelper.parseVastUrls(map, served("wrapper.xml"), context));
	}

	/**
	 * The second answer lacks a request url, so the click url saved from mobile.php stays, with
	 * its placeholders still unfilled.
	 */
	@Test
	public void savedUrlsStayWhenAnAnswerHasNoRequestUrl() throws Exception {
		AdUrlHelper.saveUrlsFromXml(served("mobile.php"), context);
		AdUrlHelper.saveUrlsFromXml("<gan><click>http://h/other</click></gan>", context);
		assertEquals("http://media.ads.example/track?gan=click&zone={zoneid}&ad={adid}{add-click}&cb={random}",
				AdUrlHelper.getClickUrl(context));
	}
}
