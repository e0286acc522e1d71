/*
 * Hosts the book list fragment and connects the action bar to it. The bar offers a search field
 * that filters the grid as the user types, a forced rescan, a toggle for hidden books and the
 * import of one epub picked in a file chooser. An imported file goes through
 * BookListFragment.importEpubs and is then opened in BookActivity. On each resume the cover
 * preference is reloaded into a static flag read when grid rows are built, and a privacy notice is
 * shown the first time.
 */
package com.fennevio.reader;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.ipaulpro.afilechooser.FileChooserActivity;
import com.fennevio.reader.database.BookDatabase;
import com.fennevio.reader.epub.EpubBook;
import com.fennevio.util.Prefs;

public class MainActivity extends BaseActivity implements
		SearchView.OnQueryTextListener {

	private BookListFragment bookListFragment;
	/**
	 * Read by BookListAdapter when it binds rows; true unless the user turned cover extraction
	 * off.
	 */
	public static boolean coverExtractionEnabled;

	private void loadCoverPreference() {
		try{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			boolean showCovers = !prefs.getBoolean("pref_no_cover_extraction",false);
			coverExtractionEnabled = showCovers;
		} catch(Exception e) {
			Log.e("reader", "Error", e);
		}				
	}

	/**
	 * Quick View same as import to DB then open epub 
	 */
	private void importEpubFromIntent(Intent intent) {
		final String epubPath = intent.getData().getPath();

		String packageId = null;
		try {

			java.util.List<String> bookList = new java.util.ArrayList<String>();
			bookList.add(epubPath);
			// forceWrite is true because no scan task runs here, and importEpubs would otherwise
			// not insert the new book.
			BookListFragment.importEpubs(MainActivity.this, bookList, true);
			// The epub is opened again only to get its digest, the key importEpubs stored the book
			// under.
			EpubBook epubBook = new EpubBook(epubPath);
			packageId = epubBook.getOpfPackage().getDigestHex();

			final BookDatabase.Book book = BookDatabase.getInstance(this).findByIdentifier(packageId);
			final Intent bookIntent = new Intent(
					getApplicationContext(), BookActivity.class);
			bookIntent.putExtra("bookId", book.getId());
			bookIntent.putExtra("epubTitle", book.getTitle());
			bookIntent.putExtra("epubPath", book.getEpubPath());
			startActivity(bookIntent);
		} catch (Exception e) {
			// Any failure, including a book not found after the import, shows the could-not-open
			// alert with the path.
			String text = String.format(getResources().getString(
					R.string.epub_could_not_open), epubPath);
			showCroutonAlert(text);
		}
	}

	/**
	 * Add a SearchView bar to the Options Menu
	 */
	private void setupSearchView(Menu menu) {
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu
				.findItem(R.id.menu_search));
		if (searchView != null) {
			searchView.setSearchableInfo(searchManager
					.getSearchableInfo(getComponentName()));
			// Expanded so the search field shows at once, and every change of text reaches
			// onQueryTextChange.
			searchView.setIconifiedByDefault(false);
			searchView.setOnQueryTextListener(this);
		}
	}

	/**
	 * Flips the check mark, stores it under show_hidden_books and reloads the list without a scan.
	 */
	private boolean toggleHiddenBooks(MenuItem item) {
		item.setChecked(!item.isChecked());
		Prefs.writeBoolean(
				"show_hidden_books",
				item.isChecked());
		bookListFragment.reloadBooks(false);
		return true;
	}

	private boolean importEpubFile() {
		try {
			// Refused while a scan runs. The chooser's result comes back to onActivityResult under
			// request code 1022.
			if (bookListFragment.isScanning()) {
				showCroutonInfo(R.string.processing_wait_to_complete);
				return true;
			} else {

				// Use the GET_CONTENT intent from the utility class
				Intent intent = new Intent(getApplicationContext(),
						FileChooserActivity.class);
				startActivityForResult(intent, 1022);
			}
		} catch (Exception e) {
			Log.e("reader", "Error", e);
		}
		return false;
	}

	private void filterBooks(String query) {
		BookListFragment.BookListAdapter bookAdpt = (BookListFragment.BookListAdapter) bookListFragment
				.getBookGrid().getAdapter();
		// Runs the fragment's FilterQueryProvider, which matches the query against the stored
		// ASCII search field.
		bookAdpt.getFilter().filter(query);
	}

	private boolean hasBookList() {
		// The adapter is set only once the first load finishes in showBooks, so a search before
		// then is ignored.
		return bookListFragment != null && bookListFragment.getBookGrid() != null &&  bookListFragment.getBookGrid().getAdapter() != null;
	}

	/**
	 * Show the privacy alert once, at first use
	 */
	private void showPrivacyAlertOnce(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean seen = prefs.getBoolean("policy_initial_alert",false);
		// The flag is saved right after the notice is shown, so it appears on one resume only.
		if(!seen){
			//show alert
			String title = getResources().getString(R.string.privacy_alert_title);
			String msg = getResources().getString(R.string.privacy_alert_body);
			this.alertManager.showMessageDialog(title, msg);
			//save we showed so we don't again
			prefs.edit().putBoolean("policy_initial_alert", true).apply();
		}
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		if (!hasBookList())
			return false;
		filterBooks(query);
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		if (!hasBookList())
			return false;
		filterBooks(newText);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1022:
			if (resultCode == RESULT_OK) {
				importEpubFromIntent(data);
			}
			break;

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// set subtitle
		getSupportActionBar().setSubtitle(getResources().getString(
				R.string.app_subtitle));
		// The fragment is declared in the layout, so it is found by id rather than added here.
		bookListFragment = ((BookListFragment) getSupportFragmentManager()
				.findFragmentById(R.id.booklistFragment));
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		MenuItem showInactiveBooksItem = menu
				.findItem(R.id.action_show_hidden_books);
		showInactiveBooksItem.setChecked(isShowHiddenBooks());
		setupSearchView(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		if (item.getItemId() == R.id.action_rescan) {
			bookListFragment.startScan();
			handled = true;
		} else if (item.getItemId() == R.id.action_import_epub) {
			handled = importEpubFile();
		} else if (item.getItemId() == R.id.action_show_hidden_books) {
			handled = toggleHiddenBooks(item);
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Read again on every resume so that a change made in settings applies to rows built
		// afterward.
		loadCoverPreference();
		showPrivacyAlertOnce();
	}
}
