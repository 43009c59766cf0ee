/*
 * Each start command opens the asset through an AssetFileDescriptor, builds a new MediaPlayer,
 * prepares it synchronously and starts it. START_NOT_STICKY means the system does not restart the
 * service with a null intent after killing it.
 */
package com.telmetor.TelmetorBook;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the asset named by the extra "MusicFileName" once, such as the page-turn sound. Stopping
 * the service stops the sound.
 */
public class AudioService extends Service {

	MediaPlayer mMediaPlayer;

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; callers only start and stop the service.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			AssetFileDescriptor afd = getAssets().openFd(
					intent.getStringExtra("MusicFileName"));
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setDataSource(afd.getFileDescriptor(),
					afd.getStartOffset(), afd.getLength());
			// The player keeps its own reference to the file, so the descriptor can be closed as
			// soon as setDataSource returns.
			afd.close();
			mMediaPlayer.prepare();
			mMediaPlayer.start();
		} catch (IOException e) {
			// A missing or unreadable asset is only logged, so nothing plays. If openFd failed on
			// the first start, mMediaPlayer stays null.
			e.printStackTrace();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// release stops the sound if it is still playing.
		if (mMediaPlayer != null)
			mMediaPlayer.release();
		super.onDestroy();
	}
}
