/*
 * Prefetches a VAST ad and plays it from local storage. prefetch downloads the VAST document,
 * follows wrapper documents to the next URL, and saves the first media file into the app's files
 * directory. It then reports the file name through callback.onAdUrlReady; every failure goes to
 * callback.onAdFailed instead. play needs setFileName first, then starts GANPlayer with that file
 * and the collected tracking lists. The cached flag and deleteCachedFile manage the stored file
 * afterwards.
 */
package ads;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.privalix.videoadsdk.GANPlayer;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.xmlpull.v1.XmlPullParserException;

public final class VastAd extends AdBase {
	private String vastUrl;
	private String fileName;
    private boolean playing;
    private boolean cached = false;
    /**
     * Maps VAST keys to string lists; each wrapper hop passes the current map back into
     * parseVastUrls.
     */
    Map<String, List<String>> vastData = null;
	/**
	 * Only these keys are copied into the player intent; other parsed keys stay here.
	 */
	private String[] trackingKeys = {
	        "clickThroughUrl",
	        "impressionUrl",
	        "start",
	        "midpoint",
	        "firstquartile",
	        "thirdquartile",
	        "complete",
	        "clickTrackingUrl"
	};

	public VastAd(final String adId, final String zoneId, final String vastUrl, final Context context, final String addClick, final String addImpression, final String addVastEvent) {
		this.playing = false;
		this.adId = adId;
		this.vastUrl = vastUrl;
		this.zoneId = zoneId;
		this.context = context;
		this.addClick = addClick;
		this.addImpression = addImpression;
		this.addVastEvent = addVastEvent;
	}

    @Override
    public final boolean isPlaying() {
        return playing;
    }

	@Override
	public final void play() {
		Log.d("GAN", "GANAd playAdvertising");
		// playing is cleared right after startActivity returns, so it is true only during this
		// call.
		if (!playing) {
			playing = true;
			final Intent vastIntent = new Intent(this.context, GANPlayer.class);
			final Uri uri = Uri.fromFile(
					new File(this.context.getFilesDir(), this.fileName));

			vastIntent.putExtra("videoadpath", uri.toString());
			// Needed because the context may not be an Activity, and starting an activity from
			// such a context requires a new task.
			vastIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// pass the known tracking lists on to the player
			if (vastData != null) {
			    for (String key : vastData.keySet()) {
			        if (Arrays.asList(trackingKeys).contains(key)) {
			            // Empty lists add no extra, so the player sees the key as absent rather
			            // than as an empty array.
			            if (!vastData.get(key).isEmpty()) {
			                vastIntent.putExtra(key, vastData.get(key).toArray(new String[vastData.get(key).size()]));
			            }
			        }
			    }
			}
			vastIntent.putExtra("zoneId", zoneId);
			vastIntent.putExtra("adId", adId);
			vastIntent.putExtra("addClick", getAddClick());
			vastIntent.putExtra("addImpression", getAddImpression());
			vastIntent.putExtra("addVastevent", getAddVastEvent());
			vastIntent.putExtra("skipMinDuration", getSkipMinDuration());
			vastIntent.putExtra("skipShowAfter", getSkipShowAfter());

			this.context.startActivity(vastIntent);
	        playing = false;
		}
	}

	@Override
	public final void prefetch() {
		// Drops the previous ad's data so the first parse starts from an empty map.
		this.vastData = null;

        if (this.vastUrl != null) {
	        UrlLoader.fetch(vastUrl, context, new AsyncHttpResponseHandler() {
	            @Override
	            public final void onSuccess(int status, String responseAsString) {
	                // Every failure path below reports through callback.onAdFailed() and returns.
	                if (status != HttpStatus.SC_OK) {
	                    callback.onAdFailed();
	                    return;
	                }

	                try {
	                	vastData = AdUrlHelper.parseVastUrls(vastData, responseAsString, context);
	                } catch (XmlPullParserException e) {
	                    callback.onAdFailed();
	                    return;
	                } catch (IOException e) {
	                	callback.onAdFailed();
	                	return;
	                }

	                // a wrapper points to another VAST document; load it with this same handler
	                if (vastData != null && vastData.containsKey("nextVastUrl")) {
	                	// The wrapper's target is taken and its key removed before the next parse.
	                	// Otherwise a final, non-wrapper document would still show the old
	                	// nextVastUrl and be fetched again. The same handler parses the next
	                	// document.
	                	String nextUrl = vastData.get("nextVastUrl").get(0);
	                	vastData.remove("nextVastUrl");
    	                UrlLoader.fetch(nextUrl, context, this);
    	                return;
	                } else if (vastData == null || vastData.get("mediaFile") == null ||
	                		vastData.get("mediaFile").isEmpty()) {
	                	callback.onAdFailed();
		                return;
	                }
	                // Only the first listed media file is downloaded.
	                final Uri adUri = Uri.parse(vastData.get("mediaFile").get(0));

	                if (adUri == null) {
	                	callback.onAdFailed();
		                return;
	                }

	                final String lastPathSegment = adUri.getLastPathSegment();
	                // The pattern matches every content type, so the binary handler accepts
	                // whatever type the server reports.
	                String[] allowedTypes = new String[] { ".*" };
			    	UrlLoader.fetch(vastData.get("mediaFile").get(0),
			    			context, new BinaryHttpResponseHandler(allowedTypes) {
		                @Override
		                public final void onSuccess(int status, byte[] binaryData) {
		                	if (status != HttpStatus.SC_OK) {
		                		callback.onAdFailed();
		                		return;
		                	}
		                	try {
		                        // MODE_PRIVATE overwrites any earlier file with the same name.
		                        FileOutputStream fos = context.openFileOutput(lastPathSegment, Context.MODE_PRIVATE);
		                        try {
		                            fos.write(binaryData);
		                        } finally {
		                            // Closing in finally releases the stream even when write
		                            // throws; that IOException then reaches the catch below.
		                            fos.close();
		                        }
		                        // Reported only after the file was fully written and closed.
		                        callback.onAdUrlReady(lastPathSegment);
		                    } catch (FileNotFoundException e) {
		                    	callback.onAdFailed();
		                	} catch (IOException e) {
		                		callback.onAdFailed();
		                    }
		                }
		                @Override
		                public final void onFailure(Throwable error, String data) {
		                	callback.onAdFailed();
		                }
			    	});
	            }
	            @Override
	            public final void onFailure(Throwable obj, String data) {
	            	callback.onAdFailed();
	            }
	        });
        } else {
        	// A missing VAST URL fails at once, before prefetch returns.
        	callback.onAdFailed();
        }
	}

    public final boolean isCached() {
    	return cached;
    }

    public final void setCached(boolean cache) {
    	this.cached = cache;
    }

    public final void setFileName(String name) {
    	this.fileName = name;
    }

    /**
     * Without a file name nothing happens and cached keeps its value; otherwise cached is cleared
     * whatever delete returns.
     */
    public final void deleteCachedFile() {
    	if (this.fileName != null) {
    		File videoFile = new File(this.context.getFilesDir(), this.fileName);
    		videoFile.delete();
    		cached = false;
    	}
    }
}
