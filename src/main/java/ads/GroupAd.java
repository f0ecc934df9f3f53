/*
 * Wraps one VideoAdSDK ad. prefetch strips double quotes from the publisher ID, registers the
 * shared GroupAdListener with the SDK and starts prefetching. play marks the ad as playing and
 * asks the SDK to show it. Both steps attach this ad to the listener, so its tracking URLs use
 * this ad's zone, ID and extra parameters.
 */
package ads;

import android.content.Context;
import android.util.Log;

import com.video.adsdk.VideoAdSDK;

public final class GroupAd extends AdBase {
	private String publisherId;
    private GroupAdListener listener;
    private boolean playing = false;

	public GroupAd(final String adId, final String zoneId, final String publisherId,
					final GroupAdListener listener, final Context ctx, final String addClick, final String addImpression, final String addVastEvent) {
		this.adId = adId;
		this.zoneId = zoneId;
		this.publisherId = publisherId;
		this.context = ctx;
		this.listener = listener;
		this.addClick = addClick;
        this.addImpression = addImpression;
        this.addVastEvent = addVastEvent;
        // Clears the ready, showing and failed flags left on the shared listener by an earlier ad,
        // before any event for this ad arrives.
        listener.reset();
	}

    @Override
    public final boolean isPlaying() {
        return playing;
    }

    @Override
    public final void play() {
    	Log.d("GAN", "GroupMAd playAdvertising");
        playing = true;
        listener.setAd(this);
        VideoAdSDK.playAdvertising();
    }

    @Override
    public final void prefetch() {
    	Log.d("GAN", "GroupMAd startPrefetching");
    	String pid = publisherId.replace("\"", "");
    	// The partner SDK may report ready, and start the ad itself, before play() runs, so the
    	// listener tracks for this ad from now on.
    	listener.setAd(this);
        VideoAdSDK.registerWithPublisherID(context, pid, listener);
        VideoAdSDK.startPrefetching();
    }
}
