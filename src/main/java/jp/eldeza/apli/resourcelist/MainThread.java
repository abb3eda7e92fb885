/*
 * Runs a render loop on its own thread that paints one of three simple touch screens onto a
 * SurfaceHolder, and also replaces the activity's content with list views of image or sound files
 * found under the app's external files directory. The field scrn chooses which screen method
 * mainProc draws each frame and which one onTouchEvent forwards touches to; those methods change
 * scrn to switch screens. The list views share allItemFiles, list_kind, listpos and delfile with
 * the single-item views and the delete dialog. allItemFiles must start with one null placeholder
 * for images or two for sounds, because the adapters treat those first positions as header rows.
 * Dialogs and toasts are posted through the handler so they run on the thread that owns it.
 */
package jp.eldeza.apli.resourcelist;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

/**
 * Each screen method works in two modes: with a Canvas it draws, and with a MotionEvent it
 * hit-tests the same rectangles. Button rectangles are int[4] arrays indexed by BTN_X, BTN_Y,
 * BTN_W and BTN_H.
 */
public class MainThread extends Thread {
	// ボタンのX,Y,X方向の幅、Y方向の幅、の順にする
	private static final int BTN_X = 0;
	private static final int BTN_Y = 1;
	private static final int BTN_W = 2;
	private static final int BTN_H = 3;
	private static final int BTN_W_HOSEI = 2;
	
	private final int UP = 0;
	private final int DOWN = 1;

	/**
	 * Values stored in scrn; only the first three have drawing and touch code, and the others fall
	 * to the default branch.
	 */
	private static final int SCRN_GAME_001 =   1;
	private static final int SCRN_GAME_002 =   2;
	private static final int SCRN_GAME_003 =   3;
	private static final int SCRN_GAME_004 =   4;
	private static final int SCRN_GAME_005 =   6;
	private static final int SCRN_GAME_RANKING = 7;
	
	/**
	 * Read once from the default display in the constructor; every layout position is derived from
	 * these four values.
	 */
	private int SCREEN_WIDTH = 0;
	private int SCREEN_HEIGHT = 0;
	private int CENTER_X = 0;
	private int CENTER_Y = 0;

	/**
	 * Cleared through setThreadLoop to end the while loop in run; the loop checks it once per
	 * frame.
	 */
	private boolean loopFlg = true;

	private Handler handler = null;
	/**
	 * Holds the text for the next posted toast or dialog; the posted Runnable reads this field
	 * when it runs, so a later call made before then replaces the text.
	 */
	private String tstMsg = null;
	private AlertDialog.Builder alertDialog = null;
	private AlertDialog.Builder delDialog = null;

	private SharedPreferences preferences = null;
	private SharedPreferences.Editor editor = null;

	/**
	 * Current screen; a touch that changes it takes effect on the next frame drawn by mainProc.
	 */
	private int scrn = SCRN_GAME_001;

	private Paint pBLACK = null;
	private Paint pWHITE = null;
	private Paint pYELLOW = null;
	private Paint pWHITE2 = null;
	private Paint pWHITE3 = null;
	private Paint pWHITE4 = null;
	private Paint pBLUE = null;
	private Paint pRED = null;
	private Paint pIMG = null;

	private MainActivity context;
	private SurfaceHolder holder;

	private static final String[][] KIGOU = {
			{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
			"N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z",},
			{" ", "1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "+", "-",
			"*", "/", "=", "_", "!", "?", "#", "%", "$", "&", "@",},};
	
	private AudioManager am = null;

	/**
	 * Stream volume last sent to the AudioManager, computed as volMax scaled by the slider
	 * position.
	 */
	public float vol = 0;
	/**
	 * Slider position; it runs 0 to 200 on the drawn slider, or follows the SeekBar's progress
	 * range when set from the list and item views.
	 */
	public float volPos = 100;
	public float volMax = 0;
	
	private String namae = null;

	private int num1;
	private int num2;
	private int num3;
	private String kurai;
	private boolean rankflg = true;
	
	private int coinMax = 0;
	
	private int gameCnt = 1;
	
	private ListView listView1 = null;
	private Bitmap bitmap = null;
	private LayoutInflater inflater = null;
	/**
	 * Files shown by the current list; index 0 (and index 1 for sounds) holds null placeholders so
	 * list positions line up with the adapters' header rows.
	 */
	private ArrayList<File> allItemFiles;
	/**
	 * List position of the item last opened; the back button and the delete dialog use it to
	 * rebuild the list scrolled near that item.
	 */
	private int listpos = 0;
	private SoundPlay sp = null;
	private boolean pause_flg = false;
	private SeekBar sbPlaying = null;
	private Button btnPause = null;

	private LinearLayout layout_2 = null;
	
	/**
	 * Set when an image or sound is opened and cleared whenever a list is rebuilt, so the delete
	 * dialog acts only while an item view is showing.
	 */
	private File delfile = null;
	private int list_kind = 0; // 0:画像  1:音声

	int bk_time = 0;
	
	/**
	 * Builds the dialogs and paints and shows the initial file list; dspList runs here, so the
	 * activity's content is replaced while the object is constructed, before run starts.
	 */
	public MainThread(SurfaceHolder surfaceHolder, MainActivity context, Handler handler) {
		super();
		this.holder = surfaceHolder;
		this.context = context;
		this.handler = handler;

		// Screen size is read with the display's getWidth and getHeight; the centre is halved with
		// integer division, so an odd width of 721 gives CENTER_X 360.
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		SCREEN_WIDTH  = display.getWidth();
		SCREEN_HEIGHT = display.getHeight();
		CENTER_X  = SCREEN_WIDTH  / 2;
		CENTER_Y  = SCREEN_HEIGHT / 2;

		preferences = context.getSharedPreferences(context.getApplicationInfo().name, Context.MODE_PRIVATE);
		editor = preferences.edit();

		alertDialog = new AlertDialog.Builder(this.context);
		alertDialog.setTitle("確認");
		// ＯＫボタンの文字列・処理
		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Noop.
			}
		});

		// The delete confirmation removes delfile, then rebuilds allItemFiles with the
		// placeholders for the current list_kind and returns to the matching list.
		delDialog = new AlertDialog.Builder(this.context);
		delDialog.setTitle("削除確認");
		delDialog.setMessage("削除します。よろしいですか？");
		delDialog.setPositiveButton("削除", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// delfile is null unless an item view is open, so a confirm that arrives after the
				// list was rebuilt deletes nothing.
				if (delfile!=null){
					File path = MainThread.this.context.getExternalFilesDir(null);
					switch(list_kind){
						case 0:
							// 画像
							delfile.delete();

							// fileを更新
							allItemFiles = new ArrayList<File>();
							// One placeholder for the image header row must be added before the
							// search appends files.
							allItemFiles.add(null);
							searchAllItemFiles(path);
							// Passes one less than the deleted row's position, e.g. deleting row 5
							// reopens the list with listpos 4 and scrolls to row 3.
							dspImageList(listpos-1);
							break;
						case 1:
							// 音
							try {
								// The player is called with code 5 and dropped before the file is
								// deleted; a failure here is shown in a dialog and the deletion
								// still goes ahead.
								sp.play(5);
								sp = null;
							}catch(Exception e){
								e.printStackTrace();
								showDialogMessage(e.toString());
							}
							delfile.delete();

							// fileを更新
							allItemFiles = new ArrayList<File>();
							allItemFiles.add(null);
							// Sounds need two placeholders, for the header row and the volume row.
							allItemFiles.add(null);
							searchAllItemFiles(path);
							dspSoundList(listpos);
							break;
					}
				}
		}
		});
		// キャンセルボタンの文字列・処理
		delDialog.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		// Builds the list for the default list_kind 0, so the first view shown is the image list.
		dspList();

		pBLACK = new Paint();
		pBLACK.setColor(Color.BLACK);

		pWHITE = new Paint();
		pWHITE.setColor(Color.WHITE);
		pWHITE.setTextSize(20);

		pWHITE2 = new Paint();
		pWHITE2.setColor(Color.WHITE);
		pWHITE2.setTextSize(12);

		pWHITE3 = new Paint();
		pWHITE3.setColor(Color.WHITE);
		pWHITE3.setTextSize(16);

		pWHITE4 = new Paint();
		pWHITE4.setColor(Color.WHITE);
		pWHITE4.setTextSize(24);

		pYELLOW = new Paint();
		pYELLOW.setColor(Color.YELLOW);
		pYELLOW.setTextSize(20);

		pBLUE = new Paint();
		pBLUE.setColor(Color.BLUE);

		pRED = new Paint();
		pRED.setColor(Color.RED);	
		pRED.setTextSize(20);	

		pIMG = new Paint();
		pIMG.setFilterBitmap(true);
	}

	/**
	 * Each frame locks the canvas, draws under the holder lock and posts the result; an exception
	 * is printed and the loop continues with the next frame.
	 */
	@Override
	public void run() {

		init();

		Canvas canvas = null;
		while (loopFlg) {
			try {
				// lockCanvas returns null while the surface is not ready; that frame is skipped,
				// and the loop keeps trying.
				canvas = this.holder.lockCanvas();
				if (canvas != null) {
					// Shares the lock with setThreadLoop, so the flag never changes in the middle
					// of drawing a frame.
					synchronized (this.holder) {
						mainProc(canvas);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				// Unlocking only a canvas that was actually locked; posting it in finally keeps
				// the surface from staying locked when drawing throws.
				if (canvas != null) {
					this.holder.unlockCanvasAndPost(canvas);
				}
			}
		}
	}

	public void init() {
	}

	/**
	 * スレッドループフラグを設定
	 */
	public void setThreadLoop(boolean loopFlg) {
		// Takes the holder lock, so the call waits for any frame in progress to finish before the
		// flag changes.
		synchronized (this.holder) {
			this.loopFlg = loopFlg;
		}
	}

	public void setAudioManager(AudioManager am){
		this.am = am;
	}


	/**
	 * Forwards the event with a null canvas so the screen method takes its touch branch; events
	 * always report as consumed.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		switch (scrn) {
		case SCRN_GAME_001:
			scrnGame001(null, event);
			break;
		case SCRN_GAME_002:
			scrnGame002(null, event);
			break;
		case SCRN_GAME_003:
			scrnGame003(null, event);
			break;
		case SCRN_GAME_004:
		case SCRN_GAME_005:
		default:
			break;
		}
		return true;
	}

	/**
	 * Clears the screen to black, then lets the current screen draw; the call with both arguments
	 * null enters neither branch of the screen method.
	 */
	private void mainProc(Canvas canvas) {
		canvas.drawRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, pBLACK);

		switch (scrn) {
		case SCRN_GAME_001:
			scrnGame001(null, null);
			scrnGame001(canvas, null);
			break;
		case SCRN_GAME_002:
			scrnGame002(null, null);
			scrnGame002(canvas, null);
			break;
		case SCRN_GAME_003:
			scrnGame003(null, null);
			scrnGame003(canvas, null);
			break;
		case SCRN_GAME_004:
		case SCRN_GAME_005:
		default:
			break;
		}
	}

	/**
	 * Title screen: a volume slider centred 150 px below the middle and a start button that
	 * switches to SCRN_GAME_002.
	 */
	private void scrnGame001(Canvas c, MotionEvent e) {
		int[] btn = new int[4];
		// Button width is five text heights; with text size 20 that is 100 px, so BTN_X is
		// CENTER_X minus 50.
		btn[BTN_W] = (int) (5
				* pWHITE.getTextSize());

		btn[BTN_X] = CENTER_X - (btn[BTN_W] / 2);
		// FontMetrics.top is negative, so adding it to the baseline puts the rectangle's top at
		// the ascent of the label drawn at CENTER_Y - 100; the height is bottom minus top.
		btn[BTN_Y] = (int) (CENTER_Y - 100 + pWHITE.getFontMetrics().top);
		btn[BTN_H] = (int) (pWHITE.getFontMetrics().bottom - pWHITE.getFontMetrics().top);
		int sound_y = CENTER_Y + 150;

		if (c != null) { // 画像描画
			c.drawText("",CENTER_X - (pWHITE3.getTextSize() * 0 / 2), 30, pWHITE3);

			c.drawText("",CENTER_X - (pWHITE.getTextSize() * 0 / 2), CENTER_Y - 200, pWHITE);

			dspSoundVolume(c, sound_y);

			drawBtnRect(c, btn, pBLUE);
			c.drawText("ゲーム開始", btn[BTN_X], CENTER_Y - 100, pWHITE);
		} else if (e != null) {
			// The slider's touch area is 240 by 60 px, 20 px wider on each side than the drawn 200
			// px slider, so touches just past an end still snap to 0 or 200.
			if (e.getX() >= (CENTER_X -120)
					&& e.getX() <= (CENTER_X + 120)
					&& e.getY() >= (sound_y - 30) && e.getY() <= (sound_y + 30)) {


				// Clamps the touch to 0..200 from the slider's left end: with CENTER_X 360, x 410
				// gives 150, x 470 gives 200 and x 250 gives 0.
				float Pos = e.getX() > CENTER_X+100 ? (CENTER_X +100) - (CENTER_X -100) : e.getX() < CENTER_X-100 ?  (CENTER_X - 100)  - (CENTER_X - 100) :
						e.getX() - (CENTER_X -100) ;
				if (200 >= Pos && Pos >= 0) {
					volPos = Pos;
					// Volume is linear in position, e.g. volMax 15 and volPos 150 give 11.25,
					// which the int cast turns into 11.
					vol = (volMax*volPos/200);
					am.setStreamVolume(
							AudioManager.STREAM_MUSIC,
							(int) vol,
							0);

				}

				// A slider touch returns early, so the button is never tested for that event.
				return;
			}
			//タッチした位置がボタンの領域内の場合
			if (touchBtnRect(e, btn, MotionEvent.ACTION_DOWN)) {
				// ゲーム開始

				scrn = SCRN_GAME_002;
			}
		}
	}

	/**
	 * Shows the same volume slider with a three-character stop button that returns to the title
	 * screen.
	 */
	private void scrnGame002(Canvas c, MotionEvent e) {
		int[] btn = new int[4];
		int sound_y = CENTER_Y + 150;

		btn[BTN_W] = (int) (3 * pWHITE.getTextSize());

		btn[BTN_X] = CENTER_X - (btn[BTN_W] / 2);
		btn[BTN_Y] = (int) (CENTER_Y + 100 + pWHITE.getFontMetrics().top);
		btn[BTN_H] = (int) (pWHITE.getFontMetrics().bottom - pWHITE.getFontMetrics().top);

		if (c != null) { // 画像描画

			dspSoundVolume(c, sound_y);

			drawBtnRect(c, btn, pBLUE);
			c.drawText("止める", btn[BTN_X], CENTER_Y + 100, pWHITE);
		} else if (e != null) {

			if (e.getX() >= (CENTER_X -120)
					&& e.getX() <= (CENTER_X + 120)
					&& e.getY() >= (sound_y - 30) && e.getY() <= (sound_y + 30)) {

				float Pos = e.getX() > CENTER_X+100 ? (CENTER_X +100) - (CENTER_X -100) : e.getX() < CENTER_X-100 ?  (CENTER_X - 100)  - (CENTER_X - 100) :
						e.getX() - (CENTER_X -100) ;
				if (200 >= Pos && Pos >= 0) {
					volPos = Pos;
					vol = (volMax*volPos/200);
					am.setStreamVolume(
							AudioManager.STREAM_MUSIC,
							(int) vol,
							0);

				}
				return;
			}
			//タッチした位置がボタンの領域内の場合
			if (touchBtnRect(e, btn, MotionEvent.ACTION_DOWN)) {
				// 画面を止める
				scrn=SCRN_GAME_001;
			}
		}
	}

	/**
	 * Shows only a button, four text heights wide, that returns to the title screen.
	 */
	private void scrnGame003(Canvas c, MotionEvent e) {
		int[] btn = new int[4];

		btn[BTN_W] = (int) (4 * pWHITE.getTextSize());

		btn[BTN_X] = CENTER_X - (btn[BTN_W] / 2);
		btn[BTN_Y] = (int) (CENTER_Y + 100 + pWHITE.getFontMetrics().top);
		btn[BTN_H] = (int) (pWHITE.getFontMetrics().bottom - pWHITE.getFontMetrics().top);

		if (c != null) { // 画像描画

			drawBtnRect(c, btn, pBLUE);
			c.drawText("タイトル", btn[BTN_X], CENTER_Y + 100, pWHITE);
		} else if (e != null) {
			//タッチした位置がボタンの領域内の場合
			if (touchBtnRect(e, btn, MotionEvent.ACTION_DOWN)) {
				// タイトルに戻る
				scrn=SCRN_GAME_001;
			}
		}
	}


	/**
	 * Rebuilds the image list from allItemFiles inside a new vertical layout and makes it the
	 * activity's content.
	 */
	private void dspImageList(int listpos) {

		// layout_2 を生成
		layout_2 = new LinearLayout(this.context);

		// 縦方向で配置
		layout_2.setOrientation(LinearLayout.VERTICAL);

		// Clearing delfile here keeps the delete dialog from acting while a list is shown.
		delfile = null;
		ItemSelectAdapterImg adapter = new ItemSelectAdapterImg(this.context, R.layout.image_list_view);

		for(int i=0; i<allItemFiles.size() ;i++){
			adapter.add(allItemFiles.get(i));
		}

		listView1 = new ListView(this.context);
		listView1.setAdapter(adapter);
		this.listpos = listpos;
		// Scrolls so the row above the remembered one is at the top; the first display passes 1,
		// which gives row 0, the header.
		listView1.setSelection(listpos-1);
		// アイテムを追加します
		layout_2.addView(listView1);
		this.context.setContentView(layout_2);
	}

	/**
	 * Same as dspImageList but with the sound adapter, whose first two rows are headers.
	 */
	private void dspSoundList(int listpos) {

		// layout_2 を生成
		layout_2 = new LinearLayout(this.context);

		// 縦方向で配置
		layout_2.setOrientation(LinearLayout.VERTICAL);

		delfile = null;

		ItemSelectAdapterSnd adapter = new ItemSelectAdapterSnd(this.context, R.layout.sound_list_view);

		for(int i=0; i<allItemFiles.size() ;i++){
			adapter.add(allItemFiles.get(i));
		}

		listView1 = new ListView(this.context);
		listView1.setAdapter(adapter);
		this.listpos = listpos;
		// Offset by two for the two header rows; dspList passes 2, which scrolls to row 0.
		listView1.setSelection(listpos-2);
		layout_2.addView(listView1);
		this.context.setContentView(layout_2);
	}

	/**
	 * Returns a value in 0..max-1; max must be positive, or nextInt throws
	 * IllegalArgumentException.
	 */
	public int rand(int max) {
		Random ran = new Random();
		return ran.nextInt(max);
	}

	/**
	 * Fills the rectangle from (X, Y) to (X + W, Y + H) of a button array.
	 */
	public void drawBtnRect(Canvas c, int[] r, Paint p) {
		c.drawRect(r[BTN_X], r[BTN_Y], r[BTN_X] + r[BTN_W], r[BTN_Y]
				+ r[BTN_H], p);
	}

	/**
	 * True only for an event whose action equals the one given, and only strictly inside the
	 * rectangle; touches exactly on an edge miss.
	 */
	public boolean touchBtnRect(MotionEvent e, int[] r, int action) {
		// Only the given action counts, so with ACTION_DOWN a finger that slides onto the button
		// or lifts over it does not trigger it.
		if (e.getAction() != action) {
			return false;
		}
		if (e.getX() > r[BTN_X] && e.getX() < r[BTN_X] + r[BTN_W]
				&& e.getY() > r[BTN_Y] && e.getY() < r[BTN_Y] + r[BTN_H]) {
			return true;
		}
		return false;
	}

	/**
	 * The toast is created on the handler's thread, since this method is called from other
	 * threads.
	 */
	private void showToastMessage(String msg) {
		this.tstMsg = msg;
		this.handler.post(new Runnable() {
			public void run() {
				Toast.makeText(MainThread.this.context, MainThread.this.tstMsg, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * The shared builder gets the new message each time, and show() makes a fresh dialog from it.
	 */
	private void showDialogMessage(String msg) {
		this.tstMsg = msg;
		this.handler.post(new Runnable() {
			public void run() {
				MainThread.this.alertDialog.setMessage(MainThread.this.tstMsg);
				MainThread.this.alertDialog.show();
			}
		});
	}

	/**
	 * Only shows the prompt; the deletion itself runs in the builder's positive-button listener.
	 */
	private void showDelDialogMessage() {
		this.handler.post(new Runnable() {
			public void run() {
				MainThread.this.delDialog.show();
			}
		});
	}

	/**
	 * Decodes a drawable resource at full size, then returns a filtered copy scaled to exactly w
	 * by h, ignoring the aspect ratio.
	 */
	public Bitmap setBmap(int resource, int w, int h, Resources res){
		Bitmap img = BitmapFactory.decodeResource(res, resource);
		return Bitmap.createScaledBitmap(img, w, h, true);
	}

	// ボリューム用のバー描画の共通メソッド
	public void dspSoundVolume(Canvas c, int sound_y){
        // 輪郭用ペイント
        Paint pnThin = new Paint();
        // Paints are created on every call, which happens once per frame on the title and stop
        // screens.
        pnThin.setColor(Color.WHITE);
        pnThin.setStrokeWidth(2);          // 輪郭線の幅を指定
        pnThin.setStyle(Paint.Style.STROKE);

        // 音量パラメータ用ペイント
        Paint p20Yellow = new Paint() ;
        p20Yellow.setColor(Color.YELLOW);
        p20Yellow.setTextSize(20);

        // 音量パラメータ
        Path poly = new Path();
        // Filled triangle whose half-height is volPos * 3 / 20: volPos 100 gives 15 px, and volPos
        // 200 gives 30 px, which meets the outline's right edge.
        poly.moveTo(CENTER_X -100, sound_y);
        poly.lineTo(CENTER_X -100+volPos  , sound_y-volPos*3/20);
        poly.lineTo(CENTER_X -100+volPos  , sound_y+volPos*3/20);
        poly.lineTo(CENTER_X - 100, sound_y);

        // 音量パラメータ描画
        c.drawPath(poly, p20Yellow);

		// スライダー描画
        Path poly2 = new Path();
        // Fixed outline from a point at the left end to a 60 px tall edge at CENTER_X + 100, drawn
        // over the fill.
        poly2.moveTo(CENTER_X -100, sound_y);
        poly2.lineTo(CENTER_X + 100, sound_y-30);
        poly2.lineTo(CENTER_X + 100, sound_y+30);
        poly2.lineTo(CENTER_X -100, sound_y);

        // スライダー輪郭描画
        c.drawPath(poly2, pnThin);
	}

	// ディレクトリからファイルを再帰的に検索
	private void searchAllItemFiles(File dir){
		// Walks the tree depth-first, adding matching files in listFiles order; directories are
		// never added themselves.
		if (dir.isDirectory()) {
			int i;
			File[] files = dir.listFiles();

			// 指定したパスが間違っていた場合NULL値が返る可能性あり
			if(files == null) return;

			// Each entry recurses, and the branch for non-directories applies the extension
			// filter.
			for (i = 0; i < files.length; i++) {
				searchAllItemFiles(files[i]);
			}
		}else {
			switch (list_kind){
				case 0:
					// The check compares the end of the lowercased name with no dot, so "A.JPG"
					// matches and so does any name ending in those letters.
					if (dir.getName().toLowerCase().endsWith("jpg")
							|| dir.getName().toLowerCase().endsWith("jpeg")
							|| dir.getName().toLowerCase().endsWith("gif")
							|| dir.getName().toLowerCase().endsWith("png")
							|| dir.getName().toLowerCase().endsWith("bmp")) {
						allItemFiles.add(dir);
					}
					break;
				case 1:
					if (dir.getName().toLowerCase().endsWith("mp3")
							|| dir.getName().toLowerCase().endsWith("wav")
							|| dir.getName().toLowerCase().endsWith("3gp")
							|| dir.getName().toLowerCase().endsWith("ogg")
							|| dir.getName().toLowerCase().endsWith("mp4")) {
						allItemFiles.add(dir);
					}
					break;
			}

		}
	}

	/**
	 * True only for MEDIA_MOUNTED; a read-only mount or a removed card returns false.
	 */
	public static final boolean isMountSDCard()
			throws Exception
	{
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return false;
	}

	/**
	 * App-specific external directory, the same root that dspList and the delete dialog search.
	 */
	public final File getSDCardDir()
	{
		return MainThread.this.context.getExternalFilesDir(null);
	}

	/**
	 * Joins the app's external directory and a relative path with the platform separator, e.g.
	 * "img/a.png" becomes that directory plus "/img/a.png".
	 */
	public final String toSDCardAbsolutePath(String filePath)
	{
		return getSDCardDir().getAbsolutePath() + File.separator + filePath;
	}

	/**
	 * Decodes a file downsampled so it stays near 380 by 420 px; it throws IOException when
	 * external storage is not mounted.
	 */
	public static final Bitmap loadBitmapSDCard(String fileFullPath)
			throws Exception
	{
		if (!isMountSDCard()) {
			throw new IOException("No Mount");
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the image size into options without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(fileFullPath, options);

		final int REQUIRED_WIDTH = 380;
		final int REQUIRED_HEIGHT = 420;

		// Integer division plus one per side, then the larger: 1000 by 800 gives max(3, 2) = 3,
		// and a 300 by 300 image gives 1, so it is not reduced.
		int sampleSize = Math.max(options.outWidth / REQUIRED_WIDTH + 1,
		options.outHeight / REQUIRED_HEIGHT + 1);
		
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		
		return BitmapFactory.decodeFile(fileFullPath, options);
	}

	/**
	 * Starts a fresh allItemFiles with the placeholders for list_kind, collects matching files
	 * from the external directory and shows the list for that kind.
	 */
	public void dspList() {

		// A new list is assigned instead of clearing the old one, so the old list is not changed
		// during the rebuild.
		allItemFiles = new ArrayList<File>();

		switch(list_kind){
			case 0:
				// 画像
				allItemFiles.add(null);
				break;
			case 1:
				// 音声
				allItemFiles.add(null);
				allItemFiles.add(null);
				break;
		}

		// The whole app-specific external directory is searched recursively.
		File path = MainThread.this.context.getExternalFilesDir(null);
		searchAllItemFiles(path);

		switch(list_kind){
			case 0:
				// 画像
				// ファイル一覧表示
				dspImageList(1);
				break;
			case 1:
				// 音声
				// ファイル一覧表示
				dspSoundList(2);
				break;
		}

	}

	/**
	 * Loads the picked image downsampled, shows it with back and delete buttons, and reports any
	 * failure in a dialog instead of throwing.
	 */
	public void dspImageViewItem(File p) {
		try {
			// Set before loading, so delfile still names the file if decoding throws.
			delfile = p;
			bitmap = loadBitmapSDCard(p.getPath());

			// inflaterの取得
			inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View v0 = inflater.inflate(R.layout.image_view, null);

			// ImageView の獲得
			ImageView iv = (ImageView) v0.findViewById(R.id.imgV);

			// Bitmap の設定
			iv.setImageBitmap(bitmap);


			((Button) v0.findViewById(R.id.btnRet)).setText("戻る");
			((Button)v0.findViewById(R.id.btnRet)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Rebuilds the list with the current listpos, so the list comes back scrolled
					// near the image just viewed.
					dspImageList(listpos);
				}
			});

			((Button) v0.findViewById(R.id.btnDel)).setText("削除");
			((Button) v0.findViewById(R.id.btnDel)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog deletes delfile, which is the file shown here.
					showDelDialogMessage();
				}
			});

			MainThread.this.context.setContentView(v0);

		} catch (Exception e) {
			showDialogMessage(e.toString());
		}

	}
	
	/**
	 * Starts playback of the picked sound and builds a view with back, delete, volume, seek and
	 * pause controls.
	 */
	public void dspSoundViewItem(File p){

		try {

			// layout_2 を生成
			layout_2 = new LinearLayout(this.context);

			// 縦方向で配置
			layout_2.setOrientation(LinearLayout.VERTICAL);


			delfile = p;

			// The player gets the file path, then is called with code 3 and then code 2; the back
			// button and the delete dialog later call it with code 5 and drop it.
			sp = new SoundPlay(1000);
			sp.setPath(p.getPath());
			sp.play(3);
			sp.play(2);

			// inflaterの取得
			inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View v1 = inflater.inflate(R.layout.sound_view, null);

			((Button) v1.findViewById(R.id.btnRet)).setText("戻る");
			((Button)v1.findViewById(R.id.btnRet)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						sp.play(5);
						sp = null;
					}catch(Exception e){
						e.printStackTrace();
						showDialogMessage(e.toString());
					}

					dspSoundList(listpos);


				}
			});

			((Button) v1.findViewById(R.id.btnDel)).setText("削除");
			((Button) v1.findViewById(R.id.btnDel)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDelDialogMessage();
				}
			});


			((TextView) v1.findViewById(R.id.tvVolume)).setText("〔音量〕");
			((TextView) v1.findViewById(R.id.tvVolume)).setGravity(Gravity.CENTER);
			((TextView) v1.findViewById(R.id.tvVolume)).setEnabled(true);
			((TextView) v1.findViewById(R.id.tvVolume)).setVisibility(View.VISIBLE);

			((TextView) v1.findViewById(R.id.tvFileName)).setText(""+p.getPath());
			((TextView) v1.findViewById(R.id.tvFileName)).setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			((TextView) v1.findViewById(R.id.tvFileName)).setEnabled(true);
			((TextView) v1.findViewById(R.id.tvFileName)).setVisibility(View.VISIBLE);

			((SeekBar) v1.findViewById(R.id.sbVolume)).setEnabled(true);
			((SeekBar) v1.findViewById(R.id.sbVolume)).setVisibility(View.VISIBLE);
			((SeekBar) v1.findViewById(R.id.sbVolume)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					//実装なし
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Converts progress to stream volume against the bar's own maximum, e.g.
					// progress 50 of 100 with volMax 15 gives 7.
					volPos = seekBar.getProgress();
					vol = (volMax*volPos/seekBar.getMax());
					am.setStreamVolume(
							AudioManager.STREAM_MUSIC,
							(int) vol,
							0);
				}
			} );

			// Maps the current volume back onto the bar's range so the bar opens at the current
			// level; the value is stored in volPos as well.
			volPos = (vol*((SeekBar) v1.findViewById(R.id.sbVolume)).getMax()/volMax);
			((SeekBar) v1.findViewById(R.id.sbVolume)).setProgress((int) volPos);

			sbPlaying = (SeekBar) v1.findViewById(R.id.sbPlaying);
			sbPlaying.setEnabled(true);
			sbPlaying.setVisibility(View.VISIBLE);
			sbPlaying.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					//実装なし
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// The seek position is passed on only when the user lifts the finger, not on
					// every progress change.
					sp.setLen(seekBar.getProgress());
				}
			} );
			pause_flg = false;

			btnPause = (Button) v1.findViewById(R.id.btnPause);
			btnPause.setEnabled(true);
			btnPause.setVisibility(View.VISIBLE);
			btnPause.setText("一時停止");
			btnPause.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try{
						// pause_flg tracks the button state: while paused the press calls code 2
						// and shows "一時停止", otherwise it calls code 1 and shows "再生".
						if (pause_flg) {
							pause_flg = false;
							sp.play(2);
							btnPause.setText("一時停止");
						} else {
							pause_flg = true;
							sp.play(1);
							btnPause.setText("再生");
						}
					}catch (Exception e){
						e.printStackTrace();
						showDialogMessage(e.toString());
					}
				}

			});

			layout_2.addView(v1);

			this.context.setContentView(layout_2);


		}catch(Exception e){
			e.printStackTrace();
			showDialogMessage(e.toString());
		}

	}


	/**
	 * Adapter for the image list: position 0 is a header with the file count and an exit button,
	 * and every later position shows one file path.
	 */
	private class ItemSelectAdapterImg extends ArrayAdapter<File> {
		private LayoutInflater inflater = null;
		private int layoutId;
		/**
		 * Position of the row being bound; each file row's click listener copies it into its own
		 * field when the listener is created.
		 */
		private int selFileNum = 0;

		public ItemSelectAdapterImg(Context context, int layoutId) {
			super(context, layoutId);
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.layoutId = layoutId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			// ListView may pass back a view made for a different row, so each branch below sets
			// the text, listener and button visibility it needs.
			if (convertView != null) {
				view = convertView;
			} else {
				view = inflater.inflate(layoutId, null);
			}
			if (position == 0) {
				// Subtracts the single placeholder: three entries in allItemFiles means "2個".
				int num = allItemFiles.size() - 1;
				((TextView) view.findViewById(R.id.tvFileName)).setText("《画像ファイル一覧》 " + num + "個");
				((TextView) view.findViewById(R.id.tvFileName)).setGravity(Gravity.CENTER);
				((TextView) view.findViewById(R.id.tvFileName)).setOnClickListener(null);

				((Button) view.findViewById(R.id.btnRet)).setText("終了");
				((Button)view.findViewById(R.id.btnRet)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MainThread.this.context.finish();
					}
				});
				((Button)view.findViewById(R.id.btnRet)).setEnabled(true);
				((Button)view.findViewById(R.id.btnRet)).setVisibility(View.VISIBLE);
			} else {
				// Recorded just before the listener is built so the listener's field picks up this
				// row's position.
				selFileNum = position;

				((TextView) view.findViewById(R.id.tvFileName)).setGravity(Gravity.LEFT);
				((TextView) view.findViewById(R.id.tvFileName)).setText("  " + allItemFiles.get(position).getPath());
				((TextView) view.findViewById(R.id.tvFileName)).setTextSize(16);
				((TextView) view.findViewById(R.id.tvFileName)).setOnClickListener(new View.OnClickListener() {
					// Copied when the listener is created, because selFileNum is overwritten by
					// every later getView call.
					private int pos = selFileNum; // ポジションはビューが生成された時点のものである必要あり
					@Override
					public void onClick(View v) {
						listpos = pos;
						dspImageViewItem(allItemFiles.get(pos));
					}
				});
				((Button)view.findViewById(R.id.btnRet)).setEnabled(false);
				((Button)view.findViewById(R.id.btnRet)).setVisibility(View.INVISIBLE);
			}
			return view;
		}

	}

	/**
	 * Adapter for the sound list: position 0 is the count and exit row, position 1 is the volume
	 * row, and later positions are files.
	 */
	private class ItemSelectAdapterSnd extends ArrayAdapter<File> {
		private LayoutInflater inflater = null;
		private int layoutId;
		private int selFileNum = 0;

		public ItemSelectAdapterSnd(Context context, int layoutId) {
			super(context, layoutId);
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.layoutId = layoutId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			if (convertView != null) {
				view = convertView;

			} else {
				view = inflater.inflate(layoutId, null);
			}
			if (position == 0) { // snd ファイル数と終了ボタン
				// Subtracts both placeholders: five entries mean three sound files.
				int num = allItemFiles.size() - 2;
				((TextView) view.findViewById(R.id.tvFileName)).setText("《音ファイル》 " + num + "個");
				((TextView) view.findViewById(R.id.tvFileName)).setGravity(Gravity.CENTER);
				((TextView) view.findViewById(R.id.tvFileName)).setEnabled(true);
				((TextView) view.findViewById(R.id.tvFileName)).setOnClickListener(null);
				((TextView) view.findViewById(R.id.tvFileName)).setVisibility(View.VISIBLE);

				((SeekBar) view.findViewById(R.id.sbVolume)).setEnabled(false);
				((SeekBar) view.findViewById(R.id.sbVolume)).setVisibility(View.INVISIBLE);

				((Button) view.findViewById(R.id.btnRet)).setText("終了");
				((Button)view.findViewById(R.id.btnRet)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MainThread.this.context.finish();

					}
				});
				((Button)view.findViewById(R.id.btnRet)).setEnabled(true);
				((Button)view.findViewById(R.id.btnRet)).setVisibility(View.VISIBLE);

			} else if (position == 1) { // snd ボリューム設定
				((TextView) view.findViewById(R.id.tvFileName)).setText("〔音量〕");
				((TextView) view.findViewById(R.id.tvFileName)).setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				((TextView) view.findViewById(R.id.tvFileName)).setEnabled(true);
				((TextView) view.findViewById(R.id.tvFileName)).setOnClickListener(null);
				((TextView) view.findViewById(R.id.tvFileName)).setVisibility(View.VISIBLE);

				((SeekBar) view.findViewById(R.id.sbVolume)).setEnabled(true);
				((SeekBar) view.findViewById(R.id.sbVolume)).setVisibility(View.VISIBLE);
				((SeekBar) view.findViewById(R.id.sbVolume)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						//実装なし
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Same conversion as in the item view: progress scaled against the bar's
						// maximum and sent to the music stream.
						volPos = seekBar.getProgress();

						vol = (volMax*volPos/seekBar.getMax());
						am.setStreamVolume(
								AudioManager.STREAM_MUSIC,
								(int) vol,
								0);
					}
				} );

				// Puts the bar at the current volume each time this row is bound.
				volPos = (vol*((SeekBar) view.findViewById(R.id.sbVolume)).getMax()/volMax);
				((SeekBar) view.findViewById(R.id.sbVolume)).setProgress((int) volPos);


				((Button)view.findViewById(R.id.btnRet)).setEnabled(false);
				((Button)view.findViewById(R.id.btnRet)).setVisibility(View.INVISIBLE);

			} else {
				// Positions 2 and above are files; their rows hide the volume bar and the exit
				// button, which a reused header view may still show.
				selFileNum = position;

				((TextView) view.findViewById(R.id.tvFileName)).setGravity(Gravity.LEFT);
				((TextView) view.findViewById(R.id.tvFileName)).setText("  "+allItemFiles.get(position).getPath());
				((TextView) view.findViewById(R.id.tvFileName)).setTextSize(16);
				((TextView) view.findViewById(R.id.tvFileName)).setOnClickListener(new View.OnClickListener() {
					// Copied when the listener is created so a click opens the row it was bound
					// to, not the last row bound.
					private int pos = selFileNum; // ポジションはビューが生成された時点のものである必要あり
					@Override
					public void onClick(View v) {
						listpos = pos;
						dspSoundViewItem(allItemFiles.get(pos));
					}
				});
				((TextView) view.findViewById(R.id.tvFileName)).setEnabled(true);
				((TextView) view.findViewById(R.id.tvFileName)).setVisibility(View.VISIBLE);

				((SeekBar) view.findViewById(R.id.sbVolume)).setEnabled(false);
				((SeekBar) view.findViewById(R.id.sbVolume)).setVisibility(View.INVISIBLE);

				((Button)view.findViewById(R.id.btnRet)).setEnabled(false);
				((Button)view.findViewById(R.id.btnRet)).setVisibility(View.INVISIBLE);
			}
			return view;
		}

	}

	//---- Option Menu --------------------------------------------------

	public boolean onCreateOptionsMenu(Menu menu) {
		// メニュー登録
		menu.add(Menu.NONE, 1, Menu.NONE, "画像一覧");
		menu.add(Menu.NONE, 2, Menu.NONE, "音一覧");
		menu.add(Menu.NONE, 3, Menu.NONE, "プライバシーポリシー");
		menu.add(Menu.NONE, 4, Menu.NONE, "Example Studio Home Page");
		// Items 1 and 2 switch the file list kind; items 3 and 4 open web pages.
		return true;
	}

	/**
	 * Ids match onCreateOptionsMenu; unknown ids return false so the activity can handle them.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 1:
				// list_kind must be set before dspList, which reads it both for the placeholders
				// and for the extension filter.
				list_kind = 0; // 画像
				dspList();
				return true;
			case 2:
				list_kind = 1; // 音
				dspList();
				return true;
			case 3:

				// 画面を切り替える(WebView)
				MainThread.this.context.setContentView(R.layout.main);
				// The web view only exists after the layout is set, so setContentView must come
				// before findViewById.
				WebView webView = (WebView) MainThread.this.context.findViewById(R.id.webview);
				String url = "https://apps.studio.example/android_appli/ex/privacy_policy.html";
				webView.loadUrl(url);
				return true;
			case 4:

				// 画面を切り替える(WebView)
				MainThread.this.context.setContentView(R.layout.main);
				WebView webView2 = (WebView) MainThread.this.context.findViewById(R.id.webview);
				String url2 = "https://apps.studio.example/home/";
				// Only this page gets JavaScript enabled; the page for item 3 loads with the
				// WebView's default settings.
				webView2.getSettings().setJavaScriptEnabled(true);
				webView2.loadUrl(url2);
				return true;
			default:
				break;
		}
		return false;
	}


	/**
	 * Returning true keeps the menu shown every time it opens.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}
}
