/*
 * Wraps one MediaPlayer for a path set beforehand. play(3) creates and prepares it, 2 and 1 start
 * and pause it, and 5 stops, releases and drops it. Any other mode does nothing.
 */
package jp.eldeza.apli.resourcelist;

import android.media.MediaPlayer;

import java.io.IOException;

public class SoundPlay {
	private MediaPlayer mp = null;
	private String path = null;
	// setLen に渡す値の尺度 (1000 なら 1000 分の n の位置)
	private int scale;

	public SoundPlay(int scale) {
		this.scale = scale;
	}

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * 1:一時停止  2:再生(再開)  3:準備  5:停止・解放
	 */
	public void play(int mode) throws IOException {
		switch (mode) {
			case 1:
				mp.pause();
				break;
			case 2:
				mp.start();
				break;
			case 3:
				mp = new MediaPlayer();
				mp.setDataSource(path);
				mp.prepare();
				break;
			case 5:
				mp.stop();
				mp.release();
				mp = null;
				break;
		}
	}

	// 再生位置を len / scale の位置へ移動
	public void setLen(int len) {
		// The duration is widened to long so the product cannot overflow an int. For example, 4000
		// ms × 500 / 1000 seeks to 2000 ms.
		mp.seekTo((int) ((long) mp.getDuration() * len / scale));
	}
}
