package com.solnofen.GuangLun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solnofen.GuangLun.service.MPlayerServcie;

import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Does the host's part of a start: the real player service for bindService, then the launcher. */
public final class AppHost {

	private AppHost() {
	}

	/** Starts LogoActivity, waits out its splash and resumes the window it opens. */
	public static ActivityController<GuangLunWnd> start() {
		Application app = RuntimeEnvironment.getApplication();
		// A phone's network infos carry their type names; the device is offline.
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		for (NetworkInfo info : cm.getAllNetworkInfo()) {
			ReflectionHelpers.setField(info, "mTypeName",
					info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
			shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		}
		MPlayerServcie service = Robolectric.setupService(MPlayerServcie.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, MPlayerServcie.class), service.onBind(null));
		Robolectric.buildActivity(LogoActivity.class).setup();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Intent next = shadowOf(app).getNextStartedActivity();
		return Robolectric.buildActivity(GuangLunWnd.class, next).setup();
	}
}
