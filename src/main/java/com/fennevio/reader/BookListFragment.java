/*
 * Shows the book catalog from the database in a grid and keeps that catalog in step with the epub
 * files on the device. It also offers read, hide and unhide actions for each book. One static scan
 * task, shared by every instance, does the work in the background. reloadBooks or startScan create
 * it, scanBooks finds the files and importEpubs writes the catalog rows, then showBooks swaps in a
 * new cursor and adapter on the UI thread. showBooks and onPause set scanTask back to null, and
 * onResume starts a reload whenever it is null.
 */
package com.fennevio.reader;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.fennevio.reader.database.BookDatabase;
import com.fennevio.reader.epub.EpubBook;
import com.fennevio.reader.epub.OpfParser.OpfPackage;
import com.fennevio.reader.palette.ColorPalette;
import com.fennevio.util.CoverImageCache;
import com.fennevio.util.IoUtils;

import java.io.File;
import java.io.InputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BookListFragment extends Fragment {

	/**
	 * Cursor of the books now listed. The search filter replaces it with its own result, so
	 * lookups by position read the filtered rows.
	 */
	private Cursor bookCursor;
	/**
	 * Grid position to restore after the next showBooks; -1 means none is pending.
	 */
	private int scrollPosition = -1;

	private TextView progressView;
	/**
	 * Static so the running scan outlives the fragment instance, and so the static importEpubs can
	 * check it for cancellation. It is null when no scan is pending.
	 */
	private static AsyncTask<Boolean, Void, Integer> scanTask;
	/**
	 * Last progress text, kept so onResume can show it again. It is cleared when showBooks
	 * finishes.
	 */
	private static String progressMessage;
	private GridView bookGrid;

	/**
	 * Imports epubs to the database catalog
	 */
	public static Integer importEpubs(final Context context,
			final List<String> epubFiles, boolean forceWrite) {
		// Digests added in this pass, so two copies of one epub found in the same scan give only
		// one new row.
		Set<String> ids = new HashSet<String>();
		List<BookDatabase.Book> bookList = new ArrayList<BookDatabase.Book>();
		int total = 0;
		int added = 0;
		for (String epubFile : epubFiles) {
			// Checked before each file so a cancelled scan stops early. The partial list is then
			// not written, because the insert below needs a running task that has not been
			// cancelled unless forceWrite is set.
			if (scanTask != null
					&& scanTask.getStatus() == AsyncTask.Status.RUNNING
					&& scanTask.isCancelled()) {
				break;
			}
			EpubBook epubBook = null;
			try {
				epubBook = new EpubBook(epubFile);
				OpfPackage opfPackage = epubBook.getOpfPackage();
				total++;
				// Books are matched by their package digest, not by path, so a moved file updates
				// its existing row instead of adding a new one.
				BookDatabase.Book book = BookDatabase.getInstance(context)
						.findByIdentifier(opfPackage.getDigestHex());
				if (book != null) {

					// if this is the same epub, update for existing
					// databases
					Integer bInactive = book.getInactive();
					// make sure an existing inactive record remains
					// inactive
					ContentValues args = new ContentValues();

					// 2 is the value the hide menu writes, so a book the user hid stays hidden.
					// Any other value is set back to 0, which marks the row active again once its
					// file is found.
					if (bInactive != 2) {
						args.put("bInactive", 0);
					}

					// make sure the epub path is up to date
					args.put("epubPath", epubFile);
					BookDatabase.getInstance(context).updateBook(args,
							book.getId());
				} else {

					if (!ids.contains(opfPackage.getDigestHex())) {
						ids.add(opfPackage.getDigestHex());
						String fields = opfPackage.getMetadata().getTitle()
								+ " - " + opfPackage.getMetadata().getCreator();
						// NFD splits accented letters into a base letter plus a combining mark,
						// and the regex then drops every non-ASCII character. For example "Émile -
						// Zola" becomes "Emile - Zola" and is stored uppercased as "EMILE - ZOLA",
						// the form the search filter matches against.
						String ascii = Normalizer.normalize(fields,
								Normalizer.Form.NFD);
						ascii = ascii.replaceAll("[^\\p{ASCII}]", "");

						book = new BookDatabase.Book();
						book.setUniqueIdentifier(opfPackage.getDigestHex());
						book.setEpubPath(epubFile);
						book.setTitle(opfPackage.getMetadata().getTitle());
						book.setAuthor(opfPackage.getMetadata().getCreator());
						book.setLanguage(opfPackage.getMetadata().getLanguage());
						book.setSearchFieldsAscii(ascii.toUpperCase());
						bookList.add(book);
						added++;
					}
				}
			} catch (Exception e) {
				Log.e("reader", "Error", e);
			} finally {
				// Each epub is closed whether or not it parsed.
				if (epubBook != null) {
					epubBook.close();
				}
			}
		}
		// Only new books are written here, in one batch, since updates to existing rows were
		// already applied above. Callers outside a scan must pass forceWrite true or nothing is
		// inserted.
		if (forceWrite
				|| (scanTask != null && scanTask.getStatus() == AsyncTask.Status.RUNNING && (!scanTask
						.isCancelled())))
			BookDatabase.getInstance(context).insertBooks(bookList);
		// Counts the new books found in this pass, not the existing rows that were updated.
		return added;
	}

	/**
	 * Looks the id up again so the intent carries the stored path and title. If the file is gone,
	 * an alert naming the path is shown instead of starting BookActivity.
	 */
	private void openBook(long bookId) {
		BookDatabase.Book dbBook = BookDatabase.getInstance(getActivity()).findBook(bookId);
		File file = new File(dbBook.getEpubPath());
		if (!file.exists()) {
			String msg = String.format(
					getResources().getString(R.string.epub_could_not_open),
					dbBook.getEpubPath());
			((BaseActivity) getActivity()).showCroutonAlert(msg);
		} else {
			final Intent intent = new Intent(getActivity()
					.getApplicationContext(), BookActivity.class);
			intent.putExtra("bookId", dbBook.getId());
			intent.putExtra("epubTitle", dbBook.getTitle());
			intent.putExtra("epubPath", dbBook.getEpubPath());
			startActivity(intent);
		}
	}

	/**
	 * One column per 100 dp of screen width, rounded down. A screen 1080 px wide at density 3.0 is
	 * 360 dp, which gives 3 columns.
	 */
	private void updateColumnCount() {
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		float density = dm.density;
		int screenWidth = dm.widthPixels;
		int widthDp = Math.round(screenWidth / density);
		int columnCount = widthDp / 100;
		bookGrid.setNumColumns(columnCount);
	}

	private void hideGrid() {
		bookGrid.setVisibility(View.GONE);
	}

	private void showGrid() {
		bookGrid.setVisibility(View.VISIBLE);
	}

	/**
	 * Forced rescan from the menu. It is refused with a notice while a scan runs; otherwise it
	 * shows the main progress bar, hides the grid and runs a scan with forceScan true.
	 */
	public void startScan() {
		if (scanTask != null && scanTask.getStatus() == AsyncTask.Status.RUNNING) {
			((BaseActivity) getActivity()).showCroutonInfo(R.string.processing_wait_to_complete);
		} else {
			getActivity().findViewById(R.id.pbMain).setVisibility(View.VISIBLE);
			hideGrid();
			scanTask = new BookScanTask(getActivity());
			scanTask.execute(true);
		}
	}

	/**
	 * Called from the scan thread. The update is posted to the UI thread, where it reveals the
	 * progress view if hidden and saves the text in progressMessage. Any exception is dropped so
	 * that progress reporting never ends a scan.
	 */
	public void showProgressMessage(final int message,
			final Object... args) {
		try {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					try {
						final String progress;
						if (args == null) {
							progress = getActivity().getResources().getString(
									message);
						} else {
							progress = getActivity().getResources().getString(
									message, args);
						}
						if (progressView.getVisibility() != View.VISIBLE) {
							setProgressVisible(true);
						}
						progressView.setText(progress);
						progressMessage = progress;
					} catch (Exception e) {
						// ignore
					}
				}
			});
		} catch (Exception e) {
			// ignore
		}
	}
	
	/**
	 * Restarts loading with forceScan false, which scans storage only when the library is empty,
	 * and cancels any running task first. With userAction set, the current scroll position is
	 * saved so that showBooks returns to it.
	 */
	public void reloadBooks(boolean userAction) {
		if(userAction){
			scrollPosition = bookGrid.getFirstVisiblePosition();
		}
		if(scanTask != null && scanTask.getStatus() == AsyncTask.Status.RUNNING){scanTask.cancel(true);}
		scanTask = new BookScanTask(getActivity());
		scanTask.execute(false);
	}

	public void setProgressVisible(boolean show) {
		View v = getActivity().findViewById(R.id.tvProgress);
		v.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * MainActivity uses this to refuse an import while a scan runs.
	 */
	public boolean isScanning() {
		return scanTask != null && scanTask.getStatus() == AsyncTask.Status.RUNNING;
	}

	public GridView getBookGrid(){
		return bookGrid;
	}

	/**
	 * Background scan and load. The Boolean parameter decides whether storage is scanned even when
	 * the library already has books.
	 */
	class BookScanTask extends AsyncTask<Boolean, Void, Integer> {

		private Context context;

		public BookScanTask(Context context) {
			this.context = context;
		}

		/**
		 * Recursive walk that collects paths ending with ext. Recursion stops at depth 20, an
		 * exception in any subdirectory is ignored so the rest of the walk goes on, and
		 * cancellation is checked at every entry.
		 */
		private void scanDirectory(ArrayList<String> fileNames, File dir, String ext, int level){
			for(File file : dir.listFiles()){
				if(isCancelled()){
					break;
				}
				if(file.isDirectory()){
					if(level < 20) {
						try {
							scanDirectory(fileNames, file, ext, level + 1);
						} catch (Exception e) {
							// ignore any io errors
						}
					}
				} else{
					if(file.getName().endsWith(ext)){
						fileNames.add(file.getPath());
					}
				}
			}
		}

		/**
		 * Returns null when no scan was needed, which tells showBooks to skip the count notice.
		 * Otherwise it returns the number of new books, or 0 if the import threw.
		 */
		protected Integer scanBooks(Boolean... params) {
			Integer added = null;
			try {
				Boolean forceScan = params[0];
				if (isLibraryEmpty() || forceScan) {
					added = 0;
					showProgressMessage(R.string.processing_searching_sd);
					List<String> epubFiles = new ArrayList<String>();
					// Below Honeycomb the storage directory is walked; from Honeycomb on, the
					// MediaStore files table is queried instead.
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
						epubFiles = this.findEpubFiles();
					} else {
						epubFiles = this.queryMediaStoreEpubs();
					}
					// Runs before importEpubs, which sets bInactive back to 0 for each book it
					// finds again unless the user hid it.
					BookDatabase.getInstance(context).markMissingAsInactive();
					try {
					added = importEpubs(getActivity(), epubFiles, false);
					} catch (Exception e) {
						Log.e("reader", e.getMessage(), e);
					}
				}
			} catch (Exception e) {
				Log.e("reader", "Error", e);
			}
			return added;
		}

		protected List<String> findEpubFiles() {
			ArrayList<String> foundFileNames = new ArrayList<String>();
			File startDir = Environment.getExternalStorageDirectory();

			this.scanDirectory(foundFileNames, startDir, ".epub", 0);

			return foundFileNames;
		}

		/**
		 * Runs on the UI thread after the background work. It replaces the cursor and adapter,
		 * restores the scroll position, toggles the empty message and reports how many books were
		 * added.
		 */
		protected void showBooks(Integer numberBooksAdded) {
			try {
				final BookListAdapter adapter;
				// The old cursor is closed before the new query so a reload does not leave it
				// open.
				if (bookCursor != null) {
					bookCursor.close();
				}
				bookCursor = BookDatabase.getInstance(context)
						.queryVisibleBooks();
				adapter = new BookListAdapter(context, bookCursor);
				// The filter converts the query the same way importEpubs builds the stored search
				// field, so "émile" becomes "%EMILE%" for a LIKE match. Its result also becomes
				// bookCursor.
				adapter.setFilterQueryProvider(new FilterQueryProvider() {
							
							@Override
							public Cursor runQuery(CharSequence filterText) {
								String filter = filterText.toString();
								String ascii = Normalizer.normalize(filter,
										Normalizer.Form.NFD);
								ascii = ascii.replaceAll("[^\\p{ASCII}]", "");
								// uppercase for search
								String searchTerm = "%" + ascii + "%";
								searchTerm = searchTerm.toUpperCase();
								bookCursor = BookDatabase.getInstance(context)
										.searchBooks(searchTerm);
								return bookCursor;
							}
						});
				// after showing books turn off progress
				setProgressVisible(false);
				bookGrid.setAdapter(adapter);
				if (scrollPosition != -1) {
					// restore the saved scroll position, then reset it
					bookGrid.setSelection(scrollPosition);
					scrollPosition = -1;
				}
				// after list is ready, hide progress bar
				getActivity().findViewById(R.id.pbMain).setVisibility(
						View.GONE);
				showGrid();

				// show the no books message if there are no books
				View tvNoBooks = getActivity().findViewById(
						R.id.tvNoBooks);
				if (bookCursor.getCount() == 0) {
					tvNoBooks.setVisibility(View.VISIBLE);
					//log
					((ReaderApp) getActivity().getApplication()).logEvent(
							ReaderApp.ReaderState.NO_BOOKS.name());
				} else {
					tvNoBooks.setVisibility(View.GONE);
				}

				// null means no scan ran, so no count is announced; a count of 0 is still
				// announced.
				if (numberBooksAdded != null) {
					// show number books imported crouton
					String info = String
							.format(
									getResources()
											.getString(
													R.string.number_books_imported),
									"" + numberBooksAdded);
					((BaseActivity) getActivity()).showCroutonInfo(info);
				}
			} catch (Exception e) {
				Log.e("reader", "Error", e);
			} finally {
				// Cleared in finally so isScanning turns false and onResume may start a reload,
				// even if showing failed.
				progressMessage = null;
				scanTask = null;
			}
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		protected List<String> queryMediaStoreEpubs() {

			// A null projection returns all columns, and only DATA, the file path, is read. The
			// pattern is bound as an argument and matches any path ending in .epub.
			String[] projection = null;
			String selection = MediaStore.Files.FileColumns.DATA + " like ?";
			String[] selectionArgs = new String[] { "%.epub" };
			String sortOrder = null;

			ContentResolver cr = context.getContentResolver();
			Uri uri = MediaStore.Files.getContentUri("external");
			Cursor cur = cr
					.query(uri, projection, selection, selectionArgs,
							sortOrder);

			List<String> epubFiles = new ArrayList<String>();

			// Stops reading early if the task was cancelled.
			while (cur.moveToNext() && (!isCancelled())) {
				int idxFileName = cur.getColumnIndex(MediaStore.Files.FileColumns.DATA);
				epubFiles.add(cur.getString(idxFileName));
			}
			cur.close();

			return epubFiles;
		}

		/**
		 * An empty catalog forces a scan even when reloadBooks passes false, so a first run fills
		 * the library.
		 */
		public boolean isLibraryEmpty() {
			return BookDatabase.getInstance(context).countBooks() == 0;
		}

		@Override
		protected Integer doInBackground(Boolean... params) {
			return scanBooks(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			showBooks(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			String message = getResources()
					.getString(R.string.loading_books);
			((BaseActivity) getActivity()).showCroutonInfo(message);
		}
	}
	
	/**
	 * Loads one cover off the UI thread and sets it on a grid row, but only if that row still
	 * shows the same book.
	 */
	class CoverLoadTask extends AsyncTask<Void, Void, InputStream> {

		private View rowView;
		private String bookId;
		private String epubPath;
		private ImageView coverView;
		private TextView coverTitleView;

		public CoverLoadTask(View rowView, String bookId, String epubPath,
				ImageView coverView, TextView coverTitleView) {
			this.rowView = rowView;
			this.bookId = bookId;
			this.epubPath = epubPath;
			this.coverView = coverView;
			this.coverTitleView = coverTitleView;
		}

		protected InputStream loadCover(Void... params) {
			InputStream is = null;
			try {
				is = CoverImageCache.loadCover(bookId, epubPath, coverView);
			} catch (Exception e) {
				Log.e("reader", "Error", e);
			}
			return is;
		}

		protected void showCover(InputStream is) {
			try {
				// GridView reuses row views, and getView tags each row with its book id. If the
				// row was reused for another book before the load finished, the tag differs and
				// the cover is dropped; the stream is closed in every case.
				if (bookId.equals(rowView.getTag()) && (is != null)) {
					coverTitleView.setVisibility(View.GONE);
					coverView.setImageBitmap(BitmapFactory.decodeStream(is));
				} else {
					cancel(true);
				}
			} catch (Exception e) {
				Log.e("reader", "Error", e);
			} finally {
				IoUtils.close(is);
			}
		}

		@Override
		protected InputStream doInBackground(Void... params) {
			return loadCover(params);
		}

		@Override
		protected void onPostExecute(InputStream result) {
			showCover(result);
		}
	}	

	/**
	 * Builds each grid cell by hand from the cursor. The empty from and to arrays mean the base
	 * class binds no columns itself.
	 */
	class BookListAdapter extends SimpleCursorAdapter implements Filterable {

		private Context context;

		BookListAdapter(Context context, Cursor c) {
			super(context, R.layout.book_list_row,
					c, new String[] {}, new int[] {}, 0);
			this.context = context;
		}

		@Override
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			View rowView = convertView;
			try {
				if (rowView == null) {
					LayoutInflater inflater = LayoutInflater
							.from(getActivity());
					rowView = inflater.inflate(R.layout.book_list_row, null);
				}

				// position the cursor if we have one to read from
				Cursor cursor = getCursor();
				// Moves the shared cursor to this row before any column is read.
				cursor.moveToPosition(position);

				TextView title = (TextView) rowView
						.findViewById(R.id.tvTocItemTitle);
				String bookTitle = cursor.getString(
						cursor.getColumnIndex("title"));
				title.setText(bookTitle);

				TextView titleCover = (TextView) rowView
						.findViewById(R.id.tvTitleCover);
				titleCover.setText(title.getText());
				titleCover.setVisibility(View.VISIBLE);

				ImageView imgCover = (ImageView) rowView
						.findViewById(R.id.imgCover);
				final String epubPath = cursor.getString(
						cursor.getColumnIndex("epubPath"));
				final String bookId = cursor
						.getString(cursor.getColumnIndex("_id"));

				// Tag that CoverLoadTask reads to detect that this row view was reused.
				rowView.setTag(bookId);

				// Placeholder colour taken from the id's hash, so a book keeps the same colour on
				// every redraw. The title text stays over it until a cover arrives.
				imgCover.setImageDrawable(new ColorDrawable(
						ColorPalette.pickColor(bookId.hashCode())));

				TextView tvInactive = (TextView) rowView
						.findViewById(R.id.tvHidden);

				Integer bInactive = cursor
						.getInt(cursor.getColumnIndex("bInactive"));

				// 0 means active; any other value shows the hidden label.
				if (bInactive == 0) {
					tvInactive.setVisibility(View.GONE);

				} else {
					tvInactive.setVisibility(View.VISIBLE);
				}

				//read book progress
				double totalp = cursor.getDouble(cursor.getColumnIndex("totalProgress"));
				TextView tvProgress = (TextView) rowView.findViewById(R.id.tvProgress);
				// Two decimals, so 42.5 shows as "42.50%".
				tvProgress.setText(String.format("%.2f", totalp) + "%");

				//book author
                TextView tvAuthor = (TextView) rowView.findViewById(R.id.tvAuthor);
				String author = cursor.getString(cursor.getColumnIndex("author"));
				tvAuthor.setText(author);

				// Static flag that MainActivity reloads from preferences on each resume.
				if (MainActivity.coverExtractionEnabled) {
					CoverLoadTask coverLoadTask = new CoverLoadTask(
							rowView, bookId, epubPath, imgCover, titleCover);
					coverLoadTask.execute();
				}

				boolean hidden = BookDatabase.getInstance(getActivity())
						.isHidden(Long.parseLong(bookId));

				// popup menu for overflow menu at book item
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					ImageView moreIv = (ImageView) rowView
							.findViewById(R.id.menu_more);
					moreIv.setAlpha(0.4F);

					// A new popup and new listeners are built each time the row is bound, so they
					// always refer to this position.
					PopupMenu popup = new PopupMenu(this.context, moreIv);
					// Item ids shared with the context menu: 3 reads, 2 hides and 1 unhides. The
					// second item is one or the other depending on the book's current state.
					popup.getMenu().add(1, 3, 1,
							getResources().getString(R.string.read_book));
					popup.getMenu().add(
							1,
							hidden ? 1 : 2,
							1,
							hidden ? getResources().getString(
									R.string.unhide_book) : getResources()
									.getString(R.string.hide_book));
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

						@Override
						public boolean onMenuItemClick(MenuItem item) {
							boolean processed = false;
							bookCursor.moveToPosition(position);
							final Long bookId = bookCursor.getLong(bookCursor
									.getColumnIndex("_id"));
							if (item.getItemId() == 2 || item.getItemId() == 1) {
								// hide or unhide the book in the book list view
								// by updating the database
								int status = item.getItemId() == 2 ? 2
										: 0;
								// Hide writes bInactive 2, the value importEpubs preserves, and
								// unhide writes 0. The list is then reloaded, keeping the scroll
								// position.
								ContentValues cv = new ContentValues();
								cv.put("bInactive", status);
								BookDatabase.getInstance(getActivity())
										.updateBook(cv, bookId);
								reloadBooks(true);
								processed = true;
							} else if (item.getItemId() == 3) {
								openBook(bookId);
								processed = true;
							}
							return processed;
						}
						
					});
					moreIv.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							popup.show();
						}
						
					});
				} else {
					// old menu for Gingerbread
					ImageView menuMore = (ImageView) rowView.findViewById(R.id.menu_more);
					// Pre-Honeycomb has no PopupMenu, so the overflow icon opens the fragment's
					// context menu for this row instead.
					final View rowForMenu = rowView;
					menuMore.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							getActivity().openContextMenu(rowForMenu);
						}
						
					});
				}

				return rowView;
			} catch (Exception e) {
				// A binding failure is logged, and the partly filled row is still returned because
				// getView must return a view.
				Log.e("reader", "Error", e);
			}
			return rowView;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		// Only group 1 holds the book items; any other group goes to the default handling.
		if (item.getGroupId() != 1) {
			return super.onContextItemSelected(item);
		}
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();

		// info.position is the grid position, used to find the row in bookCursor.
		bookCursor.moveToPosition(info.position);
		final Long bookId = bookCursor.getLong(bookCursor
				.getColumnIndex("_id"));

		if (item.getItemId() == 2 || item.getItemId() == 1) {
			// hide or unhide the book in the book list view
			// by updating the database
			int status = item.getItemId() == 2 ? 2
					: 0;
			ContentValues cv = new ContentValues();
			cv.put("bInactive", status);
			BookDatabase.getInstance(getActivity()).updateBook(cv,
					bookId);
			reloadBooks(true);
			return true;
		} else if (item.getItemId() == 3) {
			openBook(bookId);
			handled = true;
		} else {
			return false;
		}
		return handled;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Only the book grid gets these items, and the hide or unhide item is chosen from the
		// book's current state.
		if (v.getId() == R.id.booksGridView) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			bookCursor.moveToPosition(info.position);
			final Long bookId = bookCursor.getLong(bookCursor
					.getColumnIndex("_id"));

			boolean hidden = BookDatabase.getInstance(getActivity()).isHidden(
					bookId);
			menu.add(1, 3, 1, getResources().getString(
					R.string.read_book));
			menu.add(1, hidden ? 1 : 2, 1, hidden ? getResources().getString(
					R.string.unhide_book) : getResources().getString(
					R.string.hide_book));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Keeps this instance across configuration changes, so fields such as bookCursor and
		// scrollPosition survive.
		setRetainInstance(true);
		View rootView = inflater.inflate(R.layout.booklist, container, false);
		progressView = (TextView) rootView.findViewById(R.id.tvProgress);
		bookGrid = (GridView) rootView.findViewById(R.id.booksGridView);

		// open the book on click
		bookGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent,
							View view, int pos, final long id) {
						// For a cursor adapter the row id is the _id column, so this is the
						// database book id.
						openBook(id);
					}

				});

		try {
			registerForContextMenu(bookGrid);
			// Loads the list, scanning only if the library is empty, then sets the column count
			// from the screen width.
			reloadBooks(false);
			updateColumnCount();
		} catch (Exception e) {
			Log.e("reader", "Error", e);
		}
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (bookCursor != null)
			bookCursor.close();
	}

	/**
	 * Save scroll position
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (bookGrid != null) {
			this.scrollPosition = bookGrid.getFirstVisiblePosition();
		}
		// A cancelled AsyncTask does not run onPostExecute, so showBooks would never clear
		// scanTask. It is nulled here so onResume can start a new reload.
		if (scanTask != null
				&& scanTask.getStatus() == AsyncTask.Status.RUNNING) {
			// cancel scan task on pause
			scanTask.cancel(true);
			scanTask = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		progressView = (TextView) getActivity().findViewById(R.id.tvProgress);
		// The saved progress text is restored only while the progress view is visible.
		if (progressView.getVisibility() == View.VISIBLE) {
			if (progressMessage != null) {
				// display last time message
				progressView.setText(progressMessage);
			}
		}
		// Reloads whenever no scan is pending, which covers every resume after a finished load or
		// after a pause that cancelled one.
		if (scanTask == null) {
			reloadBooks(false);
		}
	}

}
