/*
 * Reports WebView page events to ActivityMain as message codes. When a page starts, the sign-in
 * and sign-in-error URLs map to logout and login error. Each finished page maps to ready, or to a
 * one-shot code set by init(), and load errors map to not found.
 */
package com.torbetia.apps.marketplace;

import android.graphics.Bitmap;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ContentWebViewClient extends WebViewClient {
	/**
	 * Built when the client is created, so ActivityMain's handler must already exist.
	 */
	private Messenger mMessenger = new Messenger(ActivityMain.mHandler);
	
	private int mMsg = 0;
	
	/**
	 * Sets the code sent for the next finished page only; init(DO_LOGIN) sends DO_LOGIN once,
	 * after which pages report MSG_READY again.
	 */
	public void init(int msg) {
		mMsg = msg;
	}
	
	@Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        
        // Exact match: any other form of these URLs, such as one with a query, sends nothing here.
        if(url.equals("https://freight-market.example/it/sign-in")) {
        	Message msg = Message.obtain(null, ActivityMain.DO_LOGOUT, 0, 0);
			try { mMessenger.send(msg); } catch (RemoteException ex) { }
        } else if (url.equals("https://freight-market.example/it/sign-in-error")) {       	
    		Message msg = Message.obtain(null, ActivityMain.MSG_LOGIN_ERR, 0, 0);

    		try { mMessenger.send(msg); } catch (RemoteException ex) { }
        }
    }
	
	@Override
    public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		
		int type;
		
		if(mMsg != 0) {
			type = mMsg;
			mMsg = 0;
		} else {
			type = ActivityMain.MSG_READY;
		}
		
		Message msg = Message.obtain(null, type, 0, 0);

		try { mMessenger.send(msg); } catch (RemoteException ex) { }
	}
	
	@Override
	public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
		// Loading is stopped before not found is reported, and any failure to stop it is ignored.
		try { webView.stopLoading(); } catch (Exception e) { }
		
		Message msg = Message.obtain(null, ActivityMain.MSG_NOT_FOUND, 0, 0);

		try { mMessenger.send(msg); } catch (RemoteException ex) { ex.printStackTrace(); }
        
		super.onReceivedError(webView, errorCode, description, failingUrl);
    }
}
