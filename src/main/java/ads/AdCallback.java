package ads;

/**
 * Receives the name of the downloaded file once the ad is ready (null when it has none), and is
 * told when its prefetch fails.
 */
public interface AdCallback {
	void onAdUrlReady(String fileName);

	void onAdFailed();
}
