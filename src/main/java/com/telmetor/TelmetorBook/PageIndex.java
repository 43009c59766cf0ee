/*
 * Builds the labels "Page 1" to "Page N" from the intent and shows them as a single-choice list.
 * It maps a tapped row back to a 1-based page number for the caller's onActivityResult.
 */
package com.telmetor.TelmetorBook;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the pages 1 to "TotalPages" with "CurrentPage" checked. Picking one finishes with RESULT_OK
 * and "SeekPageNo"; Back finishes with no result.
 */
public class PageIndex extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent i = getIntent();
		// A missing TotalPages gives an empty list.
		String[] pages = new String[i.getIntExtra("TotalPages", 0)];
		for (int pg = 1; pg <= pages.length; pg++)
			pages[pg - 1] = "Page " + pg;

		setListAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_single_choice, pages));
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// CurrentPage is 1-based and the rows are 0-based, so page 3 checks row 2. The default of
		// 1 checks the first row.
		getListView().setItemChecked(i.getIntExtra("CurrentPage", 1) - 1, true);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent result = new Intent();
		// Row 2 returns SeekPageNo 3.
		result.putExtra("SeekPageNo", position + 1);
		setResult(RESULT_OK, result);
		finish();
	}
}
