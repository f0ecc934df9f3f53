/*
 * Checks how MediaFile orders candidates and which files it accepts as playable.
 */
package ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaFileTest {

	/**
	 * Arguments are url, delivery, type, width, height and bitrate, in that order.
	 */
	private static MediaFile file(String url, String delivery, String type, int width, int height, int bitrate) {
		return new MediaFile(url, delivery, type, width, height, bitrate);
	}

	/**
	 * fast leads on bitrate 800 despite the smallest area. At equal bitrate 500, large (1280×720 =
	 * 921600) comes before small (640×360 = 230400).
	 */
	@Test
	public void higherBitrateSortsFirstThenLargerArea() {
		MediaFile small = file("s.mp4", "progressive", "video/mp4v-es", 640, 360, 500);
		MediaFile large = file("l.mp4", "progressive", "video/mp4v-es", 1280, 720, 500);
		MediaFile fast = file("f.mp4", "progressive", "video/mp4v-es", 320, 180, 800);
		List<MediaFile> files = Arrays.asList(small, large, fast);
		Collections.sort(files);
		assertEquals(Arrays.asList(fast, large, small), files);
	}

	/**
	 * A file needs a listed type, progressive delivery and an extension that fits the type (.3gp
	 * for 3gpp; .webm or .mkv for vp8, not .mp4). Bitrate 5 is refused and 500 accepted.
	 */
	@Test
	public void supportNeedsAListedTypeProgressiveDeliveryAndAMatchingExtension() {
		assertTrue(file("http://h/a.3gp", "progressive", "video/3gpp", 640, 360, 500).isSupported());
		assertFalse(file("http://h/a.mp4", "progressive", "video/quicktime", 640, 360, 500).isSupported());
		assertFalse(file("http://h/a.mp4", "streaming", "video/mp4v-es", 640, 360, 500).isSupported());
		assertFalse(file("http://h/a.mov", "progressive", "video/mp4v-es", 640, 360, 500).isSupported());
		assertFalse(file("http://h/a.mp4", "progressive", "video/mp4v-es", 640, 360, 5).isSupported());
		assertTrue(file("http://h/a.webm", "progressive", "video/x-vnd.on2.vp8", 640, 360, 500).isSupported());
		assertTrue(file("http://h/a.mkv", "progressive", "video/x-vnd.on2.vp8", 640, 360, 500).isSupported());
		assertFalse(file("http://h/a.mp4", "progressive", "video/x-vnd.on2.vp8", 640, 360, 500).isSupported());
	}
}
