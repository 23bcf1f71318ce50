package com.solnofen.GuangLun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solnofen.GuangLun.data.MusicIndex;
import com.solnofen.GuangLun.service.MPlayerServcie;
import com.solnofen.GuangLun.utils.BookUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the host's part of a start: the sound pack and what the media shadows need to know of it,
 * the network infos' names, the real player service for bindService, then the launcher.
 */
public final class AppHost {

	private AppHost() {
	}

	/** Starts LogoActivity, waits out its splash and resumes the window it opens. */
	public static ActivityController<GuangLunWnd> start() {
		installSounds();
		return startWithoutSounds();
	}

	/**
	 * Makes the sample sound pack (stubs/sound) the app's sound folder, as the settings screen
	 * does, and tells the media shadows, which decode nothing, each clip's length as its WAV
	 * header gives it. A clip is named by its offset in the container.
	 */
	public static void installSounds() {
		BookUtils books = ((GunagLunApp) RuntimeEnvironment.getApplication()).getBookUtils();
		books.setGLS1Path(new File("stubs/sound").getAbsolutePath());
		DataSource.setFileDescriptorTransform((fd, offset) -> "gl_s1.mcf@" + offset);
		try (RandomAccessFile mcf = new RandomAccessFile(books.getGLS1Mcf(), "r")) {
			for (MusicIndex mi : books.getGLS1Maps()._indexs) {
				byte[] clip = new byte[mi._length];
				mcf.seek(mi._offset);
				mcf.readFully(clip);
				AudioInputStream wav = AudioSystem.getAudioInputStream(new ByteArrayInputStream(clip));
				int ms = (int) (wav.getFrameLength() * 1000 / wav.getFormat().getFrameRate());
				DataSource ds = DataSource.toDataSource("gl_s1.mcf@" + mi._offset);
				ShadowMediaMetadataRetriever.addMetadata(ds,
						MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
				ShadowMediaPlayer.addMediaInfo(ds, new ShadowMediaPlayer.MediaInfo(ms, 0));
			}
		} catch (IOException | UnsupportedAudioFileException e) {
			throw new IllegalStateException(e);
		}
	}

	private static MPlayerServcie service;

	private static void newService() {
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.setupService(MPlayerServcie.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, MPlayerServcie.class), service.onBind(null));
	}

	/**
	 * What the system does once the player service has stopped itself: it is destroyed, its bound
	 * clients are told they lost it, and the next start creates a new one.
	 */
	public static void reapService() {
		if (shadowOf(service).isStoppedBySelf()) {
			Application app = RuntimeEnvironment.getApplication();
			for (ServiceConnection c : shadowOf(app).getBoundServiceConnections()) {
				c.onServiceDisconnected(new ComponentName(app, MPlayerServcie.class));
			}
			service.onDestroy();
			newService();
		}
	}

	/** The start on a phone where the sound pack is not installed. */
	public static ActivityController<GuangLunWnd> startWithoutSounds() {
		return launch(false);
	}

	/** The start on a phone with the sound pack and a Wi-Fi connection. */
	public static ActivityController<GuangLunWnd> startOnline() {
		installSounds();
		return launch(true);
	}

	private static ActivityController<GuangLunWnd> launch(boolean online) {
		Application app = RuntimeEnvironment.getApplication();
		// A phone's network infos carry their type names; only Wi-Fi can be up.
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		for (NetworkInfo info : cm.getAllNetworkInfo()) {
			ReflectionHelpers.setField(info, "mTypeName",
					info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
			shadowOf(info).setConnectionStatus(online && info.getType() == ConnectivityManager.TYPE_WIFI
					? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		}
		newService();
		Robolectric.buildActivity(LogoActivity.class).setup();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Intent next = shadowOf(app).getNextStartedActivity();
		return Robolectric.buildActivity(GuangLunWnd.class, next).setup();
	}
}
