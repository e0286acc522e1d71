package com.fennevio.reader;

import android.os.Bundle;

/**
 * Shows the book's contents. BookTocFragment returns the picked entry to the reader as the result.
 */
public class BookTocActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_toc);
		if (getSupportFragmentManager().findFragmentById(R.id.flToc) == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.flToc, new BookTocFragment()).commit();
		}
	}
}
