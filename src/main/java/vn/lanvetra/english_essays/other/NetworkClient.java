package vn.lanvetra.english_essays.other;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * Get data from server through NetworkClient Using asynchttpclient library.
 * **/
public class NetworkClient {
	/**
	 * Relative paths are appended as they are, so the base must keep its trailing slash.
	 */
	private static final String BASE_URL = "http://english.example/englishread/";

	/**
	 * One shared client serves every request. get and post hit the same api.php and differ only in
	 * HTTP method.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();

	public static void get(RequestParams params, AsyncHttpResponseHandler responseHandler) {
		client.get(getAbsoluteUrl("api.php"), params, responseHandler);
	}

	public static void post(RequestParams params, AsyncHttpResponseHandler responseHandler) {
		client.post(getAbsoluteUrl("api.php"), params, responseHandler);
	}

	/**
	 * The system property api.base_url, where set, points the client at another server.
	 */
	private static String getAbsoluteUrl(String relativeUrl) {
		return System.getProperty("api.base_url", BASE_URL) + relativeUrl;
	}
}
