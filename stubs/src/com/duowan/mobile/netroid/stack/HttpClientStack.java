/* Stand-in for the Netroid HTTP library (com.duowan.mobile.netroid, a Volley fork), which no registry serves:
 * the HttpStack the library offers for Android 2.2 and older. */
package com.duowan.mobile.netroid.stack;

/**
 * The original drives Android's bundled Apache HttpClient. Apache HttpClient 4.5 can't stand in for it
 * here: Android (and Robolectric's android-all) ship their own copies of some org.apache.http.conn classes
 * (ConnectTimeoutException, conn.ssl.*), which break HttpClient 4.5's connection setup. So this stack does
 * the same HTTP exchange over HttpURLConnection, like {@link HurlStack}.
 */
public class HttpClientStack extends HurlStack {

	/**
	 * @param userAgent sent as User-Agent unless the request sets its own
	 */
	public HttpClientStack(String userAgent) {
		super(userAgent, null);
	}
}
