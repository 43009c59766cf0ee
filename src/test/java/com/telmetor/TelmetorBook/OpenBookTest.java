/*
 * Drives OpenBook through BookHost under Robolectric and checks what the reader sees and hears:
 * page label, paragraph text and seek bar position after swipes, drags and the page index round
 * trip; read-to-me timing; pausing; the tablet layout; user recordings; and recreation. assertAt
 * is the shared check. It ties a 1-based page and paragraph to the shown text and to the seek
 * bar's flat paragraph index. Sounds are checked as the ordered names BookHost collects.
 */
package com.telmetor.TelmetorBook;

import static android.app.Activity.RESULT_OK;
import static com.telmetor.TelmetorBook.BookHost.idleUntil;
import static com.telmetor.TelmetorBook.BookHost.launch;
import static com.telmetor.TelmetorBook.BookHost.sounds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.softsteel.englishMonarchs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OpenBookTest {

	/** The sample book's paragraphs, and the seek bar index of each page's first one. */
	private static final String[][] TEXT = {
			{ "Mia has a red kite.", "She runs up the hill with it.", "The wind pulls the kite up high." },
			{ "A grey cloud comes by.", "The kite says hello to the cloud." },
			{ "The cloud gives the kite a drop of rain.", "Mia and her kite go home for tea.",
					"Mum makes hot tea and toast.", "Mia tells Mum about the cloud.", "The rain taps on the window.",
					"The kite sleeps on the wall.", "Mia sleeps in her warm bed.", "Tomorrow they will fly again." } };
	/**
	 * These are running counts of the paragraphs before each page: 0, then 3, then 3+2=5. The last
	 * paragraph is therefore at 5+8-1=12, the seek bar's max.
	 */
	private static final int[] FIRST = { 0, 3, 5 };

	/**
	 * Page 2, paragraph 2 expects the label "Page 2/3" and progress 3+2-1=4.
	 */
	private static void assertAt(OpenBook book, int page, int para) {
		assertEquals("Page " + page + "/3", book.tvPageNo.getText().toString());
		assertEquals(TEXT[page - 1][para - 1], book.tvParagraph.getText().toString());
		assertEquals(FIRST[page - 1] + para - 1, book.sbPage.getProgress());
	}

	/**
	 * Feeds down, move and up events 20 ms apart straight to the activity's onTouchEvent, making a
	 * quick gesture of dx, dy pixels from 300,300. A negative dx is a leftward swipe.
	 */
	private static void fling(OpenBook book, float dx, float dy) {
		long t = SystemClock.uptimeMillis();
		book.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
		book.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 300 + dx / 2, 300 + dy / 2, 0));
		book.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 300 + dx, 300 + dy, 0));
	}

	/**
	 * A programmatic setProgress reports fromUser false, so the listener is called again by hand
	 * with fromUser true, as a finger drag would.
	 */
	private static void drag(OpenBook book, int progress) {
		book.sbPage.setProgress(progress);
		shadowOf(book.sbPage).getOnSeekBarChangeListener().onProgressChanged(book.sbPage, progress, true);
	}

	@Test
	public void opensOnPageOneWithThePageTurnSound() throws Exception {
		// The arguments are autoPlay, recordingMode, userVoice, tablet and sound length in ms.
		// With autoPlay off, no paragraph sound plays.
		OpenBook book = launch(false, false, false, false, 1000).get();
		assertAt(book, 1, 1);
		// The left image must be decoded into a bitmap, not merely set.
		assertNotNull(((BitmapDrawable) book.imgLeftImage.getDrawable()).getBitmap());
		// Thirteen .txt paragraphs; the .wav files beside them are not counted.
		assertEquals(12, book.sbPage.getMax());

		// Robolectric only records startService, so the page-turn service is built and started by
		// hand to hear it.
		Intent turn = shadowOf(book.getApplication()).getNextStartedService();
		ServiceController<AudioService> service = Robolectric.buildService(AudioService.class, turn).create()
				.startCommand(0, 1);
		MediaPlayer player = service.get().mMediaPlayer;
		assertEquals(List.of("pageturn.wav"), sounds);
		assertTrue(player.isPlaying());
		service.destroy();
		// Destroying the service releases its player, which leaves it in END.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void swipesStepThroughParagraphsAndPages() throws Exception {
		OpenBook book = launch(false, false, false, false, 1000).get();
		fling(book, 200, 0); // back on the book's first paragraph
		assertAt(book, 1, 1);
		// Left or up steps forward and right or down steps back. A forward step from page 1,
		// paragraph 3 crosses to page 2, paragraph 1, and a backward step returns.
		fling(book, -200, 0);
		assertAt(book, 1, 2);
		fling(book, 0, -200);
		assertAt(book, 1, 3);
		fling(book, -200, 0);
		assertAt(book, 2, 1);
		fling(book, 200, 0);
		assertAt(book, 1, 3);
		fling(book, 0, 200);
		assertAt(book, 1, 2);
	}

	@Test
	public void seekBarDragJumpsToThatParagraphOfTheBook() throws Exception {
		OpenBook book = launch(false, false, false, false, 1000).get();
		// Progress 4 is one past FIRST[1]=3, so page 2, paragraph 2.
		drag(book, 4);
		assertAt(book, 2, 2);
	}

	@Test
	public void pageIndexTurnsToThePagePickedAndBackLeavesThePage() throws Exception {
		OpenBook book = launch(false, false, false, false, 1000).get();
		book.btnPageIndex.performClick();
		// Robolectric does not pass results between activities, so the index is built from the
		// intent the book asked to start, and its result is handed back with receiveResult.
		Intent index = shadowOf(book).getNextStartedActivityForResult().intent;
		PageIndex pages = Robolectric.buildActivity(PageIndex.class, index).setup().get();
		ListView list = pages.getListView();
		assertEquals(3, list.getCount());
		assertEquals("Page 3", list.getItemAtPosition(2));
		// Page 1 is current, so row 0 is checked.
		assertEquals(0, list.getCheckedItemPosition());
		list.performItemClick(null, 2, 2);
		assertTrue(pages.isFinishing());
		shadowOf(book).receiveResult(index, shadowOf(pages).getResultCode(), shadowOf(pages).getResultIntent());
		assertAt(book, 3, 1);

		book.btnPageIndex.performClick();
		index = shadowOf(book).getNextStartedActivityForResult().intent;
		pages = Robolectric.buildActivity(PageIndex.class, index).setup().get();
		// Back leaves no result intent, and the book must stay on page 3.
		pages.onBackPressed();
		assertNull(shadowOf(pages).getResultIntent());
		shadowOf(book).receiveResult(index, shadowOf(pages).getResultCode(), null);
		assertAt(book, 3, 1);
	}

	@Test
	public void returnClosesTheBook() throws Exception {
		ActivityController<OpenBook> controller = launch(false, false, false, false, 1000);
		OpenBook book = controller.get();
		book.btnReturn.performClick();
		assertTrue(book.isFinishing());
		assertEquals(RESULT_OK, shadowOf(book).getResultCode());
		// Tearing the activity down must release the book's own player.
		controller.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(book.mMediaPlayer).getState());
	}

	@Test
	public void readToMeReadsTheWholeBookThenClosesAfterTheClosingSound() throws Exception {
		// Sounds last 500 ms here, and all times below are counted from launch.
		OpenBook book = launch(true, false, false, false, 500).get();
		idleUntil(199);
		assertTrue(sounds.isEmpty());
		idleUntil(200); // each sound starts 200 ms after its paragraph shows, and lasts 500 ms
		assertEquals(List.of("bookcontents/page1/p1.wav"), sounds);
		idleUntil(1699); // the next paragraph waits interpara_delay after the sound ends
		// The p1 sound plays from 200 to 700, and the next paragraph follows 1000 ms later at
		// 1700. At 1699, currentParaNo is still 1.
		assertEquals(1, book.currentParaNo);
		idleUntil(1700);
		assertAt(book, 1, 2);
		idleUntil(4099); // the next page waits interpage_delay
		// Paragraph 2 shows at 1700 and paragraph 3 at 3400, whose sound ends at 4100. Page 2 then
		// comes 2000 ms later, at 6100.
		assertAt(book, 1, 3);
		idleUntil(6100);
		assertAt(book, 2, 1);
		idleUntil(23100); // page 3, paragraph 8 ends at 23.1 s; the closing sound then plays 500 ms
		// Page 2's paragraph 2 shows at 7800 and its sound ends at 8500. So page 3 starts at
		// 10500, and each later paragraph follows 1700 ms after the one before. Paragraph 8
		// therefore shows at 22400, and its sound plays from 22600 to 23100.
		assertEquals("screendown.wav", sounds.get(sounds.size() - 1));
		assertFalse(book.isFinishing());
		idleUntil(23600);
		assertEquals(List.of("bookcontents/page1/p1.wav", "bookcontents/page1/p2.wav", "bookcontents/page1/p3.wav",
				"bookcontents/page2/p1.wav", "bookcontents/page2/p2.wav", "bookcontents/page3/p1.wav",
				"bookcontents/page3/p2.wav", "bookcontents/page3/p3.wav", "bookcontents/page3/p4.wav",
				"bookcontents/page3/p5.wav", "bookcontents/page3/p6.wav", "bookcontents/page3/p7.wav",
				"bookcontents/page3/p8.wav", "screendown.wav"), sounds);
		// The book finishes only once the closing sound completes, 500 ms after it starts.
		assertTrue(book.isFinishing());
		assertEquals(RESULT_OK, shadowOf(book).getResultCode());
	}

	@Test
	public void playPauseTogglesAndLeavingTheScreenPauses() throws Exception {
		ActivityController<OpenBook> controller = launch(true, false, false, false, 1000);
		OpenBook book = controller.get();
		// At 700 the first sound, started at 200, is 500 ms in.
		idleUntil(700);
		book.btnPlay.performClick();
		assertEquals("Play", book.btnPlay.getText().toString());
		assertEquals("Paused", ShadowToast.getTextOfLatestToast());
		assertFalse(book.mMediaPlayer.isPlaying());
		// The saved position covers at least the 500 ms already played.
		assertTrue(book.musicPausePosition >= 500);
		// While paused, the book does not advance, even well past when paragraph 2 would have
		// shown.
		idleUntil(5700);
		assertEquals(1, book.currentParaNo);

		book.btnPlay.performClick();
		assertEquals("Pause", book.btnPlay.getText().toString());
		assertEquals("Playing", ShadowToast.getTextOfLatestToast());
		assertTrue(book.mMediaPlayer.isPlaying());
		// Playing again resumes from the saved position, not from zero.
		assertEquals(book.musicPausePosition, book.mMediaPlayer.getCurrentPosition());

		controller.pause();
		assertFalse(book.mMediaPlayer.isPlaying());
		controller.resume();
		assertTrue(book.mMediaPlayer.isPlaying());
		// Leaving and returning pauses and resumes without toasts; the two toasts are from the
		// button clicks.
		assertEquals(2, ShadowToast.shownToastCount());
		// No new sound was opened: the same player was paused and resumed.
		assertEquals(List.of("bookcontents/page1/p1.wav"), sounds);
	}

	@Test
	public void tabletListsThePageParagraphsAndATapSelectsOne() throws Exception {
		OpenBook book = launch(false, false, false, true, 1000).get();
		LinearLayout container = book.findViewById(R.id.main_right_container);
		// On a tablet, each paragraph of the page is a TextView tagged with its 1-based number.
		// The selected one is blue and the others black.
		assertEquals(View.GONE, book.tvParagraph.getVisibility());
		TextView first = container.findViewWithTag(1);
		TextView third = container.findViewWithTag(3);
		assertEquals(TEXT[0][2], third.getText().toString());
		assertEquals(Color.BLUE, first.getCurrentTextColor());
		assertEquals(Color.BLACK, third.getCurrentTextColor());
		third.performClick();
		assertEquals(Color.BLACK, first.getCurrentTextColor());
		assertEquals(Color.BLUE, third.getCurrentTextColor());

		fling(book, -200, 0); // a tablet's swipe turns the page
		assertEquals("Page 2/3", book.tvPageNo.getText().toString());
		// Page 2 has only two paragraphs, so there is no view tagged 3.
		assertNull(container.findViewWithTag(3));
		drag(book, 2); // and its seek bar has a step a page
		assertEquals("Page 3/3", book.tvPageNo.getText().toString());
		// Progress 2 is the third page, whose eighth paragraph is tagged 8.
		assertEquals(TEXT[2][7], ((TextView) container.findViewWithTag(8)).getText().toString());
		fling(book, 200, 0);
		assertEquals("Page 2/3", book.tvPageNo.getText().toString());
		assertNull(container.findViewWithTag(8));
	}

	@Test
	public void userVoicePlaysInPlaceOfTheBookSound() throws Exception {
		// An empty file is enough for the user recording of page 1, paragraph 1, because the media
		// info provider supplies its length.
		File page1 = new File(Environment.getExternalStorageDirectory(),
				"Ann Reed/The Kite and the Cloud/data/bookcontents/page1");
		page1.mkdirs();
		File recording = new File(page1, "r1.wav");
		recording.createNewFile();
		launch(true, false, true, false, 500);
		idleUntil(2000);
		// By 2000 both paragraph sounds have opened, at 200 and 1900. Paragraph 1 plays the
		// recording's path in place of p1.wav; paragraph 2 has no recording and falls back to the
		// packaged sound.
		assertEquals(List.of(recording.getAbsolutePath(), "bookcontents/page1/p2.wav"), sounds);
	}

	@Test
	public void thePageSurvivesRecreation() throws Exception {
		ActivityController<OpenBook> controller = launch(false, false, false, false, 1000);
		// Progress 3 is page 2, paragraph 1. recreate builds a new instance, which must restore
		// that position.
		drag(controller.get(), 3);
		controller.recreate();
		assertAt(controller.get(), 2, 1);
	}

	@Test
	public void recordingModeHidesPlay() throws Exception {
		OpenBook book = launch(false, true, false, false, 1000).get();
		assertEquals(View.GONE, book.btnPlay.getVisibility());
		assertEquals(View.VISIBLE, book.btnRecord.getVisibility());
	}
}
