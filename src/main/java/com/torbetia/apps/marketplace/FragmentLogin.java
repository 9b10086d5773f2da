/*
 * Builds the login screen from stored preferences: username and password fields, a remember-login
 * checkbox, and buttons to sign in or open the sign-up page. Signing in copies the fields into
 * ActivityMain's shared static credentials, saves them, and posts MSG_LOGIN, on which ActivityMain
 * swaps in the web fragment. The checkbox writes the auto_login flag that ActivityMain reads on a
 * fresh start.
 */
package com.torbetia.apps.marketplace;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

public class FragmentLogin extends FragmentBase {
	/**
	 * True while the view is being built, so the checkbox listener writes no preference during
	 * set-up.
	 */
	private boolean mInit = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	mInit = true;
    	
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        
	    View rootView = inflater.inflate(R.layout.fragment_login, container, false);

	    final EditText etLoginUser = rootView.findViewById(R.id.et_username);
	    etLoginUser.setText(prefs.getString("login_user", ""));
	    final EditText etLoginPass = rootView.findViewById(R.id.et_password);
	    etLoginPass.setText(prefs.getString("login_pass", ""));
	    
	    Button btnSignIn = rootView.findViewById(R.id.btn_sign_in);
	    btnSignIn.setOnClickListener(new View.OnClickListener() {
				@Override
				@SuppressLint("CommitPrefEdits") 
	        	public void onClick(View v) {
	        		// Values are stored exactly as typed with no empty check, and an empty value
	        		// makes the next auto-login start return to this screen.
	        		ActivityMain.mLoginUser = etLoginUser.getText().toString();
	        		ActivityMain.mLoginPass = etLoginPass.getText().toString();

	    			final SharedPreferences.Editor editor = prefs.edit();
	        		editor.putString("login_user", ActivityMain.mLoginUser);
	        		editor.putString("login_pass", ActivityMain.mLoginPass);
	        		// commit() writes synchronously, so the values are saved before MSG_LOGIN is
	        		// posted.
	        		editor.commit();

	    			try { mMessenger.send(Message.obtain(null, ActivityMain.MSG_LOGIN, 0, 0)); } catch (RemoteException e) { }
	        	}
		    }
	    );
	    
	    Button btnRegister = rootView.findViewById(R.id.btn_register);
	    btnRegister.setOnClickListener(new View.OnClickListener() {
				@Override
	        	public void onClick(View v) {
		    		// Opens the sign-up page in whatever app handles the link, not in the app's
		    		// own WebView.
		    		Intent intent = new Intent(Intent.ACTION_VIEW);
		    		intent.setData(Uri.parse("http://freight-market.example/it/sign-up"));
		            startActivity(intent);
	        	}
		    }
	    );
	    
	    CheckBox cbAutoLogin = rootView.findViewById(R.id.cb_auto_login);
	    cbAutoLogin.setChecked(prefs.getBoolean("auto_login", false));
	    
	    cbAutoLogin.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			@SuppressLint("CommitPrefEdits")
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(!mInit) {
			        final SharedPreferences.Editor editor = prefs.edit();
			        editor.putBoolean("auto_login", isChecked);
			        editor.commit();
				}
			}
	    });
	    
	    // Cleared last, after the checkbox state is set, so only later taps reach the preferences.
	    mInit = false;

		return rootView;
	}

	/**
	 * The login screen reacts to no codes from ActivityMain.
	 */
	@Override
	public void update(int msg) { }
}
