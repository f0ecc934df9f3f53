package ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.util.Pair;
import android.view.Display;

import com.privalix.videoadsdk.GANVideoAdListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Helper for performing operations for generating URLs.
 * <p>
 * Provides operations to encode and replace macros of and to validate URLs.
 * </p>
 */
public class AdUrlHelper {

	/**
	 * The currently active ad.
	 */
    private static AdBase currentAd;
	/**
	 * Shared by all ads; a later call to setVideoAdListener replaces the earlier listener.
	 */
	private static GANVideoAdListener listener;

    /**
     * Builds a request url by replacing the placeholders, appending the checksum and escaping the result.
     *
     * @param url the url with placeholders
     * @param publisherId the value for the devkey placeholder
     * @param activity the activity used to collect the device info
     * @return the request url or null if a parameter is missing
     */
    public static String buildRequestUrl(String url, String publisherId
            , Activity activity) {
    	//replace macros
    	if (url == null || publisherId == null) {
			Log.e("GAN URL helper", "parameter missing!!");
    		return null;
    	}

        // Placeholders are filled before the checksum is computed, and escaping runs last, so the
        // checksum covers the unescaped, substituted query.
        if (url.contains("{devkey}")) {
            url = url.replace("{devkey}", publisherId);
        }

        if (url.contains("{random}")) {
            url = url.replace("{random}", randomNumber());
        }

        if (url.contains("{info}")) {
            // The {info} query is produced again on every call, so a fresh {random} and the
            // current wifi state go into each request.
            url = url.replace("{info}", buildQueryString(activity));
        }

        url = appendChecksum(url);
        url = TextUtil.escape(url);

		return url;
	}

    /**
     * Creates a MD5 checksum from a string.
     *
     * @param string the input string
     * @return the md5 checksum
     */
    public static String md5Hex(String string) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so non-ASCII input hashes to whatever
            // bytes that charset yields.
            messageDigest.update(string.getBytes());
            byte[] md5 = messageDigest.digest();

            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < md5.length; i++) {
                String hex = Integer.toHexString(0xFF & md5[i]);
                // Integer.toHexString drops leading zeros, so a byte 0x0A gives "a" and is padded
                // to "0a"; the result is always 32 characters.
                while (hex.length() < 2) {
                    hex = "0" + hex;
                }
                hexString.append(hex);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException nse) {
            nse.printStackTrace();
            // If MD5 is unavailable, an empty string goes into the url in place of the checksum.
            return "";
        }
    }

    /**
	 * Sets the optional ad listener for all ads.
	 * 
	 * @param listener the listener instance
	 */
	public static void setVideoAdListener(final GANVideoAdListener listener) {
        AdUrlHelper.listener = listener;
	}

	/**
	 * Returns the current video ad listener if set
	 * 
	 * @return the video ad listener or null
	 */
	public static GANVideoAdListener getVideoAdListener() {
		return listener;
	}

	/**
	 * Retrieves the stored impression url.
	 * 
	 * @param context the context
	 * @return the impression url
	 */
	public static String getImpressionUrl(final Context context) {
		SharedPreferences prefs = context.getSharedPreferences("GAN_PREFS", Context.MODE_PRIVATE);
		return prefs.getString("impression", null);
	}

	/**
	 * Returns the ad key of the current ad unless it is an empty ad.
	 * 
	 * @return the ad key or null
	 */
	public static String getCurrentAdKey() {
		return currentAd != null && !(currentAd instanceof EmptyAd) ? currentAd.getAdKey() : null;
	}

	/**
	 * Get the stored click url.
	 * 
	 * @param context the context
	 * @return the click url
	 */
	public static String getClickUrl(final Context context) {
		SharedPreferences prefs = context.getSharedPreferences("GAN_PREFS", Context.MODE_PRIVATE);
		return prefs.getString("click", null);

	}

	/**
	 * Saves request, click, impression, vast event and empty urls to preferences
	 * if a request url exists in the xml response.
	 * 
	 * @param xml the response xml with the urls
	 * @param context the context
	 * @throws XmlPullParserException on xml errors
	 * @throws IOException on parse errors
	 */
	public static void saveUrlsFromXml(final String xml, final Context context) throws XmlPullParserException, IOException {
		String requestUrl = null;
		String impressionUrl = null;
		String vastEventUrl = null;
		String clickUrl = null;
		String emptyUrl = null;

		SharedPreferences prefs = context.getSharedPreferences("GAN_PREFS", Context.MODE_PRIVATE);

		// The flags mark which tag's text is being read; any END_TAG clears all of them, so text
		// after a nested close tag is not captured.
		boolean isImpressionTag = false, isRequestTag = false, isClickTag = false, isVastEventTag = false, isEmptyTag = false;
		BufferedReader br = new BufferedReader(new StringReader(xml));
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setInput(br);

		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_DOCUMENT) {
				// nothing to do here
			} else if (eventType == XmlPullParser.START_TAG) {
				if ("request".equalsIgnoreCase(parser.getName())) {
					isRequestTag = true;
				}
				if ("impression".equalsIgnoreCase(parser.getName())) {
					isImpressionTag = true;
				}
				if ("vastEvent".equalsIgnoreCase(parser.getName())) {
					isVastEventTag = true;
				}
				if ("click".equalsIgnoreCase(parser.getName())) {
					isClickTag = true;
				}
				if ("empty".equalsIgnoreCase(parser.getName())) {
					isEmptyTag = true;
				}
			} else if (eventType == XmlPullParser.TEXT) {
				// A tag that yields more than one TEXT event keeps only the last piece.
				if (isRequestTag) {
					requestUrl = TextUtil.unescape(parser.getText());
				}
				if (isImpressionTag) {
					impressionUrl = TextUtil.unescape(parser.getText());
				}
				if (isVastEventTag) {
					vastEventUrl = TextUtil.unescape(parser.getText());
				}
				if (isClickTag) {
					clickUrl = TextUtil.unescape(parser.getText());
				}
				if (isEmptyTag) {
					emptyUrl = TextUtil.unescape(parser.getText());
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				isRequestTag = isImpressionTag = isVastEventTag = isClickTag = isEmptyTag = false;
			}
			eventType = parser.next();
		}
		// Without a request url nothing is stored and earlier stored urls stay in place. When one
		// is present, all five keys are rewritten together; a null value passed to putString
		// removes that key.
		if (requestUrl != null) {
			// commit() writes synchronously, so the urls can be read back as soon as this method
			// returns.
			prefs.edit().putString("request", requestUrl)
					.putString("impression", impressionUrl)
					.putString("vastEvent", vastEventUrl)
					.putString("click", clickUrl)
					.putString("empty", emptyUrl).commit();			

			Log.d("GAN", "write prefs: requestUrl=" + requestUrl);
			Log.d("GAN", "write prefs: impressionUrl=" + impressionUrl);
			Log.d("GAN", "write prefs: vastEventUrl=" + vastEventUrl);
			Log.d("GAN", "write prefs: clickUrl=" + clickUrl);
			Log.d("GAN", "write prefs: emptyUrl=" + emptyUrl);
		}
	}

	private static List<Pair<String, String>> buildQueryParams(final Activity activity) {
		List<Pair<String,String>> correctedParams = new ArrayList<>();

        // generate and store uuid if none is present
        SharedPreferences prefs = activity.getSharedPreferences("gansdk", Context.MODE_PRIVATE);
        String uuid = prefs.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString("uuid", uuid).commit();
        }

        Display display = activity.getWindowManager().getDefaultDisplay();

        String appPackage = activity.getPackageName();

        // If the package can't be found, "unknown" is sent as the version.
        String appVersion = "unknown";
        try {
            appVersion = activity.getPackageManager().getPackageInfo(appPackage, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }

        boolean wifiOn = isWifiConnected(activity);
        String isWifi = wifiOn ? "on" : "off";
        // Only values are url-encoded; names are fixed ASCII. The order of this list is the order
        // of the query string.
        try {
            correctedParams.add(new Pair<>("width", java.net.URLEncoder.encode(display.getWidth() + "", "UTF-8")));
            correctedParams.add(new Pair<>("height", java.net.URLEncoder.encode(display.getHeight() + "", "UTF-8")));
            correctedParams.add(new Pair<>("gansdkversion", java.net.URLEncoder.encode("0.7", "UTF-8")));
            correctedParams.add(new Pair<>("locale", java.net.URLEncoder.encode(Locale.getDefault().getLanguage(), "UTF-8")));
            correctedParams.add(new Pair<>("manufacturer", java.net.URLEncoder.encode(Build.MANUFACTURER, "UTF-8")));
            correctedParams.add(new Pair<>("device", java.net.URLEncoder.encode(Build.DEVICE, "UTF-8")));
            correctedParams.add(new Pair<>("uuid", java.net.URLEncoder.encode(uuid, "UTF-8")));
            correctedParams.add(new Pair<>("wlan", java.net.URLEncoder.encode(isWifi, "UTF-8")));
            correctedParams.add(new Pair<>("apppackage", java.net.URLEncoder.encode(appPackage, "UTF-8")));
            correctedParams.add(new Pair<>("appversion", java.net.URLEncoder.encode(appVersion, "UTF-8")));
            correctedParams.add(new Pair<>("system-name", java.net.URLEncoder.encode("android", "UTF-8")));
            correctedParams.add(new Pair<>("system-version", java.net.URLEncoder.encode(Build.VERSION.SDK_INT + "", "UTF-8")));
        } catch (UnsupportedEncodingException e) {
            // ignore
        }
        return correctedParams;
    }

    /**
     * This method constructs a map with all URls found in a VAST response.
     * Tracking urls are stored under their event name; the media file is chosen
     * by the connection type.
     *
     * @param map optional pre-filled url map
     * @param xml the VAST response xml
     * @param context the context
     * @return the url map or null if a wrapper url was already known
     * @throws XmlPullParserException on xml errors
     * @throws IOException on io errors
     */
    public static Map<String, List<String>> parseVastUrls(Map<String, List<String>> map, String xml, Context context) throws XmlPullParserException, IOException {
		// A caller may pass the map from a previous wrapper so that "knownVastUrls" carries over
		// between calls.
		if (map == null) {
			map = new HashMap<>();
		}

		boolean isMediaFileTag = false, isTrackingTag = false, isClickThroughTag = false
                , isClickTrackingTag = false, isImpressionTag = false, isVastUrlTag = false;
		String trackEvent = null;
		String delivery = null;
		// -1 marks a MediaFile attribute that is absent or can't be parsed as an integer.
		int bitrate = -1, width = -1, height = -1;
		String type = null;
		List<MediaFile> mediaFiles = new ArrayList<>();

		BufferedReader br = new BufferedReader(new StringReader(xml));
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setInput(br);

		int eventType = parser.getEventType();

		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_DOCUMENT) {
				// nothing to do here
			} else if (eventType == XmlPullParser.START_TAG) {
				if ("VASTAdTagURI".equalsIgnoreCase(parser.getName())) {
					isVastUrlTag = true;
				}
				if ("MediaFile".equalsIgnoreCase(parser.getName())) {

					for (int i = 0; i < parser.getAttributeCount(); i++) {
						if ("delivery".equalsIgnoreCase(parser.getAttributeName(i))) {
							delivery = TextUtil.unescape(parser.getAttributeValue(i));
						}
						if ("bitrate".equalsIgnoreCase(parser.getAttributeName(i))) {
							String bitrateStr = TextUtil.unescape(parser.getAttributeValue(i));
							// Reset before parsing, so a malformed value gives -1 rather than a
							// value left from an earlier attribute.
							bitrate = -1;
							try {
								bitrate = Integer.parseInt(bitrateStr);
							} catch (NumberFormatException nfe) {
								// ignore
							}
						}
						if ("width".equalsIgnoreCase(parser.getAttributeName(i))) {
							String widthStr = TextUtil.unescape(parser.getAttributeValue(i));
							width = -1;
							try {
								width = Integer.parseInt(widthStr);
							} catch (NumberFormatException nfe) {
								// ignore
							}
						}
						if ("height".equalsIgnoreCase(parser.getAttributeName(i))) {
							String heightStr = TextUtil.unescape(parser.getAttributeValue(i));
							height = -1;
							try {
								height = Integer.parseInt(heightStr);
							} catch (NumberFormatException nfe) {
								// ignore
							}
						}
						if ("type".equalsIgnoreCase(parser.getAttributeName(i))) {
							type = TextUtil.unescape(parser.getAttributeValue(i));
						}
					}

					isMediaFileTag = true;
				} else if ("Tracking".equalsIgnoreCase(parser.getName())) {
					// The event name is taken from the first attribute, whatever that attribute is
					// named.
					trackEvent = parser.getAttributeValue(0);
					isTrackingTag = true;
				} else if ("ClickThrough".equalsIgnoreCase(parser.getName())) {
					isClickThroughTag = true;
				} else if ("ClickTracking".equalsIgnoreCase(parser.getName())) {
					isClickTrackingTag = true;
				} else if ("Impression".equalsIgnoreCase(parser.getName())) {
					isImpressionTag = true;
				}
			} else if (eventType == XmlPullParser.TEXT) {
				if (isMediaFileTag) {
					String url = TextUtil.unescape(parser.getText());
					MediaFile m = new MediaFile(url, delivery, type, width, height, bitrate);
					// Only files that MediaFile reports as supported are candidates for selection.
					if (m.isSupported()) {
						mediaFiles.add(m);
					}
				}
				if (isVastUrlTag) {
					// remember urls we came here
					addUrl(map, "nextVastUrl", TextUtil.unescape(parser.getText()));
					// check to avoid endless loops
                    List<String> knownUrls = map.get("knownVastUrls");
                    if (knownUrls != null && knownUrls.contains(TextUtil.escape(TextUtil.unescape(parser.getText())))) {
                        return null;
                    }
                    addUrl(map, "knownVastUrls", TextUtil.unescape(parser.getText()));
				}
				if (isTrackingTag) {
					addUrl(map, trackEvent, TextUtil.unescape(parser.getText()));
				}
				if (isClickThroughTag) {
					addUrl(map, "clickThroughUrl", TextUtil.unescape(parser.getText()));
				}
				if (isClickTrackingTag) {
					addUrl(map, "clickTrackingUrl", TextUtil.unescape(parser.getText()));
				}
				if (isImpressionTag) {
					addUrl(map, "impressionUrl", TextUtil.unescape(parser.getText()));
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				// Closing any tag clears all media attributes and the tracking event, so they
				// apply only to the element that declared them.
				isMediaFileTag = isTrackingTag = isClickThroughTag = isImpressionTag
                        = isClickTrackingTag = isVastUrlTag = false;
				trackEvent = type = delivery = null;
				width = height = bitrate = -1;
			}
			eventType = parser.next();
		}

		// The order comes from MediaFile's compareTo. On wifi the first file after sorting is
		// picked, otherwise the last; only one media file is ever added.
		Collections.sort(mediaFiles);
		if (!mediaFiles.isEmpty()) {

			if (isWifiConnected(context)) {
				addUrl(map, "mediaFile", mediaFiles.get(0).getUrl());
			} else {
				addUrl(map, "mediaFile", mediaFiles.get(mediaFiles.size() - 1).getUrl());
			}
		}

		return map;
	}

	/**
	 * Returns the zoneId of the current ad if set.
	 * 
	 * @return the zone id or null
	 */
	public static String getCurrentAdZone() {
		return currentAd != null ? currentAd.getZoneId() : null;
	}

	/**
	 * Returns the adId of the current ad if set.
	 * 
	 * @return the ad id or null
	 */
	public static String getCurrentAdId() {
		return currentAd != null ? currentAd.getAdId() : null;
	}

	/**
	 * Substitutes the placeholder tokens in the base url with valid arguments.
	 * 
	 * @param baseUrl The base ad server url string
     * @param publisherId The value for the devkey placeholder
     * @param type The value for the type placeholder
     * @param activity The context
	 *
	 * @return a valid ad server url or null if a parameter is missing
	 *
     * @throws VastException declared for callers
     */
    public static String buildTypedUrl(String baseUrl, String publisherId, int type, Activity activity) throws VastException {
        // Substitution order here is devkey, type, info, random. The checksum is computed after
        // every placeholder is replaced.
        String url = baseUrl;

        if (url == null || publisherId == null) {
            return null;
        }

        if (url.contains("{devkey}")) {
            url = url.replace("{devkey}", publisherId);
        }

        if (url.contains("{type}")) {
            url = url.replace("{type}", String.valueOf(type));
        }

        if (url.contains("{info}")) {
            url = url.replace("{info}", buildQueryString(activity));
        }

        if (url.contains("{random}")) {
            url = url.replace("{random}", randomNumber());
        }

        url = appendChecksum(url);
        url = TextUtil.escape(url);


        return url;
    }

    /**
     * Checks via reflection whether mobile data is switched off on the device.
     *
     * @param context the context
     * @return true if mobile data is off or its state can't be read, false if it is on
     */
    public static boolean isMobileDataOff(final Context context) {
        boolean mobileDataEnabled = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            // getMobileDataEnabled is a hidden method, so it is looked up reflectively on the
            // runtime class.
            Class cmClass = Class.forName(cm.getClass().getName());
            Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true);
            mobileDataEnabled = (Boolean) method.invoke(cm);
        } catch (Exception e) {
            // ignore, handle as disabled
        }
        // Any failure leaves the flag false, so an unreadable state reports mobile data as off.
        return !mobileDataEnabled;
    }

    /**
     * Stores the current ad for further processing.
     *
     * @param ad the current ad
     */
    public static void setCurrentAd(AdBase ad) {
        currentAd = ad;
    }

    /**
     * Checks whether a wifi connection is present.
     *
     * @param context the context
     * @return if connected returns true else false
     */
    public static boolean isWifiConnected(final Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
            if (netInfo != null) {
                final boolean isWifi = netInfo.getType() == ConnectivityManager.TYPE_WIFI;
                // A connection that is still CONNECTING counts as wifi, and so does the media-file
                // choice in parseVastUrls.
                return (isWifi && (netInfo.getState() == NetworkInfo.State.CONNECTED
                        || netInfo.getState() == NetworkInfo.State.CONNECTING));
            }
        }
        return false;
    }

    /**
     * Substitutes the placeholder tokens in the click url with valid arguments.
     *
     * @param url the click url
     * @param zoneId the zone id
     * @param adId the ad id
     * @param addClick the optional params to add to the click url
     * @return the click url or null if no url is given
     */
    public static String buildClickUrl(final String url, final String zoneId, final String adId, final String addClick) {
        if (url == null) {
            return null;
        }
        String clickUrl = url;
        // A missing zone or ad id replaces its placeholder with an empty string; it is not left in
        // place.
        String zoneid = (zoneId == null ? "" : zoneId);
        String adid = (adId == null ? "" : adId);
        String addclick = (addClick == null ? "" : addClick);

        if (clickUrl.contains("{zoneid}")) {
            clickUrl = clickUrl.replace("{zoneid}", zoneid);
        }

        if (clickUrl.contains("{adid}")) {
            clickUrl = clickUrl.replace("{adid}", adid);
        }

        if (clickUrl.contains("{random}")) {
            clickUrl = clickUrl.replace("{random}", randomNumber());
        }

        if (clickUrl.contains("{add-click}")) {
            // "&" is added unless the extra params are empty or the placeholder follows "?"
            // directly. Example: "x?a=1{add-click}" with "b=2" gives "x?a=1&b=2". Only the first
            // occurrence decides this, but every occurrence is replaced.
            int index = clickUrl.indexOf("{add-click}");
            if ("".equals(addclick) || "?".equals(clickUrl.substring(index - 1, index))) {
                clickUrl = clickUrl.replace("{add-click}", addclick);
            } else {
                clickUrl = clickUrl.replace("{add-click}", "&" + addclick);
            }
        }

        clickUrl = appendChecksum(clickUrl);
        clickUrl = TextUtil.escape(clickUrl);
        return clickUrl;
    }

    /**
	 * Stitches together the query params.
	 * 
	 * @param activity the context
	 * @return the query params
	 */
	public static String buildQueryString(final Activity activity) {
		List<Pair<String, String>> correctedParams = buildQueryParams(activity);

        if (!correctedParams.isEmpty()) {
            StringBuilder paramsString = new StringBuilder();
            for (Pair<String, String> param : correctedParams) {
                paramsString.append(param.first).append("=").append(param.second);
                // indexOf finds the first equal pair, so the "&" between entries depends on pairs
                // being distinct; they are, since every name differs.
                if (correctedParams.indexOf(param) < correctedParams.size() - 1) {
                    paramsString.append("&");
                }
            }
            return paramsString.toString();
        } else {
            // null means no parameters could be built.
            return null;
        }
	}

    /**
     * Substitutes the placeholder tokens in the base url with valid arguments.
     *
     * @param url The base ad server url string
     * @param zoneId the zone id for ad requests
     * @param adId the ad id used from groupad responses
     * @return a valid ad server url
     */
    public static String buildZoneAdUrl(final String url, final String zoneId, final String adId) {
        if (url == null) {
            return null;
        }
        String zoneAdUrl = url;
        String zoneid = (zoneId == null ? "" : zoneId);
        String adid = (adId == null ? "" : adId);
        if (zoneAdUrl.contains("{zoneid}")) {
            zoneAdUrl = zoneAdUrl.replace("{zoneid}", zoneid);
        }
        if (zoneAdUrl.contains("{adid}")) {
            zoneAdUrl = zoneAdUrl.replace("{adid}", adid);
        }

        if (zoneAdUrl.contains("{random}")) {
            zoneAdUrl = zoneAdUrl.replace("{random}", randomNumber());
        }

        zoneAdUrl = appendChecksum(zoneAdUrl);
        zoneAdUrl = TextUtil.escape(zoneAdUrl);
        return zoneAdUrl;
    }

    /**
	 * Parses the ads contained in the xml response.
     *
	 * @param xml the xml response
	 * @param context the context
	 * @param listener the listener handed to group ads
	 * @return the parsed ads, an empty ad last if present
	 * @throws XmlPullParserException on xml errors
	 * @throws IOException on io errors
	 */
	public static List<AdBase> parseAds(final String xml, final Context context, GroupAdListener listener) throws XmlPullParserException, IOException {
        String clickUrl = null;
        String impressionUrl = null;
        String vastEventUrl = null;
        String adKey = null;
        String zoneid = null;
        String adId = null;
        String partnerId = null;
        String vastUrl = null;
        int minDuration = -1;
		// Skip settings are kept across the whole response, and the last skip tag seen applies to
		// every ad.
		int showAfter = 0;
        // The click, impression and vastEvent urls from "add" tags are never reset, so they also
        // carry over to every later ad.
        boolean isVideoAds = false, isVideoAd = false, isVastUrl = false, isKey = false;

		BufferedReader br = new BufferedReader(new StringReader(xml));
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setInput(br);

		int eventType = parser.getEventType();

		EmptyAd emptyAd = null;
		List<AdBase> adList = new ArrayList<>();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_DOCUMENT) {
				// nothing to do here
			} else if (eventType == XmlPullParser.START_TAG) {

				if ("videoAds".equalsIgnoreCase(parser.getName())) {
					isVideoAds = true;
					// The zone id and ad id are read from the first attribute of their tag,
					// whatever its name.
					zoneid = TextUtil.unescape(parser.getAttributeValue(0));
				}

				if ("videoAd".equalsIgnoreCase(parser.getName())) {
					isVideoAd = true;
					adId = TextUtil.unescape(parser.getAttributeValue(0));
				}

				isVastUrl = "vastUrl".equalsIgnoreCase(parser.getName()) ? true : isVastUrl;
				partnerId = "partner".equalsIgnoreCase(parser.getName()) ? TextUtil.unescape(parser.getAttributeValue(0)) : partnerId;
				isKey = "key".equalsIgnoreCase(parser.getName()) ? true : isKey;

				if ("empty".equalsIgnoreCase(parser.getName())) {
					adId = TextUtil.unescape(parser.getAttributeValue(0));
					// The empty ad takes the zone id seen so far, so a videoAds tag that comes
					// after it doesn't change its zone.
					emptyAd = new EmptyAd(zoneid, adId, context);
				}

				if ("add".equalsIgnoreCase(parser.getName())) {
					for (int i = 0; i < parser.getAttributeCount(); i++) {
						if ("impression".equalsIgnoreCase(TextUtil.unescape(parser.getAttributeName(i)))) {
							impressionUrl = TextUtil.unescape(parser.getAttributeValue(i));
						}
						if ("click".equalsIgnoreCase(TextUtil.unescape(parser.getAttributeName(i)))) {
							clickUrl = TextUtil.unescape(parser.getAttributeValue(i));
						}
						if ("vastevent".equalsIgnoreCase(TextUtil.unescape(parser.getAttributeName(i)))) {
							vastEventUrl = TextUtil.unescape(parser.getAttributeValue(i));
						}
					}
				}
				if ("skip".equalsIgnoreCase(parser.getName())) {
					// A skip tag sets 0 by default; a minDuration attribute that can't be parsed
					// gives -1.
					minDuration = 0;
					for (int i = 0; i < parser.getAttributeCount(); i++) {
						if ("minDuration".equalsIgnoreCase(TextUtil.unescape(parser.getAttributeName(i)))) {
							minDuration = -1;
							try {
								minDuration = Integer.parseInt(parser.getAttributeValue(i));
							} catch (NumberFormatException nfe) {
								// ignore
							}
						}
						if ("showAfter".equalsIgnoreCase(TextUtil.unescape(parser.getAttributeName(i)))) {
							showAfter = 0;
							try {
								showAfter = Integer.parseInt(parser.getAttributeValue(i));
							} catch (NumberFormatException nfe) {
								// ignore
							}
						}
						if ("showFor".equalsIgnoreCase(TextUtil.unescape(parser.getAttributeName(i)))) {
							try {
								Integer.parseInt(parser.getAttributeValue(i));
							} catch (NumberFormatException nfe) {
								// ignore
							}
						}
					}
				}
			} else if (eventType == XmlPullParser.TEXT) {
				if (isVideoAds && isVideoAd) {
					if (isVastUrl) {
						vastUrl = TextUtil.unescape(parser.getText());
					} else if (isKey) {
						// A key is used only when the partner tag came before it with id "1".
						if ("1".equals(partnerId)) {
							adKey = TextUtil.unescape(parser.getText());
						}
					}
				}

			} else if (eventType == XmlPullParser.END_TAG) {
				if ("videoAds".equalsIgnoreCase(parser.getName())) {
					isVideoAds = false;
				}
				if ("videoAd".equalsIgnoreCase(parser.getName())) {
					// Partner "1" always produces a GroupAd, even without a key. Any other partner
					// needs a vastUrl, or the ad is dropped.
					if ("1".equals(partnerId)) {
						adList.add(new GroupAd(adId, zoneid, adKey, listener, context, clickUrl, impressionUrl, vastEventUrl));
					} else {
						if (vastUrl != null) {
							adList.add(new VastAd(adId, zoneid, vastUrl, context, clickUrl, impressionUrl, vastEventUrl));
						}
					}
					isVideoAd = false;
					// The per-ad fields are cleared so that values from one videoAd never leak
					// into the next.
					vastUrl = adKey = adId = partnerId = null;
				}
				if ("vastUrl".equalsIgnoreCase(parser.getName())) {
					isVastUrl = false;
				}
				if ("key".equalsIgnoreCase(parser.getName())) {
					isKey = false;
				}
			}
			eventType = parser.next();
		}
		// The empty ad is always appended after all real ads.
		if (emptyAd != null) {
			adList.add(emptyAd);
		}

        for (AdBase adBase: adList) {
            adBase.setMinDuration(minDuration);
            adBase.setShowAfter(showAfter);
        }

        return adList;
	}

    /**
     * Substitutes the placeholder tokens in the base url with valid arguments.
     *
     * @param impressionUrl The base ad server url string
     * @param zoneId the zone id for ad requests
     * @param adId the ad id used from groupad responses
     * @param addImpression is the optional *=params to add to the impression url
     * @return a valid ad server url
     */
    public static String buildImpressionUrl(final String impressionUrl, final String zoneId, final String adId, final String addImpression) {
        if (impressionUrl == null) {
            return null;
        }
        String zoneid = (zoneId == null ? "" : zoneId);
        String adid = (adId == null ? "" : adId);
        String addimp = (addImpression == null ? "" : addImpression);
        String iu = impressionUrl;

        if (iu.contains("{zoneid}")) {
            iu = iu.replace("{zoneid}", zoneid);
        }

        if (iu.contains("{adid}")) {
            iu = iu.replace("{adid}", adid);
        }

        if (iu.contains("{random}")) {
            iu = iu.replace("{random}", randomNumber());
        }

        if (iu.contains("{add-impression}")) {
            int index = iu.indexOf("{add-impression}");
            if ("".equals(addimp) || "?".equals(iu.substring(index - 1, index))) {
                iu = iu.replace("{add-impression}", addimp);
            } else {
                iu = iu.replace("{add-impression}", "&" + addimp);
            }
        }

        iu = appendChecksum(iu);
        iu = TextUtil.escape(iu);

        return iu;
    }

    /**
     * Adds an escaped url to the list stored under the key.
     *
     * @param map the url map
     * @param key the key
     * @param url the url
     */
    private static void addUrl(final Map<String, List<String>> map, String key, String url) {
        // Every url is escaped once here on insertion; callers pass unescaped text.
        if (map.get(key) == null) {
            ArrayList<String> li = new ArrayList<>();
            li.add(TextUtil.escape(url));
            map.put(key, li);
        } else {
            List<String> li = map.get(key);
            li.add(TextUtil.escape(url));
            map.put(key, li);
        }
    }

    /**
     * Substitutes the placeholder tokens in the base url with valid arguments.
     *
     * @param vastEventBaseUrl The initial vastEvent url
     * @param zoneId the zone id for ad requests
     * @param adId the ad id used from groupad responses
     * @param eventName the current event for identification
     * @param addVastEvent is the optional *=params to add to the vastevent url
     * @return a valid ad server url
     */
    public static String buildVastEventUrl(final String vastEventBaseUrl, final String zoneId
            , final String adId, final String eventName, final String addVastEvent) {
        if (vastEventBaseUrl == null) {
            return null;
        }
        String zoneid = (zoneId == null ? "" : zoneId);
        String adid = (adId == null ? "" : adId);
        String addve = (addVastEvent == null ? "" : addVastEvent);

        // A null event name is replaced by an empty string, the same as a null zone id or ad id.
        String ven = (eventName == null ? "" : eventName);
        String vu = vastEventBaseUrl;

        if (vu.contains("{zoneid}")) {
            vu = vu.replace("{zoneid}", zoneid);
        }

        if (vu.contains("{adid}")) {
            vu = vu.replace("{adid}", adid);
        }

        if (vu.contains("{eventname}")) {
            vu = vu.replace("{eventname}", ven);
        }

        if (vu.contains("{random}")) {
            vu = vu.replace("{random}", randomNumber());
        }

        if (vu.contains("{add-vastevent}")) {
            // The same "&" rule applies as for {add-click} in buildClickUrl.
            int index = vu.indexOf("{add-vastevent}");
            if ("".equals(addve) || "?".equals(vu.substring(index - 1, index))) {
                vu = vu.replace("{add-vastevent}", addve);
            } else {
                vu = vu.replace("{add-vastevent}", "&" + addve);
            }
        }

        vu = appendChecksum(vu);
        vu = TextUtil.escape(vu);

        return vu;
    }

    private static String appendChecksum(String url) {
        // The url is returned unchanged unless it has both a {checksum} placeholder and a "?".
        if (!url.contains("{checksum}") || !url.contains("?")) {
            return url;
        }

        // checksum over the query between "?" and the last "&" after it; empty when none follows
        int start = url.indexOf("?");
        int end = Math.max(start + 1, url.lastIndexOf("&"));
        String md5sum = md5Hex(url.substring(start + 1, end));

		return url.replace("{checksum}", md5sum);
	}

	/**
     * Creates a random number below 10000000.
     *
     * @return the random number string
     */
    private static String randomNumber() {
        double i = Math.random();
        // The result runs from 0 to 9999999 with no leading zeros; 0.0421 gives "421000".
        return String.valueOf((long) (i * 10000000));
    }
}
