/*
 * Sends GET requests through one shared asynchronous HTTP client whose cookies persist across
 * requests and app runs.
 */
package ads;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;

public final class UrlLoader {
    private static AsyncHttpClient httpClient = new AsyncHttpClient();
    private static PersistentCookieStore cookieStore;

    public static void fetch(final String url, final Context ctx, AsyncHttpResponseHandler callback) {
    	// Created once, from the first caller's context.
    	if (cookieStore == null) {
    		cookieStore = new PersistentCookieStore(ctx);
    	}

        try {
            httpClient.setCookieStore(cookieStore);
            httpClient.get(url, callback);
            Log.e("GAN", url);
        } catch (IllegalArgumentException e) {
            Log.e("GAN VideoAdSdk", "invalid url: " + url);
            callback.sendFailureMessage(0, null, null, e);
        }
    }
}
