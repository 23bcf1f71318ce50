package com.solnofen.GuangLun;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;

public class LogoActivity extends ActionBarActivity implements
		FragmentManager.OnBackStackChangedListener {

	/**
	 * Milliseconds the splash stays up before the main window opens.
	 */
	private final int	SPLASH_DISPLAY_LENGTH	= 2000;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_logo);

		FragmentManager manager = getSupportFragmentManager();
		manager.addOnBackStackChangedListener(this);

		// show the splash screen for a while
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {

				// Back during the splash has finished it: the main window is not opened then.
				if (!isFinishing())
					toMainLayout();
			}
		}, SPLASH_DISPLAY_LENGTH);
	}

	/**
	 * finish() removes the splash from the back stack, so Back from GuangLunWnd leaves the app
	 * instead of returning here.
	 */
	public void toMainLayout() {

		Intent i = new Intent(this, GuangLunWnd.class);
		startActivity(i);
		finish();
	}

	@Override
	public void onBackStackChanged() {

	}

	/**
	 * Back closes the splash at once.
	 */
	@Override
	public void onBackPressed() {

		finish();
	}
}
