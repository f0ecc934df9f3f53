package ads;

/**
 * Receives the VAST xml once it is ready, and is told when the ad starts.
 */
public interface AdCallback {
	void onAdUrlReady(String vastXml);

	void onAdStarted();
}
