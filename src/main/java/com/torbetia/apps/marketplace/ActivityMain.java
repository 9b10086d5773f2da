/*
 * Hosts the app's single screen, swapping a login fragment and a web fragment in one container,
 * and acts as the hub that the other classes message. The constructor publishes a static handler,
 * and fragments and the web client wrap it in Messengers to send integer codes. update() turns
 * each code into a fragment swap, a toast, a code passed to the visible web fragment, or a QR
 * scan. Login credentials live in static fields shared with the login fragment.
 */
package com.torbetia.apps.marketplace;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.lang.ref.WeakReference;

public class ActivityMain extends FragmentActivity {
	/**
	 * Request and message codes share one integer space read by update(), so every value here must
	 * stay distinct.
	 */
	public final static int SCAN_QR = 31;
	public final static int URL_REQUEST = 32;
	
	public final static int DO_LOGIN = 21;
	public final static int DO_LOGOUT = 22;

	public final static int MSG_READY = 1;
	public final static int MSG_NOT_FOUND = 2;

	public final static int MSG_LOGIN = 11;
	public final static int MSG_LOGIN_ERR = 12;
	
	/**
	 * Set in the constructor, so classes that build a Messenger from it need an ActivityMain to
	 * exist first, and each new instance (for example after recreation) replaces it.
	 */
	public static Handler mHandler = null;

	protected static String mLoginUser = "";
	protected static String mLoginPass = "";

	public ActivityMain() {
		// The handler holds the activity weakly, so this static reference does not keep a
		// destroyed activity reachable.
		mHandler = new ContentHandler(this);
	}
	
    @Override
    @SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
                    
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        // A recreated activity gets its fragments back from saved state, so a fragment is chosen
        // only on a fresh start.
        if(savedInstanceState == null) {
            if(prefs.getBoolean("auto_login", false)) {
            	mLoginUser = prefs.getString("login_user", "");
            	mLoginPass = prefs.getString("login_pass", "");

            	// Auto-login needs both stored values; for example, user "a" with an empty
            	// password still opens the login screen.
            	if(mLoginUser.equals("") || mLoginPass.equals(""))
            		changeFragment(FragmentBase.FM_LOGIN);
            	else
            		changeFragment(FragmentBase.FM_WEB);
            	
            } else {
            	changeFragment(FragmentBase.FM_LOGIN);
            }
        }
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// A cancelled scan does not return RESULT_OK and is ignored.
    	if(resultCode == Activity.RESULT_OK) {
        	IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        	
        	// parseActivityResult gives null for results that did not come from the scanner, and
        	// those are dropped.
        	if(scanResult != null) {
        		String contents = scanResult.getContents();
        		
        		// Only links under the marketplace prefix are fetched; any other content is only
        		// logged.
        		if(contents != null && contents.startsWith("http://freight-market.example/")) {
        			new Data.UrlRequestTask().execute(contents);
        		} else {
        			Log.d("FreightMarket", "### requestCode: " + requestCode + " | resultCode: " + resultCode);        		
        		}
        	}
    	}
    }
  
    @Override
	protected void onStart() {
    	super.onStart();

    	final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    	final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    	// A null active network means none is available, and connecting counts as online, so the
    	// toast shows only with no network at all.
    	boolean no_network = (activeNetwork == null || !activeNetwork.isConnectedOrConnecting());
    	
    	if(no_network)
    		Toast.makeText(this, R.string.msg_no_connection, Toast.LENGTH_LONG).show();
    }
  
    public static class ContentHandler extends Handler
    {
    	private final WeakReference<ActivityMain> mActivity;

    	public ContentHandler(ActivityMain activity) {
    		mActivity = new WeakReference<ActivityMain>(activity);
    	}
   	
    	@Override
    	public void handleMessage(Message msg) {
    		// The activity may already have been collected, and messages that arrive after that
    		// are dropped.
    		ActivityMain activity = mActivity.get();
    		if (activity != null) {
    			activity.update(msg.what, msg.arg1, msg.arg2);
    		}
    	}
	};
    
	private void changeFragment(int fragment) {
		// The fragment type number becomes the tag, for example "2" for the web fragment, which
		// update() uses to find it again.
		getSupportFragmentManager().beginTransaction().replace(R.id.fl_container, FragmentBase.newInstance(fragment), fragment + "").commit();
	}
	
	private void setStatus(String status) {
		Toast.makeText(this, status, Toast.LENGTH_LONG).show();
	}

	private void update(int msg, int arg1, int arg2) {
		// This is null when the web fragment is not the current one, and each branch also checks
		// visibility before calling it.
		Fragment fragment_web = getSupportFragmentManager().findFragmentByTag(FragmentBase.FM_WEB + "");

    	switch(msg) {
	    	case MSG_LOGIN:
				changeFragment(FragmentBase.FM_WEB);
	    		break;
	    		
			case MSG_LOGIN_ERR:
				if(fragment_web != null && fragment_web.isVisible())
					((FragmentBase) fragment_web).update(0);
				
				setStatus(getString(R.string.msg_login_err));
				changeFragment(FragmentBase.FM_LOGIN);
				break;

			case MSG_NOT_FOUND:
				setStatus(getString(R.string.msg_page_not_found));
				// falls through to notify the web fragment
			case MSG_READY:
				// A not-found page passes 11 to the web fragment, and a ready page passes 2.
				if(fragment_web != null && fragment_web.isVisible())
					((FragmentBase) fragment_web).update(msg == MSG_READY ? 2 : 11);
				
				break;
				
    		// Starts the ZXing scanner limited to QR codes, and its result comes back through
    		// onActivityResult.
    		case SCAN_QR:
    			IntentIntegrator integrator = new IntentIntegrator(this);
    			integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
    			integrator.setPrompt(getString(R.string.msg_scan_qr));
    			integrator.initiateScan();
    			break;

    		case DO_LOGIN:
				if(fragment_web != null && fragment_web.isVisible())
					((FragmentBase) fragment_web).update(1);
				break;
    			
			case DO_LOGOUT:
				if(fragment_web != null && fragment_web.isVisible())
					((FragmentBase) fragment_web).update(0);
				
				setStatus(getString(R.string.msg_login_out));
				changeFragment(FragmentBase.FM_LOGIN);
				break;
				
    		case URL_REQUEST:
    			// arg1 is shown as a number after the localized message.
    			Toast.makeText(this, getString(R.string.msg_url_request) + ": " + arg1, Toast.LENGTH_LONG).show();
    			break;
    	}
	}
}
