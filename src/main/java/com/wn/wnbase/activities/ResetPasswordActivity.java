/*
 * Hosts the password reset flow as a sequence of fragments in the content area. It starts at the
 * phone entry step, and the fragments call back into the public show methods to move on to SMS
 * code entry and then to setting the new password. The action bar home button acts as back, and a
 * done menu item is inflated for the fragments to use.
 */
package com.wn.wnbase.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;

import com.wn.wnbase.fragments.ResetPasswordByPhoneFragment;
import com.wn.wnbase.fragments.ResetPasswordFragment;
import com.wn.wnbase.fragments.ResetPasswordSMSCodeFragment;
import com.wn.wnbase.managers.UserAccountManager;

import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wn.customer.R;

public class ResetPasswordActivity extends BaseActivity
{
    private static String TAG = "WNResetPasswordActivity";

    /** Controller */
    private UserAccountManager resetPasswordManager;

    /** App resources */
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;
    private FragmentManager fragmentManager2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Get resources
        imageLoader = ImageLoader.getInstance();
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_hd_avatar)
                .showImageOnFail(R.drawable.default_hd_avatar)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new RoundedBitmapDisplayer(10))
                .build();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        resetPasswordManager = new UserAccountManager(getLifecycleTracker());
        setTitle(R.string.reset_password);
        fragmentManager2 = getSupportFragmentManager();
        // This runs on every creation, including recreation after a configuration change, so the
        // flow restarts at the phone step.
        ResetPasswordByPhoneFragment f = new ResetPasswordByPhoneFragment();
        fragmentManager2.beginTransaction().
                replace(android.R.id.content, f).
                commit();
    }

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean done = false;
		
		switch (item.getItemId()){
        case android.R.id.home:
            // Home is treated as back, so it steps back through the fragments instead of leaving
            // at once.
            super.onBackPressed();
            done = true;
		    break;
		    
		default:
			done=super.onOptionsItemSelected(item);
		}
		
		return done;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_done, menu);
		menu.findItem(R.id.action_done);		
		return true;
	}
	
	public void showSmsCodeFragment(String phoneNumber) {
	    ResetPasswordSMSCodeFragment f = new ResetPasswordSMSCodeFragment();
        // The phone number is set on the fragment before it is shown, so the SMS step knows which
        // number the code was sent to.
        f.phoneNumber = phoneNumber;
        showFragment(f);
    }

    public void noOp() {

    }

    /**
     * This is the last step, reached after the SMS code step, and is shown through the same
     * showFragment path.
     */
    public void showResetPasswordFragment() {
        ResetPasswordFragment f = new ResetPasswordFragment();
        showFragment(f);
    }

}
