package com.telmetor.TelmetorBook;

import static com.telmetor.TelmetorBook.BookHost.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.softsteel.englishMonarchs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenBookTest {

	@Test
	public void opensOnPageOne() throws Exception {
		OpenBook book = launch(false, false, false, false, 1000).get();
		assertEquals("Page 1/3", ((TextView) book.findViewById(R.id.tvPageNo)).getText().toString());
		assertEquals("Mia has a red kite.", ((TextView) book.findViewById(R.id.tvParagraph)).getText().toString());
		assertNotNull(((BitmapDrawable) ((ImageView) book.findViewById(R.id.imgvwLeftImage)).getDrawable()).getBitmap());
		assertEquals(6, ((SeekBar) book.findViewById(R.id.sbPage)).getMax());
	}
}
