/*
 * Drives MainActivity under Robolectric against files written into the app's external files
 * directory. It checks the image and sound lists, the image, sound and web views, the delete
 * dialogs and the volume controls. Each test creates its files before calling start, because the
 * lists reflect what is on disk when the activity is set up. Helpers idle the main looper before
 * reading views or dialogs, so that posted work has run. list takes the first child of the content
 * root's first child as the ListView.
 */
package jp.eldeza.apli.resourcelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private File dir;
	private MainActivity activity;
	private AudioManager am;

	@Before
	public void setUp() {
		dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		// Mounted storage is the default for every test; one test switches it to removed before
		// start.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private void start() {
		// setup drives create through resume, so MainActivity.onCreate builds its MainThread here.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
	}

	private File file(String name) throws IOException {
		File f = new File(dir, name);
		// Parent folders are created so nested names such as sub/deep/b.PNG work. The file stays
		// empty unless the caller writes into it.
		f.getParentFile().mkdirs();
		f.createNewFile();
		return f;
	}

	private File image(String name, int w, int h) throws IOException {
		File f = file(name);
		// A real PNG is written only where a test opens the image; tests that only list files use
		// empty files.
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", f);
		return f;
	}

	private File sound(String name) throws IOException {
		File f = file(name);
		// Registers the path as a 4000 ms clip with no preparation delay, so a player prepared on
		// it succeeds.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(4000, 0));
		return f;
	}

	private void idle() {
		// Runs every task pending on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ListView list() {
		idle();
		ViewGroup content = activity.findViewById(android.R.id.content);
		return (ListView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
	}

	private View row(int position) {
		ListView lv = list();
		// ListView children are only the visible rows, so the adapter position is shifted by the
		// first visible position; a row off screen gives null.
		return lv.getChildAt(position - lv.getFirstVisiblePosition());
	}

	private String rowText(int position) {
		return ((TextView) row(position).findViewById(R.id.tvFileName)).getText().toString();
	}

	/**
	 * Trimmed row texts from position first onward. Pass 1 to skip the image list's header, or 2
	 * to skip the sound list's header and volume row.
	 */
	private Set<String> fileRows(int first) {
		Set<String> rows = new HashSet<String>();
		for (int i = first; i < list().getCount(); i++) {
			rows.add(rowText(i).trim());
		}
		return rows;
	}

	private Set<String> paths(File... files) {
		Set<String> paths = new HashSet<String>();
		for (File f : files) {
			paths.add(f.getPath());
		}
		return paths;
	}

	/**
	 * Looks rows up by path because no test relies on the order of the file rows.
	 */
	private View rowOf(File f, int first) {
		for (int i = first; i < list().getCount(); i++) {
			if (rowText(i).trim().equals(f.getPath())) {
				return row(i);
			}
		}
		throw new AssertionError("no row for " + f);
	}

	private void menu(int id) {
		// Menu ids, as the tests below show: 1 is the image list, 2 the sound list, 3 the privacy
		// page and 4 the home page.
		shadowOf(activity).clickMenuItem(id);
		idle();
	}

	private AlertDialog dialog() {
		idle();
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private void answer(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	private String dialogMessage() {
		return shadowOf(dialog()).getMessage().toString();
	}

	/**
	 * Setting progress alone does not simulate letting go, so onStopTrackingTouch is called by
	 * hand.
	 */
	private void release(SeekBar bar, int progress) {
		bar.setProgress(progress);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
	}

	private int music() {
		return am.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	@Test
	public void startShowsImageFilesOfAllFoldersInAnyCase() throws IOException {
		File a = file("a.jpg");
		File b = file("sub/deep/b.PNG");
		File c = file("c.Jpeg");
		File d = file("d.gif");
		File e = file("e.bmp");
		file("notes.txt");
		file("song.mp3");
		start();

		// Five of the seven files count: extensions match regardless of case, and notes.txt and
		// song.mp3 are left out.
		assertEquals("《画像ファイル一覧》 5個", rowText(0));
		assertEquals("終了", ((Button) row(0).findViewById(R.id.btnRet)).getText().toString());
		assertEquals(paths(a, b, c, d, e), fileRows(1));
	}

	@Test
	public void tappingAnImageOpensItScaledAndBackShowsTheList() throws IOException {
		image("photo.png", 800, 600);
		start();

		row(1).findViewById(R.id.tvFileName).performClick();
		ImageView iv = activity.findViewById(R.id.imgV);
		// 800x600 は max(800/380+1, 600/420+1) = 3 で間引かれる
		assertEquals(266, ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth());

		// Back rebuilds the list, which still holds the one image.
		activity.findViewById(R.id.btnRet).performClick();
		assertEquals("《画像ファイル一覧》 1個", rowText(0));
	}

	@Test
	public void imageWithoutMountedStorageShowsTheError() throws IOException {
		image("photo.png", 10, 10);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		start();

		// With storage removed, the click shows the exception text in a dialog instead of the
		// image.
		row(1).findViewById(R.id.tvFileName).performClick();
		assertEquals("java.io.IOException: No Mount", dialogMessage());
	}

	@Test
	public void menuSwitchesBetweenSoundAndImageLists() throws IOException {
		File s1 = file("a.mp3");
		File s2 = file("b/c.WAV");
		File s3 = file("d.3gp");
		File s4 = file("e.ogg");
		File s5 = file("f.mp4");
		file("g.png");
		start();

		// The sound list adds a volume row under the header, so its file rows start at position 2,
		// and g.png is not counted.
		menu(2);
		assertEquals("《音ファイル》 5個", rowText(0));
		assertEquals("〔音量〕", rowText(1));
		assertEquals(paths(s1, s2, s3, s4, s5), fileRows(2));

		menu(1);
		assertEquals("《画像ファイル一覧》 1個", rowText(0));
	}

	@Test
	public void deleteAsksFirstAndRemovesTheImage() throws IOException {
		image("a.png", 10, 10);
		image("b.png", 10, 10);
		start();

		row(1).findViewById(R.id.tvFileName).performClick();
		activity.findViewById(R.id.btnDel).performClick();
		assertEquals("削除確認", shadowOf(dialog()).getTitle().toString());
		// Cancelling leaves both files on disk.
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(2, dir.list().length);

		activity.findViewById(R.id.btnDel).performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("《画像ファイル一覧》 1個", rowText(0));
		assertEquals(1, dir.list().length);
	}

	@Test
	public void deletingASoundRebuildsTheSoundList() throws IOException {
		File gone = sound("a.mp3");
		sound("b.mp3");
		final MediaPlayer[] player = new MediaPlayer[1];
		// Captures the player the activity creates, so its state can be checked afterwards.
		ShadowMediaPlayer.setCreateListener((p, s) -> player[0] = p);
		start();
		menu(2);

		rowOf(gone, 2).findViewById(R.id.tvFileName).performClick();
		activity.findViewById(R.id.btnDel).performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertFalse(gone.exists());
		// END is the state a player reaches after release, so deleting the playing file also
		// releases its player.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player[0]).getState());
		assertEquals("《音ファイル》 1個", rowText(0));
		assertEquals("〔音量〕", rowText(1));
	}

	@Test
	public void soundListVolumeBarSetsMusicVolume() {
		start();
		menu(2);

		release((SeekBar) row(1).findViewById(R.id.sbVolume), 60);
		// Progress is a percentage of the stream maximum, rounded down; with a maximum of 15, a
		// progress of 60 gives 9.
		assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 60 / 100, music());
	}

	@Test
	public void menuShowsPrivacyPolicyAndHomePage() {
		start();

		menu(3);
		WebView web = activity.findViewById(R.id.webview);
		assertEquals("https://apps.studio.example/android_appli/ex/privacy_policy.html", shadowOf(web).getLastLoadedUrl());
		// The privacy page loads with JavaScript off, while the home page below loads with it on.
		assertFalse(web.getSettings().getJavaScriptEnabled());

		menu(4);
		web = activity.findViewById(R.id.webview);
		assertEquals("https://apps.studio.example/home/", shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
	}

	@Test
	public void exitButtonFinishesTheActivity() {
		start();

		row(0).findViewById(R.id.btnRet).performClick();
		assertTrue(activity.isFinishing());
	}

	private void touch(float x, float y) {
		// Sends a single ACTION_DOWN at the given point through the activity's normal dispatch.
		MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0);
		activity.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void titleScreenVolumeBandSetsMusicVolumeFromTouchX() {
		start();
		// Called only for its idle, so startup work has finished before the touches.
		list();
		Display display = activity.getWindowManager().getDefaultDisplay();
		int cx = display.getWidth() / 2;
		int bandY = display.getHeight() / 2 + 150;
		int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		touch(cx + 115, bandY + 25);
		assertEquals(max, music());
		touch(cx - 115, bandY);
		assertEquals(0, music());
		touch(cx + 50, bandY - 25);
		assertEquals(max * 150 / 200, music());
		// 帯の外のタッチは音量を変えない
		touch(cx - 50, bandY + 40);
		assertEquals(max * 150 / 200, music());
	}

	@Test
	public void soundViewPlaysPausesSeeksAndStops() throws IOException {
		File snd = sound("music/song.mp3");
		final MediaPlayer[] player = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((p, s) -> player[0] = p);
		start();
		menu(2);

		// The one sound sits at row 2. Clicking it opens the sound view with the path shown, and
		// playback starts at once.
		row(2).findViewById(R.id.tvFileName).performClick();
		assertEquals(snd.getPath(), ((TextView) activity.findViewById(R.id.tvFileName)).getText().toString());
		assertTrue(player[0].isPlaying());

		Button pause = activity.findViewById(R.id.btnPause);
		pause.performClick();
		assertFalse(player[0].isPlaying());
		assertEquals("再生", pause.getText().toString());
		// The playing bar works in thousandths, so 500 moves the 4000 ms clip to 2000 ms.
		release((SeekBar) activity.findViewById(R.id.sbPlaying), 500);
		idle();
		assertEquals(2000, player[0].getCurrentPosition());
		// A second press resumes playback and flips the label back.
		pause.performClick();
		assertTrue(player[0].isPlaying());
		assertEquals("一時停止", pause.getText().toString());

		release((SeekBar) activity.findViewById(R.id.sbVolume), 40);
		assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 40 / 100, music());

		// Return releases the player (END) and rebuilds the sound list.
		activity.findViewById(R.id.btnRet).performClick();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player[0]).getState());
		assertEquals("《音ファイル》 1個", rowText(0));
	}

	@Test
	public void soundThatCannotBeOpenedShowsTheError() throws IOException {
		File bad = file("broken.ogg");
		// Preparing this path throws, so the click shows the exception's toString in a dialog.
		ShadowMediaPlayer.addException(DataSource.toDataSource(bad.getPath()), new IOException("Prepare failed."));
		start();
		menu(2);

		row(2).findViewById(R.id.tvFileName).performClick();
		assertEquals("java.io.IOException: Prepare failed.", dialogMessage());
	}
}
