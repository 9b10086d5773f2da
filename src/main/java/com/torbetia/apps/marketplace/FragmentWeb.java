/*
 * Shows the marketplace site in a JavaScript-enabled WebView and lets ActivityMain steer it
 * through numeric update codes. Code 1 posts the stored login as a form to the sign-in check page
 * and shows the progress bar. Code 0 stops loading, and codes 2 and 11 hide the bar. The scan
 * button only asks the activity, through mMessenger, to start a QR scan.
 */
package com.torbetia.apps.marketplace;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class FragmentWeb extends FragmentBase {
	private WebView mWebView;
	private ProgressBar mProgress;

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View rootView = inflater.inflate(R.layout.fragment_web, container, false);

	    mProgress = rootView.findViewById(R.id.pb_loading);
	    mWebView = rootView.findViewById(R.id.wv_content);
	    mWebView.getSettings().setJavaScriptEnabled(true);

	    ContentWebViewClient client = new ContentWebViewClient();
	    // The client is set up with DO_LOGIN and attached before loadUrl, so it is in place when
	    // the first page's events arrive.
	    client.init(ActivityMain.DO_LOGIN);
	    mWebView.setWebViewClient(client);
	    mWebView.loadUrl("https://freight-market.example/it/");

	    Button btnScanQr = rootView.findViewById(R.id.btn_scan_qr);
	    btnScanQr.setOnClickListener(new View.OnClickListener() {
				@Override
	        	public void onClick(View v) {
	    			// A RemoteException is swallowed here, so the click then has no effect.
	    			try { mMessenger.send(Message.obtain(null, ActivityMain.SCAN_QR, 0, 0)); } catch (RemoteException e) { }
	        	}
		    }
	    );

		return rootView;
	}

	@Override
	public void update(int msg) {
		switch(msg) {
			case 0:
				mWebView.stopLoading();
				break;

			case 1:
				mProgress.setVisibility(View.VISIBLE);
				try {
					// URLEncoder applies form encoding, so a space becomes + and & becomes %26:
					// user "ann b" and password "p&w" give username=ann+b&password=p%26w.
					String data = "username=" + URLEncoder.encode(ActivityMain.mLoginUser, "UTF-8")
						+ "&password=" + URLEncoder.encode(ActivityMain.mLoginPass, "UTF-8");
					// After encoding the body is plain ASCII, so the default charset used by
					// getBytes does not change the bytes.
					mWebView.postUrl("https://freight-market.example/it/sign-in-check", data.getBytes());
				} catch (UnsupportedEncodingException e) { }
				break;

			// Both codes end the loading state; any other code is ignored.
			case 2:
			case 11:
				mProgress.setVisibility(View.GONE);
				break;
		}
	}
}
