/*
 * Hosts a surface and passes all work to MainThread. onCreate builds the thread from the surface
 * holder, the activity and a Handler on the main looper, then gives it the audio manager and the
 * music stream's maximum and current volume. The surface callbacks start the thread and clear its
 * loop flag. Touch and options-menu events are forwarded to the thread, and its return value is
 * returned unchanged.
 */
package jp.eldeza.apli.resourcelist;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class MainActivity extends Activity implements SurfaceHolder.Callback {
	private MainThread mainThread = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SurfaceView surfaceView = new SurfaceView(this);
		SurfaceHolder holder = surfaceView.getHolder();
		holder.addCallback(this);

		// MainThread の生成時に画像一覧が表示される
		mainThread = new MainThread(holder, this, new Handler(Looper.getMainLooper()));

		// 音量の初期値
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// These values are set in onCreate, which finishes before any surface callback runs on the
		// main thread, so the thread already has them when surfaceCreated starts it.
		mainThread.setAudioManager(am);
		mainThread.volMax = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		mainThread.vol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The thread is started only once the surface exists, not when it is built in onCreate.
		mainThread.start();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mainThread.setThreadLoop(false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mainThread.onTouchEvent(event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return mainThread.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return mainThread.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return mainThread.onOptionsItemSelected(item);
	}
}
