package com.privalix.videoadsdk;

/**
 * GANSdk sends setup results from registration, and load, availability and playback events from
 * prefetching and playing. One object is registered per registerWithPublisherID call.
 */
public interface GANVideoAdListener {

	/**
	 * Informs you that everything has been prepared for you. A ad has been prefetched while playback will occur immediately.
	 */
	public void onAdvertisingIsReadyToPlay();
	
	/**
	 * A video has been started playing.
	 */
	public void onAdvertisingWillShow();
	
	/**
	 * A video has been finished playing.
	 */
	public void onAdvertisingDidHide();
	
	/**
	 * A video has been clicked.
	 */
	public void onAdvertisingClicked();
	
	@Deprecated
	public void onAdvertisingEventTracked(String eventName);
	
	/**
	 * A ad has been prefetched, that enables play by press of the button immediately.
	 */
	public void onAdvertisingPrefetchingDidComplete();
	
	/**
	 * Something went wrong while prefetching a ad
	 */
	public void onAdvertisingFailedToLoad();
	
	/**
	 * Registering failed.
	 */
	public void onAdvertisingSetupFailed();
	
	/**
	 * Registering was successful.
	 */
	public void onAdvertisingSetupFinished();
	
	/**
	 * There is no ad available.
	 */
	public void onAdvertisingNotAvailable();
	
}
