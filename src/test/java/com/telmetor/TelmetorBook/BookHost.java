/*
 * launch clears the recorded sounds and writes the two preference flags. It maps each packaged
 * .wav's start offset to its asset path and installs a media info provider that logs every opened
 * sound and gives it soundMillis. Then it builds OpenBook through the whole start-up lifecycle.
 * Afterwards tests call idleUntil to move the main looper to a time measured from launch, so every
 * timing in a test reads as milliseconds since the book opened.
 */
package com.telmetor.TelmetorBook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's part under Robolectric: every sound lasts the same time, and each sound a player
 * opens is named by its asset or file. The app starts as Android starts it, from the launcher
 * intent, with the preferences and extras that a launching program hands it.
 */
class BookHost {

	/** Names of the sounds opened so far, in order. */
	static final List<String> sounds = new ArrayList<>();

	/** When the book was launched, in uptime milliseconds. */
	private static long launched;

	static ActivityController<OpenBook> launch(boolean autoPlay, boolean recordingMode,
			boolean userVoice, boolean tablet, long soundMillis) throws IOException {
		sounds.clear();
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("TelmetorUserPreference", Context.MODE_PRIVATE).edit()
				.putBoolean("uservoice", userVoice).putBoolean("istablet", tablet).commit();

		Map<Long, String> assetAt = new HashMap<>();
		nameSounds(app.getAssets(), "", assetAt);
		// Robolectric names a file-descriptor data source through this transform. All assets sit
		// in one packaged file, so the start offset alone tells which .wav was opened; an unmapped
		// offset gives null.
		DataSource.setFileDescriptorTransform((fd, offset) -> assetAt.get(offset));
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			sounds.add(name(source));
			// Every sound reports the same duration, so its completion comes soundMillis after it
			// starts.
			return new ShadowMediaPlayer.MediaInfo((int) soundMillis, 0);
		});

		Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		start.putExtra("AutoPlay", autoPlay).putExtra("RecordingMode", recordingMode);
		// This is taken just before setup, so the delays the book posts while it is created share
		// the zero that idleUntil uses.
		launched = SystemClock.uptimeMillis();
		return Robolectric.buildActivity(OpenBook.class, start).setup();
	}

	/** Lets book time pass on the main looper until the given time since the launch. */
	static void idleUntil(long millis) {
		// Only the remaining gap is idled: a target of 1700 after the looper has already reached
		// 200 idles 1500 more.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(launched + millis - SystemClock.uptimeMillis()));
	}

	/**
	 * Walks the asset tree depth first. Names without a dot count as folders and other non-.wav
	 * files are skipped. The walk relies on a listing that gives a folder's own entries.
	 */
	private static void nameSounds(AssetManager assets, String folder, Map<Long, String> assetAt)
			throws IOException {
		for (String entry : assets.list(folder)) {
			String path = folder.isEmpty() ? entry : folder + "/" + entry;
			if (entry.endsWith(".wav")) {
				try (AssetFileDescriptor afd = assets.openFd(path)) {
					assetAt.put(afd.getStartOffset(), path);
				}
			} else if (!entry.contains(".")) {
				nameSounds(assets, path, assetAt);
			}
		}
	}

	private static String name(DataSource source) {
		try {
			// Reads the private dataSource field of Robolectric's DataSource, which holds the
			// transformed asset name or the file path. A missing field becomes an
			// IllegalStateException.
			Field f = DataSource.class.getDeclaredField("dataSource");
			f.setAccessible(true);
			return (String) f.get(source);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
