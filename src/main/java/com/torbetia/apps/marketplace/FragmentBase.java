/*
 * Base for the two screens. newInstance maps a section number to a concrete fragment and stores
 * the number in its arguments, which onAttach reads back. update() is the hook ActivityMain calls
 * with codes for the visible fragment.
 */
package com.torbetia.apps.marketplace;

import android.app.Activity;
import android.os.Bundle;
import android.os.Messenger;
import android.support.v4.app.Fragment;

public abstract class FragmentBase extends Fragment {
	public final static int FM_LOGIN = 1;
	public final static int FM_WEB = 2;

    private static final String ARG_SECTION_NUMBER = "section_number";
    
    /**
     * Built when the fragment is constructed, so ActivityMain's handler must already be set.
     */
    protected Messenger mMessenger = new Messenger(ActivityMain.mHandler);
    protected int mSection = 0;

    public FragmentBase() { }
    
    public static FragmentBase newInstance(int sectionNumber) {
    	FragmentBase fragment;
    	Bundle args = new Bundle();
    	args.putInt(ARG_SECTION_NUMBER, sectionNumber);
    	
        switch(sectionNumber) {
        	case FM_LOGIN:
        	// Any number other than FM_WEB, including unknown ones, gives the login fragment.
        	default:
        		fragment = new FragmentLogin();
        		break;
        	case FM_WEB:
        		fragment = new FragmentWeb();
        		break;
        }

        fragment.setArguments(args);
        
        return fragment;
    }
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Arguments survive recreation, so the section is restored even for a fragment the system
        // rebuilt.
        mSection = getArguments().getInt(ARG_SECTION_NUMBER);
    }
    
	public abstract void update(int msg);
}
