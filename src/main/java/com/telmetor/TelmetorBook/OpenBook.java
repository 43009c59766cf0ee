/*
 * Shows a book stored in the app's assets one page at a time: each page folder holds a picture, a
 * text file per paragraph and a sound per paragraph, and the activity tracks the current page and
 * paragraph in shared fields. Navigation comes from swipes, the seek bar and a page index
 * activity. Each route ends in turnToPage, which loads the page and then calls moveToParagraph to
 * show the current paragraph and, in auto-play mode, play it. Auto-play is a loop: the player's
 * completion listener posts a delayed paragraph change or page turn, those tasks call
 * moveToParagraph again, and it posts the delayed sound task that starts the next playback. After
 * the last paragraph of the last page a closing sound plays, and its completion finishes the
 * activity with RESULT_OK.
 */
package com.telmetor.TelmetorBook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlManager;
import com.adwhirl.AdWhirlTargeting;
import com.softsteel.englishMonarchs.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class OpenBook extends Activity implements AdWhirlLayout.AdWhirlInterface {

	private static final String TAG = "TelmetorBook";

	/**
	 * A fling counts as a swipe only when it moves more than 120 pixels along an axis and its
	 * speed on that axis is above 200 pixels per second.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	private static final int TABLE_PAGES = 1;

	/**
	 * Compared against the book_type integer resource; story books on phones get the book-wide
	 * paragraph tables, while flashcard books move the seek bar by page.
	 */
	private static final int BOOKTYPE_FLASHCARD = 1;
	private static final int BOOKTYPE_STORY = 2;

	/**
	 * Values that getFileNameToPlay writes to userFileSelected, telling whether it chose a user
	 * video, a user audio file or the book's own sound.
	 */
	private static final int MEDIATYPE_NONE = 0;
	private static final int MEDIATYPE_AUDIO = 1;
	private static final int MEDIATYPE_VIDEO = 2;

	AssetManager assetManager;
	int totalPages;
	int totalParagraphs;
	/**
	 * Both numbers count from 1; currentParaNo goes back to 1 whenever a page is turned.
	 */
	int currentPageNo;
	int currentParaNo;

	Button btnReturn;

	MediaPlayer mMediaPlayer;
	private GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;
	AssetFileDescriptor afd;
	ImageView imgLeftImage;
	Animation anim = null;
	Button btnPlay = null;
	Button btnVideoRecord = null;
	Button btnRecord = null;
	Button btnReview = null;
	Button btnStop = null;
	Button btnPageIndex = null;
	SeekBar sbPage;
	TextView tvParagraph;
	TextView tvPageNo;
	TextView tvBookTitle;
	boolean screenDownMusicPlaying = false;
	/**
	 * Set by the completion listener while a delayed page turn or paragraph change is pending, so
	 * the play button can post that step again on resume instead of restarting the sound.
	 */
	boolean postedPageTurn = false;
	boolean postedParaChange = false;
	private Intent openPageIndex;
	/**
	 * Maps a page number to the number of paragraphs on all earlier pages, which is the zero-based
	 * seek bar position of that page's first paragraph.
	 */
	Hashtable<Integer, Integer> pageTable;
	/**
	 * Maps a paragraph number counted across the whole book, starting at 1, to its page and its
	 * paragraph on that page.
	 */
	Hashtable<Integer, ParaIndexType> paraTable;
	int totalBookParagraphs;
	Intent pageTurnAudioIntent;
	boolean playUserVoice = false;
	boolean autoPlay = false;
	boolean recordingMode = false;
	boolean isRecording = false;
	private Handler mHandler;
	/**
	 * Playback position saved when auto-play is paused; seekTo uses it when play resumes with no
	 * pending step.
	 */
	int musicPausePosition;
	int currentlyRecording;
	boolean audioRecordingEnabled = false;
	boolean networkAdEnabled = false;
	boolean textFilesAvailable = false;
	/**
	 * True while onPause has paused auto-play itself, so onResume or onActivityResult clicks play
	 * again and the Paused and Playing toasts stay hidden.
	 */
	boolean systemPausedAudio = false;
	int totalCh;
	int currentChNo;
	/**
	 * Output of getFileNameToPlay; callers set it to MEDIATYPE_NONE before each call because that
	 * method writes it only when it finds a user file.
	 */
	int userFileSelected;
	private int bookType;
	private boolean isTablet = false;
	private boolean isFrontCameraAvailable = false;
	private boolean isMicrophoneAvailable = false;
	String bookTitle = null;
	LinearLayout llMain;
	int currentOrientation;
	boolean chaptersEnabled = false;
	Resources res;
	String bookContentsRootFolder = "bookcontents";
	String globalOrientation = null;
	SharedPreferences sharedPreference;

	/**
	 * Created in onCreate, acquired in onResume and released in onPause, so the screen stays on
	 * only while the book is in front.
	 */
	private PowerManager.WakeLock wl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		res = getResources();
		bookType = res.getInteger(R.integer.book_type);

		sharedPreference = getSharedPreferences(
				"TelmetorUserPreference", MODE_PRIVATE);
		// Each device and user flag defaults to false when the preference file lacks it.
		playUserVoice = sharedPreference.getBoolean("uservoice", false);
		isTablet = sharedPreference.getBoolean("istablet", false);
		isFrontCameraAvailable = sharedPreference.getBoolean(
				"frontcameraavailable", false);
		isMicrophoneAvailable = sharedPreference.getBoolean("micavailable",
				false);

		// Must run before setContentView further down, because Android rejects a window feature
		// requested after the content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		  
        // The orientation comes from a string resource; any value other than Landscape or Portrait
        // leaves the orientation free. onResume applies the same rule again.
        globalOrientation= getString(R.string.global_orientation); 
        if(globalOrientation.equals("Landscape")) {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else if(globalOrientation.equals("Portrait")){
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

		Intent i = getIntent();

		anim = AnimationUtils.loadAnimation(this, R.anim.magnify);

		// Auto-play and recording mode come from the launching intent; together they decide which
		// control buttons stay visible below.
		autoPlay = i.getBooleanExtra("AutoPlay", false);
		recordingMode = i.getBooleanExtra("RecordingMode", false);

		chaptersEnabled = res.getBoolean(R.bool.chaptersenabled);
		if (chaptersEnabled) {
			currentChNo = i.getIntExtra("ChNo", 0);
			bookTitle = i.getStringExtra("BookTitle");
		}

		audioRecordingEnabled = res.getBoolean(R.bool.audio_recording_enabled);
		networkAdEnabled = res.getBoolean(R.bool.network_ad_enabled);
		textFilesAvailable = res.getBoolean(R.bool.text_files_available);

		Log.d(TAG, "autoPlay :" + autoPlay);

		currentlyRecording = 0;

		// Must come after the chapter number is read above, since the prefix adds the chapter
		// folder; with chapters on and chapter 2 it gives bookcontents/ch2.
		bookContentsRootFolder = bookContentFolderPrefix();

		currentOrientation = getResources().getConfiguration().orientation;

		setContentView(R.layout.open_book);

		llMain = findViewById(R.id.llMain);
		btnReturn = findViewById(R.id.btnReturn);
		btnPlay = findViewById(R.id.btnNext);
		btnPageIndex = findViewById(R.id.btnPageIndex);

		btnVideoRecord = findViewById(R.id.btnVideoRecord);
		btnRecord = findViewById(R.id.btnRecord);
		btnReview = findViewById(R.id.btnReview);
		btnStop = findViewById(R.id.btnStop);

		sbPage = findViewById(R.id.sbPage);
		tvParagraph = findViewById(R.id.tvParagraph);
		tvPageNo = findViewById(R.id.tvPageNo);

		// Auto-play keeps only Play visible, recording mode keeps only the record buttons, neither
		// mode hides all five, and both together also hide all five.
		if (autoPlay) {
			btnVideoRecord.setVisibility(View.GONE);
			btnRecord.setVisibility(View.GONE);
			btnReview.setVisibility(View.GONE);
			btnStop.setVisibility(View.GONE);
		}

		if (recordingMode) {
			btnPlay.setVisibility(View.GONE);
		}

		if (!autoPlay && !recordingMode)// if not in auto mode or recording mode
		{
			btnPlay.setVisibility(View.GONE);
			btnVideoRecord.setVisibility(View.GONE);
			btnRecord.setVisibility(View.GONE);
			btnReview.setVisibility(View.GONE);
			btnStop.setVisibility(View.GONE);
		}

		if (!autoPlay)// if not in auto mode
		{
			// In recording mode the video and audio record buttons are hidden when the preferences
			// report no front camera or no microphone.
			if (audioRecordingEnabled && recordingMode) {
				if (!isFrontCameraAvailable) {
					btnVideoRecord.setVisibility(View.GONE);
				}

				if (!isMicrophoneAvailable) {
					btnRecord.setVisibility(View.GONE);
				}
			}
		}

		int paraTextFontSize;
		int titleTextFontSize;
		if (isTablet) {
			paraTextFontSize = res.getInteger(R.integer.para_text_font_size);
			titleTextFontSize = res.getInteger(R.integer.title_text_font_size);
		} else {
			paraTextFontSize = res
					.getInteger(R.integer.para_text_font_size_phone);
			titleTextFontSize = res
					.getInteger(R.integer.title_text_font_size_phone);
		}
		tvParagraph.setTextSize(paraTextFontSize);
		Typeface tf = Typeface.create(
				getString(R.string.para_text_font_name), Typeface.NORMAL);
		tvParagraph.setTypeface(tf);

		// On tablets turnToPage gives each paragraph its own view in the right-hand container, so
		// the single paragraph view is not used.
		if (isTablet) {
			tvParagraph.setVisibility(View.GONE);
		}

		tvBookTitle = findViewById(R.id.tvBookTitle);
		tvBookTitle.setTextSize(titleTextFontSize);
		tvBookTitle.setTypeface(tf);
		if (!isTablet && currentOrientation == Configuration.ORIENTATION_LANDSCAPE)//
		{
			llMain.setBackgroundColor(Color.WHITE);
			tvBookTitle.setBackgroundColor(Color.WHITE);
		}

		if (chaptersEnabled)
			tvBookTitle.setText(bookTitle);

		imgLeftImage = findViewById(R.id.imgvwLeftImage);
		mHandler = new Handler();

		/* adwhirl start */

		AdWhirlManager.setConfigExpireTimeout(1000L * 60L * 5L); // 5 minutes
		AdWhirlTargeting.setAge(18);
		AdWhirlTargeting.setGender(AdWhirlTargeting.Gender.MALE);
		AdWhirlTargeting.setKeywords("books kids fun");
		AdWhirlTargeting.setPostalCode("94123");
		AdWhirlTargeting.setTestMode(false);

		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				"YOUR_ADWHIRL_SDK_KEY");

		// Creating the layout parameters. Note: it's also possible to use
		// FrameLayout.LayoutParams
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		int diWidth = 480;
		int diHeight = 75;
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		// Density is cut to an int, so a density of 1.5 gives 1 and the ad stays at most 480 by
		// 75, while 2.0 gives 960 by 150.
		int density = (int) displayMetrics.density;

		adWhirlLayout.setAdWhirlInterface(this);
		adWhirlLayout.setMaxWidth(diWidth * density);
		adWhirlLayout.setMaxHeight(diHeight * density);

		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		RelativeLayout adContainer = findViewById(R.id.rlAd);
		adContainer.setGravity(Gravity.CENTER_HORIZONTAL);
		adContainer.addView(adWhirlLayout, adWhirlLayoutParams);
		adContainer.invalidate();

		/* adwhirl end */

		// Gesture detection
		gestureDetector = new GestureDetector(new SwipeGestureListener());
		gestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};

		assetManager = getAssets();
		mMediaPlayer = new MediaPlayer();
		// Service intent for the page-turn sound named by the pageturnmusic resource; turnToPage
		// restarts it on each page turn that asks for sound.
		pageTurnAudioIntent = new Intent(getApplicationContext(),
				AudioService.class);
		Bundle b = new Bundle();
		b.putString("MusicFileName", getString(R.string.pageturnmusic));
		pageTurnAudioIntent.putExtras(b);

		// The page count must be known before the summary tables are built and before the seek bar
		// range is set.
		totalPages = getPagesCountOfChapter();

		// Perform page Summary

		if (!isTablet && bookType == BOOKTYPE_STORY) {
			// On phones a story moves paragraph by paragraph across the whole book, so the tables
			// linking book-wide paragraph numbers to page positions are built once here.
			paraTable = new Hashtable<Integer, ParaIndexType>();
			pageTable = new Hashtable<Integer, Integer>();
			performPageSummary();
		}

		// Only the page number survives recreation; turnToPage sets the paragraph back to 1.
		if (savedInstanceState == null)
			currentPageNo = 1;
		else
			// get it off bundle
			currentPageNo = savedInstanceState.getInt("currentPageNo");

		// Phone books that are not flashcards spread the seek bar over every paragraph in the
		// book, and the rest over pages; both use zero-based positions, so a 10-page flashcard
		// book gets a maximum of 9.
		if (!isTablet && bookType != BOOKTYPE_FLASHCARD)
			sbPage.setMax(totalBookParagraphs - 1);
		else
			sbPage.setMax(totalPages - 1);

		sbPage.setProgress(currentPageNo - 1);

		if (autoPlay)
			btnPlay.setText("Pause");

		PowerManager pm = (PowerManager) this
				.getSystemService(Context.POWER_SERVICE);
		// The wake lock is only created here; onResume acquires it.
		wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "DoNotDimScreen");

		openPageIndex = new Intent(this.getApplicationContext(), PageIndex.class);
		addEvents();
		// Opens the start page with the page-turn sound; it needs the views, tables and listeners
		// set up above.
		turnToPage(currentPageNo, true);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancels pending page and paragraph changes and paragraph sounds so they do not run after
		// the activity is gone.
		mHandler.removeCallbacks(delayedParaChangeTask);
		mHandler.removeCallbacks(delayedTurnPageTask);
		mHandler.removeCallbacks(delayedPlayParaAudioTask);
		mMediaPlayer.stop();
		mMediaPlayer.reset();
		mMediaPlayer.release();
		unbindDrawables(findViewById(R.id.llMain));
		System.gc();

		Log.d(TAG, "onDestroy complete");

	}

	/**
	 * Walks the view tree depth first, detaching each background drawable's callback and then
	 * removing the children of each group.
	 */
	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops any page-turn sound before the activity leaves the screen.
		stopService(pageTurnAudioIntent);

		systemPausedAudio = false;
		// autoPlay is still true here, so the click runs the pause branch; the flag is set first
		// so that branch shows no toast.
		if (autoPlay) {
			systemPausedAudio = true;
			btnPlay.performClick();
		}

		// Balances the acquire in onResume.
		wl.release();
	}

	@Override
	protected void onResume() {
		
		if(globalOrientation.equals("Landscape")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else if(globalOrientation.equals("Portrait")){
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
		
		super.onResume();

		wl.acquire();

		// Undoes the pause made in onPause by clicking play again, which now runs the resume
		// branch because autoPlay became false.
		if (systemPausedAudio) {
			btnPlay.performClick();
			systemPausedAudio = false;
		}

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
		savedInstanceState.putInt("currentPageNo", currentPageNo);
		super.onSaveInstanceState(savedInstanceState);
	}

	private void playMusic(String fileName) {
		try {
			Log.v(TAG, "playing system voice - " + fileName);
			// reset puts the player back in the idle state, the only state that accepts
			// setDataSource, so this works whether or not a sound was playing.
			mMediaPlayer.reset();
			// A user recording is named by its full path; the book's own sounds are assets.
			if (new File(fileName).isAbsolute()) {
				mMediaPlayer.setDataSource(fileName);
			} else {
				afd = assetManager.openFd(fileName);
				mMediaPlayer.setDataSource(afd.getFileDescriptor(),
						afd.getStartOffset(), afd.getLength());
				afd.close();
			}
			// prepare blocks until the sound is ready; on an IOException the trace is printed and
			// the player is not started, so no completion event follows and auto-play does not
			// move on from this paragraph.
			mMediaPlayer.prepare();
			mMediaPlayer.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows page pg: updates the label and seek bar, sets paragraph 1, counts the page's
	 * paragraphs, loads page.png, may restart the page-turn sound, rebuilds the tablet paragraph
	 * views and ends with moveToParagraph(false).
	 */
	private void turnToPage(int pg, boolean playMusic) {

		Log.v(TAG, "In turnToPage........" + pg);
		tvPageNo.setText("Page " + Integer.toString(pg) + "/"
				+ Integer.toString(totalPages));

		currentParaNo = 1;

		// On phones the seek bar goes to the page's first book-wide paragraph from pageTable; with
		// 3 paragraphs on page 1, page 2 maps to position 3.
		if (!isTablet && bookType != BOOKTYPE_FLASHCARD) {
			Integer i = pageTable.get(pg);
			sbPage.setProgress(i);
		} else {
			sbPage.setProgress(pg - 1);
		}

		currentPageNo = pg;

		// totalParagraphs must be set before the tablet views are built and before
		// moveToParagraph, since both loop up to it.
		totalParagraphs = getParaCountForPage(pg);

		try {

			InputStream is = assetManager.open(bookContentsRootFolder
					+ "/page" + pg + "/page.png");
			Bitmap bmp = BitmapFactory.decodeStream(is);
			is.close();
			imgLeftImage.setImageBitmap(bmp);
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (playMusic) {
			stopService(pageTurnAudioIntent);
			startService(pageTurnAudioIntent);
		}

		if (isTablet && bookType == BOOKTYPE_STORY) {

			// Removes the previous page's paragraph views, which carry Integer tags equal to their
			// paragraph number. No tag exceeds the container's child count.
			int childCount = ((LinearLayout) findViewById(R.id.main_right_container)).getChildCount();
			for (int i = 0; i <= childCount; i++) {
				LinearLayout ll_main_right_container = findViewById(R.id.main_right_container);
				TextView tv = ll_main_right_container
						.findViewWithTag(i);
				if (tv != null)
					ll_main_right_container.removeView(tv);

			}

			// One view per paragraph, tagged with its number, so moveToParagraph can find it to
			// recolour and the click handler can read which paragraph was chosen.
			for (int paraIndex = 1; paraIndex <= totalParagraphs; paraIndex++) {

				String s = ReadFile(bookContentsRootFolder + "/page"
						+ currentPageNo + "/p" + paraIndex + ".txt");

				LinearLayout ll_main_right_container = findViewById(R.id.main_right_container);

				ViewGroup.LayoutParams lparams = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);

				TextView tv = new TextView(this);
				tv.setTag(paraIndex);
				tv.setLayoutParams(lparams);
				tv.setTextColor(Color.BLACK);
				tv.setSingleLine(false);
				tv.setText(s);
				tv.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (isRecording) {
							Toast.makeText(getApplicationContext(),
									"Recording in progress.", 500).show();

						} else {

							int tag = ((Integer) v.getTag()).intValue();
							Log.v(TAG,
									"onClick of textView set cuurentParaNo........"
											+ currentParaNo);
							// Choosing a paragraph makes it current; moveToParagraph(true) plays
							// its sound at once, but only in auto-play.
							currentParaNo = tag;
							moveToParagraph(true);
						}

					}
				});

				int paraTextFontSize = res
						.getInteger(R.integer.para_text_font_size);
				tv.setTextSize(paraTextFontSize);
				Typeface tf = Typeface.create(
						getString(R.string.para_text_font_name), Typeface.NORMAL);
				tv.setTypeface(tf);

				tv.setBackgroundColor(Color.WHITE);

				ll_main_right_container.addView(tv);

			}

		}

		moveToParagraph(false);
	}

	/**
	 * Shows the current paragraph and, in auto-play, starts its sound now when
	 * playMusicImmediately is true or after 200 ms when it is false.
	 */
	private void moveToParagraph(boolean playMusicImmediately) {

		Log.v(TAG, "In moveToParagraph........" + currentParaNo);
		Log.v(TAG, "In moveToParagraph........ currentPageNo= " + currentPageNo);
		if (!isTablet && bookType == BOOKTYPE_STORY) {
			Integer i = pageTable.get(currentPageNo);
			Log.d(TAG, " i... " + i);
			// Position is the page's first book-wide paragraph plus the paragraph minus 1; page 2,
			// paragraph 2 with 3 paragraphs on page 1 gives 4. Setting it from code reaches the
			// seek bar listener with fromUser false, so navigation does not run again.
			sbPage.setProgress(i + currentParaNo - 1);

		}

		if (textFilesAvailable) {
			if (bookType == BOOKTYPE_FLASHCARD
					|| (bookType == BOOKTYPE_STORY && !isTablet)) {
				String s = ReadFile(bookContentsRootFolder + "/page"
						+ currentPageNo + "/p" + currentParaNo + ".txt");
				tvParagraph.setText(s);
				tvParagraph.setVisibility(View.VISIBLE);
			}

			// Colours the current paragraph blue and every other paragraph on the page black.
			if (isTablet && bookType == BOOKTYPE_STORY) {
				LinearLayout ll_main_right_container;
				TextView tv;
				for (int paraIndex = 1; paraIndex <= totalParagraphs; paraIndex++) {

					ll_main_right_container = findViewById(R.id.main_right_container);
					tv = ll_main_right_container
							.findViewWithTag(paraIndex);

					if (paraIndex == currentParaNo) {
						tv.setTextColor(Color.BLUE);
					} else {
						tv.setTextColor(Color.BLACK);
					}

				}

			}
		}

		// Both immediate branches play the same file; user actions ask for immediate play, while
		// page turns and the auto-advance tasks use the delay.
		if (autoPlay) {
			if (playMusicImmediately) {
				Log.v(TAG, "moveToParagraph - PlayAudio Immediate");
				userFileSelected = MEDIATYPE_NONE;
				String sound = getFileNameToPlay(playUserVoice);
				if (userFileSelected == MEDIATYPE_AUDIO
						|| userFileSelected == MEDIATYPE_VIDEO) {
					playMusic(sound);
				} else {
					playMusic(sound);
				}

			} else {
				Log.d(TAG, "moveToParagraph - PlayAudio Delayed");
				// Removing a pending task first keeps at most one sound task queued, so quick
				// changes play only the last paragraph reached.
				mHandler.removeCallbacks(delayedPlayParaAudioTask);
				mHandler.postDelayed(delayedPlayParaAudioTask, 200L);
			}
		}

	}

	/**
	 * Counts entries in the page folder that end with the text suffix when text files exist, or
	 * else the audio suffix; only the file name is lower-cased. A folder that cannot be listed
	 * gives 0.
	 */
	private int getParaCountForPage(int pageNo) {
		System.out.println("In getParaCountForPage........" + pageNo);
		int count = 0;
		String suffix = getString(R.string.audiofiletype);

		if (textFilesAvailable)
			suffix = ".txt";

		String[] files;

		try {

			files = assetManager
					.list(bookContentsRootFolder + "/page" + pageNo);

			for (int i = 0; i < files.length; i++) {
				if (files[i].toLowerCase().endsWith(suffix))
					count++;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		Log.d(TAG, "In getParaCountForPage...count=" + count);

		return count;
	}

	/**
	 * Wires the buttons, seek bar and player completion; it needs mMediaPlayer and the views
	 * created earlier in onCreate.
	 */
	private void addEvents() {

		btnReturn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (isRecording) {
					Toast.makeText(getApplicationContext(),
							"Recording in progress.", 500).show();

				} else {
					// finished with the book , return to home screen
					v.startAnimation(anim);
					mMediaPlayer.stop();
					mMediaPlayer.reset();
					setResult(RESULT_OK);
					finish();
				}

			}
		});

		// Sends the page count, current page, chapter and title to the index screen; its answer
		// comes back in onActivityResult.
		btnPageIndex.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				v.startAnimation(anim);

				Bundle b = new Bundle();
				b.putInt("TotalPages", totalPages);
				b.putInt("CurrentPage", currentPageNo);
				b.putInt("TableType", TABLE_PAGES);
				b.putInt("ChNo", currentChNo);
				b.putString("BookTitle", bookTitle);
				openPageIndex.putExtras(b);
				startActivityForResult(openPageIndex, 0);

			}
		});

		// The play button gets a handler only when the activity starts in auto-play, so
		// performClick elsewhere does something only in that case.
		if (autoPlay) {
			btnPlay.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (autoPlay) {
						// autoPlay is true here, so this branch always switches to paused.
						autoPlay = !autoPlay;
						if (!systemPausedAudio)
							Toast.makeText(getApplicationContext(), "Paused",
									500).show();
						btnPlay.setText("Play");
						// The position is saved only if sound is playing; cancelled steps keep
						// their posted flags so resume can post them again.
						if (mMediaPlayer.isPlaying()) {
							musicPausePosition = mMediaPlayer
									.getCurrentPosition();
							mMediaPlayer.pause();
						}

						if (postedParaChange)
							mHandler.removeCallbacks(delayedParaChangeTask);

						if (postedPageTurn)
							mHandler.removeCallbacks(delayedTurnPageTask);

					} else {

						autoPlay = !autoPlay;
						if (!systemPausedAudio)
							Toast.makeText(getApplicationContext(), "Playing",
									500).show();
						btnPlay.setText("Pause");
						// With no step pending, the paused sound resumes where it stopped; with a
						// step pending, that step is posted again with its full delay.
						if (!postedParaChange && !postedPageTurn) {
							mMediaPlayer.seekTo(musicPausePosition);
							mMediaPlayer.start();
						}

						if (postedParaChange) {
							mHandler.removeCallbacks(delayedParaChangeTask);
							mHandler.postDelayed(delayedParaChangeTask,
									res.getInteger(R.integer.interpara_delay));
						}

						if (postedPageTurn) {
							mHandler.removeCallbacks(delayedTurnPageTask);
							mHandler.postDelayed(delayedTurnPageTask,
									res.getInteger(R.integer.interpage_delay));
						}
					}
				}
			});
		}

		sbPage.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			// The 1-based position is a page number on tablets and flashcards, and otherwise a
			// book-wide paragraph number mapped through paraTable; in the earlier example,
			// progress 4 gives 5, which is page 2, paragraph 2. Only user drags navigate.
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

				int seekedPageNo = seekBar.getProgress() + 1;

				if (fromUser) {
					if (isTablet || bookType == BOOKTYPE_FLASHCARD) {
						turnToPage(seekedPageNo, false);
					} else {

						ParaIndexType p = paraTable.get(seekedPageNo);
						turnToPage(p.pageNo, false);
						currentParaNo = p.paraNo;
						// turnToPage resets the paragraph to 1, so the mapped paragraph is set
						// after it and shown again.
						moveToParagraph(false);

					}

				}

			}
		});

		// Drives auto-play; the cases are tested in order, so the closing-sound check comes before
		// the end-of-book and end-of-page tests.
		mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				Log.v(TAG, "OnCompletionListener");
				if (!autoPlay) {
					Log.v(TAG, "Returning as auto play is off");
					return;
				}

				// The closing sound has just finished, so the book ends and control returns to the
				// caller.
				if (screenDownMusicPlaying) {
					setResult(RESULT_OK);
					finish();
				} else if (currentPageNo == totalPages
						&& currentParaNo == totalParagraphs) {
					// The flag marks the closing sound so that its own completion takes the first
					// branch.
					screenDownMusicPlaying = true;
					playMusic(getString(R.string.screendownmusic));
				} else if (currentParaNo == totalParagraphs) {
					// At the end of a page a page turn is posted after the interpage delay; the
					// two flags record which step is pending for the play button.
					postedPageTurn = true;
					postedParaChange = false;
					mHandler.removeCallbacks(delayedTurnPageTask);
					mHandler.postDelayed(delayedTurnPageTask,
							res.getInteger(R.integer.interpage_delay));
				} else if (currentParaNo < totalParagraphs) {
					postedParaChange = true;
					postedPageTurn = false;
					mHandler.removeCallbacks(delayedParaChangeTask);
					mHandler.postDelayed(delayedParaChangeTask,
							res.getInteger(R.integer.interpara_delay));
				}

			}
		});

	}

	/**
	 * Runs 200 ms after moveToParagraph(false); every branch plays the chosen file and they differ
	 * only in the log line. If auto-play was paused in the meantime, the sound is paused right
	 * after it starts, so it stays loaded but silent.
	 */
	private Runnable delayedPlayParaAudioTask = new Runnable() {
		public void run() {

			userFileSelected = MEDIATYPE_NONE;
			String sound = getFileNameToPlay(playUserVoice);
			Log.v(TAG, "delayedPlayParaAudioTask - " + sound);
			if (userFileSelected == MEDIATYPE_AUDIO) {
				Log.v(TAG, "User Audio - " + sound);
				playMusic(sound);
			} else if (userFileSelected == MEDIATYPE_VIDEO) {
				Log.v(TAG, "User Video - " + sound);
				playMusic(sound);
			} else {
				Log.v(TAG, "System voice - " + sound);
				playMusic(sound);
			}

			if (!autoPlay)
				mMediaPlayer.pause();
		}
	};

	/**
	 * The completion listener posts this only while the paragraph is below the page's count, so
	 * the increment stays in range.
	 */
	private Runnable delayedParaChangeTask = new Runnable() {
		public void run() {
			postedParaChange = false;
			currentParaNo++;
			moveToParagraph(false);

		}
	};

	/**
	 * Checks the page bound itself, so on the last page it does nothing.
	 */
	private Runnable delayedTurnPageTask = new Runnable() {
		public void run() {
			if (currentPageNo < totalPages) {
				postedPageTurn = false;
				currentPageNo++;
				turnToPage(currentPageNo, true);
			}

		}
	};

	/**
	 * Reads a whole asset one byte at a time, and each byte becomes one char, so the text is read
	 * as single-byte characters. If opening or reading fails, whatever was read so far is
	 * returned, which is an empty string when the open fails.
	 */
	public String ReadFile(String filename) {
		String s = "";
		InputStream is;
		try {

			System.out.println("__________" + filename);
			is = assetManager.open(filename);

			int chValue;

			while ((chValue = is.read()) != -1) {
				s = s + (char) chValue;

			}
			is.close();

		} catch (IOException e) {

			e.printStackTrace();
		}

		return s;
	}

	/**
	 * Counts the entries in the content root whose lower-cased name starts with page; those are
	 * taken as the page folders page1 to pageN.
	 */
	private int getPagesCountOfChapter() {
		int count = 0;
		String prefix = "page";

		String[] files;
		try {
			files = assetManager.list(bookContentsRootFolder);

			for (int i = 0; i < files.length; i++) {

				if (files[i].toLowerCase().startsWith(prefix)) {
					count++;

				}
			}
		} catch (IOException e) {

			e.printStackTrace();
		}

		return count;

	}

	/**
	 * Both stop at the ends of the book, so moving past the first or last page does nothing; each
	 * turn plays the page-turn sound.
	 */
	public void moveToNextPage() {
		if (currentPageNo < totalPages) {

			currentPageNo++;
			turnToPage(currentPageNo, true);
		}
	}

	public void moveToPrevPage() {
		if (currentPageNo > 1) {

			currentPageNo--;
			turnToPage(currentPageNo, true);
		}
	}

	/**
	 * Without chapters the root is bookcontents; with chapters, the chapter number from the intent
	 * is added.
	 */
	public String bookContentFolderPrefix() {
		String prefix = "bookcontents";

		if (chaptersEnabled) {
			prefix = prefix + "/ch" + Integer.toString(currentChNo);
		}

		return prefix;
	}

	/**
	 * User recordings sit on external storage under the author name, book title, data and the
	 * content path; getFileNameToPlay adds the page folder and file name.
	 */
	public String userFilesFolderPrefix() {

		String directoryName = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		String prefix = directoryName + "/" + getString(R.string.author_name)
				+ "/" + getString(R.string.book_title) + "/data/"
				+ bookContentsRootFolder;

		return prefix;
	}

	/**
	 * Touches that reach the activity itself go to the swipe detector.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	/**
	 * A place in the book as a page number and a paragraph within that page; paraTable stores
	 * these as its values.
	 */
	class ParaIndexType {
		public ParaIndexType(Integer pg, Integer p) {
			pageNo = pg;
			paraNo = p;
		}

		Integer pageNo;
		Integer paraNo;
	}

	/**
	 * Turns flings into navigation; the horizontal and vertical tests are separate, so one
	 * diagonal fling can move twice.
	 */
	class SwipeGestureListener extends SimpleOnGestureListener {

		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			try {

				if (isRecording) {
					Toast.makeText(getApplicationContext(),
							"Recording in progress.", 500).show();
					return false;
				}

				// horizontal swipe
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

					// A fling to the left moves forward: tablets turn a page, and phones step one
					// paragraph, moving to the next page only from the last paragraph.
					if (isTablet) {
						moveToNextPage();
					} else {

						if (currentParaNo == totalParagraphs)
							moveToNextPage();
						else if (currentParaNo < totalParagraphs) {
							currentParaNo++;
							moveToParagraph(true);
						}
					}

				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

					// A fling to the right moves back: tablets go back a page, and phones step
					// back one paragraph.
					if (isTablet) {
						moveToPrevPage();

					} else {

						if (currentParaNo == 1 && currentPageNo > 1) {
							moveToPrevPage();
							// moveToPrevPage reset the paragraph and updated totalParagraphs for
							// the new page, so this selects that page's last paragraph. On page 1,
							// paragraph 1 there is nothing before, so the swipe stays there.
							currentParaNo = totalParagraphs;
							moveToParagraph(true);
						} else if (currentParaNo > 1) {
							currentParaNo--;
							moveToParagraph(true);
						}
					}

				}

				// vertical swipe

				if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
					// An upward fling moves to the next paragraph and a downward one to the
					// previous; neither crosses a page boundary.
					Log.d(TAG, "top");
					if (currentParaNo < totalParagraphs) {
						currentParaNo++;
						moveToParagraph(true);
					}
				} else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
					Log.d(TAG, "bottom");
					if (currentParaNo > 1) {
						currentParaNo--;
						moveToParagraph(true);

					}
				}

			} catch (Exception e) {
				// nothing
			}
			// Always returns false; any exception thrown during navigation is swallowed by the
			// catch above.
			return false;
		}

	}

	/**
	 * Required by the ad interface; no generic ad event is handled.
	 */
	@Override
	public void adWhirlGeneric() {

	}

	/**
	 * Android calls this before onResume, so clearing systemPausedAudio here keeps onResume from
	 * clicking play a second time. With RESULT_OK it jumps to the returned page without the turn
	 * sound, and a missing SeekPageNo means page 1.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		Log.v(TAG, "In onActivityResult ......");

		if (systemPausedAudio) {
			btnPlay.performClick();
			systemPausedAudio = false;
		}

		if (resultCode == RESULT_OK) {
			currentPageNo = data.getIntExtra("SeekPageNo", 1);
			turnToPage(currentPageNo, false);
		}
	}

	/**
	 * Builds the asset path for the current page and paragraph, such as bookcontents/page3/p2 plus
	 * the audio suffix. With user voice on, a recorded v2.mp4 and then an r2.wav in that page's
	 * user folder take precedence, and userFileSelected reports which one was found.
	 */
	private String getFileNameToPlay(boolean userVoice) {
		Log.v(TAG, "In getFileNameToPlay ");

		String suffix = getString(R.string.audiofiletype);
		String sound = bookContentsRootFolder + "/page" + currentPageNo + "/p"
				+ currentParaNo + suffix;
		if (userVoice) {
			String directoryName = userFilesFolderPrefix() + "/page"
					+ currentPageNo + "/";
			String fileName = directoryName + "v" + currentParaNo + ".mp4";
			File file = new File(fileName);
			boolean exists = file.exists();
			Log.v(TAG, " Video file existance check - " + fileName);
			if (exists) {
				sound = fileName;
				userFileSelected = MEDIATYPE_VIDEO;
				Log.v(TAG, "User Video found - " + fileName);
			} else {
				fileName = directoryName + "r" + currentParaNo + ".wav";
				file = new File(fileName);
				exists = file.exists();
				Log.v(TAG, " Audio file existance check - " + fileName);
				if (exists) {
					sound = fileName;
					userFileSelected = MEDIATYPE_AUDIO;
					Log.v(TAG, "User Audio found - " + fileName);
				}
			}
		}

		return sound;

	}

	/**
	 * Builds both tables in one pass; pages with 3 and 2 paragraphs give pageTable {1:0, 2:3},
	 * paraTable keys 1 to 5 mapping to (1,1) through (2,2), and totalBookParagraphs 5.
	 */
	private void performPageSummary() {
		Log.d(TAG, "In performPageSummary... ");
		totalBookParagraphs = 0;

		for (int pg = 1; pg <= totalPages; pg++) {
			Log.d(TAG, "pageTable PUT... (" + pg + ","
					+ totalBookParagraphs + ")");
			// Stored before this page's count is added, so the value is the number of paragraphs
			// before the page.
			pageTable.put(pg, totalBookParagraphs);

			int paraCount = getParaCountForPage(pg);

			Log.d(TAG, "In totalBookParagraphs (pg=" + pg + ")"
					+ totalBookParagraphs);

			for (int para = 1; para <= paraCount; para++) {
				paraTable.put(totalBookParagraphs + para, new ParaIndexType(pg,
						para));

			}
			totalBookParagraphs += paraCount;
		}
	}
}
