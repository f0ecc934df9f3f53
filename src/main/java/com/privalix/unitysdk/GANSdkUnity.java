/*
 * Bridges a Unity game to the video ad SDK: static methods called from Unity forward registration,
 * prefetching, playback and cache clearing to GANSdk on the Unity activity's UI thread. The single
 * instance of this class is the SDK listener, and it relays each callback back to Unity as a
 * message to the named handler object. Registration must come first: it reads the current activity
 * from UnityPlayer by reflection. The other commands do nothing until onAdvertisingSetupFinished
 * sets the shared registered flag, and a setup failure clears it again.
 */
package com.privalix.unitysdk;

import android.app.Activity;
import android.util.Log;

import com.privalix.videoadsdk.GANSdk;
import com.privalix.videoadsdk.GANVideoAdListener;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;

public class GANSdkUnity implements GANVideoAdListener {

	private static String TAG = "GANSdk Unity";
	
	/**
	 * The one instance handed to GANSdk as the listener, so every SDK callback arrives at its
	 * methods.
	 */
	private static GANSdkUnity gansdkUnity = null;
	
	private static Class<?> unityClass;
	private static Field activityField;
	/**
	 * Name of the Unity object that receives every UnitySendMessage below; it stays null until
	 * registerWithPublisherID runs.
	 */
	private static String responseHandlerClass = null;
	private static String publisherId;
	private static Boolean logEnabled = true;
	/**
	 * Set only by the SDK setup callbacks and reset on each registration; startPrefetch,
	 * playAdvertising and clearCache check it before doing anything.
	 */
	private static Boolean isRegistered = false;
	
	private static Activity activity = null;
	
	private GANSdkUnity() {}
	
	public static GANSdkUnity getInstance() {
		if (gansdkUnity == null) {
			gansdkUnity = new GANSdkUnity();
		}
		return gansdkUnity;
	}
	
	public static void registerWithPublisherID(String _publisherId, String _responseHandlerClassname){
		gansdkUnity = getInstance();
		publisherId = _publisherId;
		responseHandlerClass = _responseHandlerClassname;
		// Cleared so that after a re-registration the other commands wait until the SDK reports
		// setup again.
		isRegistered = false;
		try {
			
			// Reads the static currentActivity field by reflection. On any failure only an error
			// is logged, and activity keeps its earlier value, which may be null.
			unityClass = Class.forName("com.unity3d.player.UnityPlayer");
			activityField = unityClass.getField("currentActivity");
			activity = (Activity) activityField.get(unityClass);
		} catch (Exception e) {
			LogE(TAG, "Error reading activity from Unity: " + e.toString());
		}
		// Without an activity GANSdk is never called, so no setup callback ever reaches Unity and
		// isRegistered stays false.
		if(activity!=null) {

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					GANSdk.registerWithPublisherID(activity, publisherId, gansdkUnity);
				}
			});

		}
	}
	
	public static void startPrefetch() {
		if (isRegistered) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					GANSdk.startPrefetching();
					
				}
			});		
		}
	}
	
	
	public static void playAdvertising(){
		if (isRegistered) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					GANSdk.playAdvertising();			
				}
			});	
		}
	}
	
	
	
	@Override
	public void onAdvertisingClicked() {
		LogI(TAG, "onAdvertisingClicked");
		// Callbacks without data send the string "true" as their argument; only the event-tracked
		// callback forwards a real value.
		UnityPlayer.UnitySendMessage(responseHandlerClass, "OnAdvertisingClicked", "true");	
	}

	@Override
	public void onAdvertisingDidHide() {
		LogI(TAG, "onAdvertisingDidHide");
		UnityPlayer.UnitySendMessage(responseHandlerClass, "OnAdvertisingDidHide", "true");
	}

	@Override
	public void onAdvertisingEventTracked(String eventName) {	
		LogI(TAG, "onAdvertisingEventTracked");
		// The Unity handler receives the event name itself as the message argument.
		UnityPlayer.UnitySendMessage(responseHandlerClass, "OnAdvertisingEventTracked", eventName);
	}

	@Override
	public void onAdvertisingFailedToLoad() {	
		LogI(TAG, "onAdvertisingFailedToLoad");
		UnityPlayer.UnitySendMessage(responseHandlerClass, "OnAdvertisingFailedToLoad", "true");
	}

	@Override
	public void onAdvertisingIsReadyToPlay() {	
		LogI(TAG, "onAdvertisingIsReadyToPlay");
		UnityPlayer.UnitySendMessage(responseHandlerClass, "OnAdvertisingIsReadyToPlay", "true");
		
	}

	@Override
	public void onAdvertisingNotAvailable() {
		LogI(TAG, "onAdvertisingNotAvailable");
		UnityPlayer.UnitySendMessage(responseHandlerClass, "OnAdvertisingNotAvailable", "true");
	}

	@Override
	public void onAdvertisingPrefetchingDidComplete() {
		LogI(TAG, "onAdvertisingPrefetchingDidComplete");
		UnityPlayer.UnitySendMessage(responseHandlerClass, "OnAdvertisingPrefetchingDidComplete", "true");	
	}

	@Override
	public void onAdvertisingSetupFailed() {
		isRegistered = false;
		LogI(TAG, "onAdvertisingSetupFailed");
		UnityPlayer.UnitySendMessage(responseHandlerClass, "OnAdvertisingSetupFailed", "true");		
		
	}

	@Override
	public void onAdvertisingSetupFinished() {
		isRegistered = true;
		LogI(TAG, "onAdvertisingSetupFinished");
		UnityPlayer.UnitySendMessage(responseHandlerClass, "OnAdvertisingSetupFinished", "true");		
	}

	@Override
	public void onAdvertisingWillShow() {
		LogI(TAG, "onAdvertisingWillShow");
		UnityPlayer.UnitySendMessage(responseHandlerClass, "OnAdvertisingWillShow", "true");		
	}	
	
	/**
	 * Affects only the two log helpers below, not GANSdk's own logging.
	 */
	public static void EnableLogging(boolean bool) {
		logEnabled = bool;
	}
	
	
	public static void clearCache() {
		if (isRegistered) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					GANSdk.clearCache();			
				}
			});	
		}
	}
	
	private static void LogE(String TAG, String Message) {
		if(logEnabled) {

			Log.e(TAG, Message);
		}
	}
	private static void LogI(String TAG, String Message) {
		if(logEnabled) {

			Log.i(TAG, Message);
		}
	}
	
	
}
