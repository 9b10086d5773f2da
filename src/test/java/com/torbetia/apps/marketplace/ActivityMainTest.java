/*
 * Robolectric tests drive ActivityMain through stored preferences, clicks and hand-fired
 * WebViewClient callbacks. They check which fragment is shown, what is saved, which toast appears
 * and which requests are made. A WebView shadow records form posts, and a local HTTP server set up
 * as the proxy records the request made for a scanned code. Helpers seed preferences before each
 * start and run the main looper after actions that post handler messages.
 */
package com.torbetia.apps.marketplace;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ActivityMainTest.PostingWebView.class)
public class ActivityMainTest {
	/** Keeps what the web screen posts: Robolectric's WebView records loadUrl only. */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		/**
		 * Static and never reset, these fields keep the last post across tests, so a test must
		 * make its own post before reading them.
		 */
		static String postedUrl;
		static String postedData;

		@Implementation
		protected void postUrl(String url, byte[] data) {
			postedUrl = url;
			postedData = new String(data);
		}
	}

	/**
	 * commit writes synchronously, so the preferences are in place before setup runs the activity
	 * through create, start and resume.
	 */
	private ActivityMain start(boolean autoLogin, String user, String pass) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
			.putBoolean("auto_login", autoLogin).putString("login_user", user).putString("login_pass", pass).commit();
		return Robolectric.buildActivity(ActivityMain.class).setup().get();
	}

	private static void idle() {
		// Runs the tasks queued on the main looper, so handler messages and fragment changes take
		// effect before the next assert.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean shows(ActivityMain activity, int fragment) {
		// Looks each fragment up by a tag equal to its FM_ number as text.
		return activity.getSupportFragmentManager().findFragmentByTag(fragment + "") != null;
	}

	private static CharSequence awaitToast() throws InterruptedException {
		// Polls at most 200 times, 25 ms apart, which is about 5 seconds; each round idles the
		// looper so a background result can reach the toast.
		for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
			Thread.sleep(25);
			idle();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	private static WebViewClient client(WebView webView) {
		return shadowOf(webView).getWebViewClient();
	}

	@Test
	public void startOpensLoginOrWebByAutoLogin() {
		assertTrue(shows(start(false, "ann", "secret"), FragmentBase.FM_LOGIN));
		assertTrue(shows(start(true, "ann", "secret"), FragmentBase.FM_WEB));
		// Auto login with an empty password still opens the login screen.
		assertTrue(shows(start(true, "ann", ""), FragmentBase.FM_LOGIN));
	}

	@Test
	public void startWithoutNetworkWarns() {
		// A null active network makes the device look offline at start.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ActivityMain activity = start(false, "", "");
		assertEquals(activity.getString(R.string.msg_no_connection), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void signInSavesCredentialsAndOpensWeb() {
		ActivityMain activity = start(false, "ann", "old");
		// The saved user name is filled in; only the password is changed before signing in.
		assertEquals("ann", ((EditText) activity.findViewById(R.id.et_username)).getText().toString());
		((EditText) activity.findViewById(R.id.et_password)).setText("new");
		activity.findViewById(R.id.btn_sign_in).performClick();
		idle();
		assertEquals("new", PreferenceManager.getDefaultSharedPreferences(activity).getString("login_pass", null));
		assertTrue(shows(activity, FragmentBase.FM_WEB));
		// Also checks that the app info does not set FLAG_ALLOW_BACKUP.
		assertEquals(0, activity.getApplicationInfo().flags & ApplicationInfo.FLAG_ALLOW_BACKUP);
	}

	@Test
	public void autoLoginCheckboxIsSaved() {
		ActivityMain activity = start(false, "", "");
		activity.findViewById(R.id.cb_auto_login).performClick();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("auto_login", false));
	}

	@Test
	public void registerOpensSignUpPage() {
		ActivityMain activity = start(false, "", "");
		activity.findViewById(R.id.btn_register).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://freight-market.example/it/sign-up", intent.getDataString());
	}

	@Test
	public void webScreenSignsInOnceTheSiteHasLoaded() {
		ActivityMain activity = start(true, "ann b", "p&w");
		WebView webView = activity.findViewById(R.id.wv_content);
		View loading = activity.findViewById(R.id.pb_loading);
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertEquals("https://freight-market.example/it/", shadowOf(webView).getLastLoadedUrl());

		// Finishing the home page is what starts the sign-in post; idle delivers the resulting
		// message to the web screen.
		client(webView).onPageFinished(webView, "https://freight-market.example/it/");
		idle();
		assertEquals("https://freight-market.example/it/sign-in-check", PostingWebView.postedUrl);
		// The form values are encoded: the space in "ann b" becomes + and the & in "p&w" becomes
		// %26.
		assertEquals("username=ann+b&password=p%26w", PostingWebView.postedData);
		assertEquals(View.VISIBLE, loading.getVisibility());

		// A later page finishing hides the progress bar again.
		client(webView).onPageFinished(webView, "https://freight-market.example/it/home");
		idle();
		assertEquals(View.GONE, loading.getVisibility());
	}

	private void assertPageStartGoesBackToLogin(String url, int message) {
		ActivityMain activity = start(true, "ann", "secret");
		WebView webView = activity.findViewById(R.id.wv_content);
		// Only the start of the page is signalled; the toast and the return to login must follow
		// from that alone.
		client(webView).onPageStarted(webView, url, null);
		idle();
		assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
		assertTrue(shows(activity, FragmentBase.FM_LOGIN));
	}

	@Test
	public void signInErrorAndSignedOutPagesGoBackToLogin() {
		assertPageStartGoesBackToLogin("https://freight-market.example/it/sign-in-error", R.string.msg_login_err);
		assertPageStartGoesBackToLogin("https://freight-market.example/it/sign-in", R.string.msg_login_out);
	}

	@Test
	public void loadErrorShowsNotFound() {
		ActivityMain activity = start(true, "ann", "secret");
		WebView webView = activity.findViewById(R.id.wv_content);
		// A load error shows a toast but leaves the web screen in place.
		client(webView).onReceivedError(webView, -2, "unreachable", "http://freight-market.example/it/");
		idle();
		assertEquals(activity.getString(R.string.msg_page_not_found), ShadowToast.getTextOfLatestToast());
		assertTrue(shows(activity, FragmentBase.FM_WEB));
	}

	@Test
	public void scannedSiteUrlIsRequested() throws Exception {
		List<String> requests = new ArrayList<String>();
		// Port 0 lets the system pick a free port on the loopback address.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().getPath());
			// A length of -1 sends the 202 status with no body.
			exchange.sendResponseHeaders(202, -1);
			exchange.close();
		});
		server.start();
		// These properties send plain http requests from HttpURLConnection through the local
		// server, which then records the path of each request.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", server.getAddress().getPort() + "");
		try {
			ActivityMain activity = start(true, "ann", "secret");
			activity.findViewById(R.id.btn_scan_qr).performClick();
			idle();
			ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
			assertEquals("QR_CODE", scan.intent.getStringExtra("SCAN_FORMATS"));
			assertEquals(activity.getString(R.string.msg_scan_qr), scan.intent.getStringExtra("PROMPT_MESSAGE"));

			// Only the site's own URL leads to a request, so the recorded paths hold just /qr/7.
			for (String content : new String[] { "http://elsewhere.example/qr", "http://freight-market.example/qr/7" }) {
				shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", content));
			}
			// The toast joins the message text, ": " and the status code.
			assertEquals(activity.getString(R.string.msg_url_request) + ": 202", awaitToast());
			assertEquals(List.of("/qr/7"), requests);

			// With the server stopped the connection fails, so the task reports -1.
			server.stop(0);
			ShadowToast.reset();
			shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "http://freight-market.example/qr/8"));
			assertEquals(activity.getString(R.string.msg_url_request) + ": -1", awaitToast());
		} finally {
			System.clearProperty("http.proxyHost");
			// Stopping again covers the case where an assert failed before the first stop.
			server.stop(0);
		}
	}
}
