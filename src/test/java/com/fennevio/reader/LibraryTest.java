/*
 * Drives MainActivity and its book list under Robolectric from a first start onwards. It covers
 * importing books found in storage, rescans, the file chooser import, search, hiding and showing
 * books, opening the reader, cover placeholders and the privacy alert. start must run before the
 * other helpers, since they read the activity it stores. Rows are read either as fresh views from
 * the adapter or as the grid's laid-out children, and the cover test compares the two.
 */
package com.fennevio.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.fennevio.reader.database.BookDatabase;
import com.fennevio.reader.epub.EpubBook;
import com.fennevio.reader.palette.ColorPalette;
import com.fennevio.util.Prefs;
import com.ipaulpro.afilechooser.FileChooserActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;

public class LibraryTest extends ReaderTestBase {

    /**
     * Set by start and read by every helper; the controller is kept so a test can take the
     * activity down again.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    private GridView grid() {
        return activity.findViewById(R.id.booksGridView);
    }

    /**
     * The toolbar found by the appcompat action bar id holds the options menu whose items the
     * tests pass to onOptionsItemSelected.
     */
    private MenuItem menuItem(int id) {
        return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu().findItem(id);
    }

    /**
     * Finds the row by re-reading the file's digest, so the file must still exist; tests look the
     * book up before deleting its file.
     */
    private BookDatabase.Book book(File file) {
        return BookDatabase.getInstance(activity).findByIdentifier(new EpubBook(file.getPath()).getOpfPackage().getDigestHex());
    }

    /**
     * Unboxes the Integer, so a book with no row throws NullPointerException.
     */
    private int inactive(File file) {
        return book(file).getInactive();
    }

    private String titles() {
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < grid().getAdapter().getCount(); i++) {
            titles.addAll(texts(row(i), R.id.tvTocItemTitle));
        }
        return titles.toString();
    }

    /**
     * Builds a fresh view with no recycled view, not the one laid out on screen, so it shows the
     * state at bind time.
     */
    private View row(int position) {
        return grid().getAdapter().getView(position, null, grid());
    }

    /**
     * Clicks the row's more button and runs the given item of the newest popup; in these tests
     * item 1 unhides, 2 hides and 3 opens the book.
     */
    private void rowMenu(int position, int action) {
        row(position).findViewById(R.id.menu_more).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        popup.getMenu().performIdentifierAction(action, 0);
        settle();
    }

    @Test
    public void firstStartImportsReadableBooksSkipsBrokenOnesAndListsThem() throws Exception {
        File first = TestEpubs.epub2(storage, "first.epub", "Madame Bovary", "Gustave Flaubert");
        TestEpubs.epub3(storage, "deep/er/second.epub", "Émile", "Jean-Jacques Rousseau");
        // A file that is not a zip must be skipped without stopping the import of the others.
        try (FileOutputStream out = new FileOutputStream(new File(storage, "broken.epub"))) {
            out.write("not a zip".getBytes());
        }
        start();

        assertEquals(2, grid().getAdapter().getCount());
        // NOCASE sorting folds only ASCII, so Émile sorts after Madame Bovary.
        assertEquals("[Madame Bovary, Émile]", titles());
        assertEquals("[Gustave Flaubert, Jean-Jacques Rousseau]", texts(grid(), R.id.tvAuthor).toString());
        assertEquals("[0.00%, 0.00%]", texts(grid(), R.id.tvProgress).toString());
        assertTrue(croutons().contains("2 books imported"));
        assertEquals(View.GONE, activity.findViewById(R.id.tvNoBooks).getVisibility());
        // "%" matches every visible row in the same title order, so the first row is first.epub.
        Cursor cursor = BookDatabase.getInstance(activity).searchBooks("%");
        cursor.moveToFirst();
        assertEquals("en", cursor.getString(cursor.getColumnIndex("language")));
        assertEquals(new EpubBook(first.getPath()).getOpfPackage().getDigestHex(),
                cursor.getString(cursor.getColumnIndex("uniqueIdentifier")));
        cursor.moveToNext();
        // The search field is title and author, upper-cased with accents stripped, joined by " -
        // ".
        assertEquals("EMILE - JEAN-JACQUES ROUSSEAU", cursor.getString(cursor.getColumnIndex("searchFieldsAscii")));
    }

    @Test
    public void emptyLibraryShowsNoBooks() throws Exception {
        start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvNoBooks).getVisibility());
        assertTrue(croutons().contains("0 books imported"));
    }

    @Test
    public void rescanAddsNewBooksAndMarksMissingOnesInactive() throws Exception {
        File gone = TestEpubs.epub2(storage, "gone.epub", "Gone", "A");
        start();
        // Looked up before the delete, because book() reads the file.
        BookDatabase.Book goneBook = book(gone);
        assertTrue(gone.delete());
        TestEpubs.epub3(storage, "new.epub", "New", "B");

        activity.onOptionsItemSelected(menuItem(R.id.action_rescan));
        // The second rescan arrives while the first is still running and only posts the wait
        // message.
        activity.onOptionsItemSelected(menuItem(R.id.action_rescan));
        assertTrue(croutons().contains(activity.getString(R.string.processing_wait_to_complete)));
        settle();

        assertEquals("[New]", titles());
        // The missing book leaves the grid but keeps its row, flagged 1.
        assertEquals(1, (int) BookDatabase.getInstance(activity).findBook(goneBook.getId()).getInactive());
    }

    @Test
    public void importOpensTheChooserThenImportsAndOpensThePickedBook() throws Exception {
        File picked = TestEpubs.epub2(new File(storage, "Download"), "picked.epub", "Picked", "C");
        start();
        activity.onOptionsItemSelected(menuItem(R.id.action_import_epub));
        // Import goes through the file chooser, started for a result.
        Intent chooserIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FileChooserActivity.class.getName(), chooserIntent.getComponent().getClassName());

        FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class, chooserIntent).setup().get();
        ListView list = chooser.getListView();
        // The two clicks on the first row reach the book in storage's Download folder and pick it;
        // the chooser then finishes with RESULT_OK and the file's path.
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        Intent result = shadowOf(chooser).getResultIntent();
        assertEquals(picked.getPath(), result.getData().getPath());

        // Feeding that result back imports the file and opens BookActivity with its title and its
        // new row id.
        shadowOf(activity).receiveResult(chooserIntent, Activity.RESULT_OK, result);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Picked", opened.getStringExtra("epubTitle"));
        assertEquals(book(picked).getId(), opened.getLongExtra("bookId", -1));
    }

    @Test
    public void importOfAFileThatIsNotAnEpubShowsAnErrorAndOpensNothing() throws Exception {
        start();
        File text = new File(storage, "notes.txt");
        new FileOutputStream(text).close();
        activity.onOptionsItemSelected(menuItem(R.id.action_import_epub));
        // An empty text file returned as the pick cannot be opened as a book, so no reader starts
        // and the error names its path.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(text)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(croutons().contains(activity.getString(R.string.epub_could_not_open, text.getPath())));
    }

    @Test
    public void searchIgnoresCaseAndAccents() throws Exception {
        TestEpubs.epub3(storage, "a.epub", "Émile", "Rousseau");
        TestEpubs.epub2(storage, "b.epub", "Candide", "Voltaire");
        start();
        activity.onQueryTextChange("emile");
        // The filtered result arrives asynchronously, so this polls up to 100 times at 20 ms,
        // idling the main looper each time, until one row remains.
        for (int i = 0; i < 100 && grid().getAdapter().getCount() != 1; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // "emile" matches Émile through the upper-case ASCII search field.
        assertEquals("[Émile]", titles());
    }

    @Test
    public void hiddenBooksLeaveTheGridUntilShownOrUnhiddenAndStayHiddenOnRescan() throws Exception {
        File hidden = TestEpubs.epub2(storage, "a.epub", "Alpha", "A");
        TestEpubs.epub2(storage, "b.epub", "Beta", "B");
        start();
        // Row menu item 2 hides Alpha: it leaves the grid and its row is set to 2.
        rowMenu(0, 2);
        assertEquals("[Beta]", titles());
        assertEquals(2, inactive(hidden));

        // A rescan only flags missing files, so the hidden state survives.
        activity.onOptionsItemSelected(menuItem(R.id.action_rescan));
        settle();
        assertEquals(2, inactive(hidden));

        MenuItem showHidden = menuItem(R.id.action_show_hidden_books);
        // Toggling the item flips both its check mark and the saved preference, and hidden rows
        // return with the Hidden label.
        activity.onOptionsItemSelected(showHidden);
        settle();
        assertTrue(showHidden.isChecked());
        assertTrue(Prefs.readBoolean("show_hidden_books", false));
        assertEquals("[Alpha, Beta]", titles());
        assertEquals("[Hidden]", texts(grid(), R.id.tvHidden).toString());

        // Item 1 unhides Alpha, so turning show hidden off again still lists both books.
        rowMenu(0, 1);
        assertEquals(0, inactive(hidden));
        activity.onOptionsItemSelected(showHidden);
        settle();
        assertEquals("[Alpha, Beta]", titles());
    }

    @Test
    public void gridContextMenuHidesABook() throws Exception {
        File file = TestEpubs.epub2(storage, "a.epub", "Alpha", "A");
        start();
        // The menu info carries the row view, position 0 and the book's id, which the fragment
        // reads to know which book to hide.
        final android.view.ContextMenu.ContextMenuInfo info =
                new android.widget.AdapterView.AdapterContextMenuInfo(row(0), 0, book(file).getId());
        // An item in group 1 with id 2 is what the fragment treats as the grid context menu's hide
        // entry.
        RoboMenuItem hide = new RoboMenuItem(2) {
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
        hide.setGroupId(1);
        // The fragment must report the item as handled.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.booklistFragment).onContextItemSelected(hide));
        settle();
        assertEquals(2, inactive(file));
        // With the only book hidden, the empty-library text appears.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvNoBooks).getVisibility());
    }

    @Test
    public void tappingARowOpensTheReaderUnlessTheFileIsGone() throws Exception {
        File file = TestEpubs.epub2(storage, "a.epub", "Alpha", "A");
        start();
        // A tap passes the book's path and title to BookActivity.
        grid().performItemClick(row(0), 0, book(file).getId());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(file.getPath(), opened.getStringExtra("epubPath"));
        assertEquals("Alpha", opened.getStringExtra("epubTitle"));

        assertTrue(file.delete());
        // Once the file is deleted, opening through row menu item 3 starts nothing and the error
        // reports the path.
        rowMenu(0, 3);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(croutons().contains(activity.getString(R.string.epub_could_not_open, file.getPath())));
    }

    @Test
    public void rowsShowThePlaceholderColourThenTheCover() throws Exception {
        // Makes Robolectric reject undecodable image data, so the "not an image" cover fails to
        // load.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File withCover = TestEpubs.epub2(storage, "a.epub", "Alpha", "A");
        TestEpubs.epub3(storage, "b.epub", "Beta", "B");
        // A third book, with its package document at the archive root, whose cover entry is not an
        // image.
        File unreadable = TestEpubs.write(new File(storage, "c.epub"), "p.opf", TestEpubs.opf("2.0",
                "<dc:title>Gamma</dc:title><meta name=\"cover\" content=\"img\"/>",
                "<item id=\"img\" href=\"c.png\" media-type=\"image/png\"/>", ">"), "c.png", "not an image");
        start();
        long id = book(withCover).getId();
        // The freshly bound row shows the placeholder, coloured from the hash code of the book id
        // as a string.
        ColorDrawable placeholder = (ColorDrawable) ((ImageView) row(0).findViewById(R.id.imgCover)).getDrawable();
        assertEquals(ColorPalette.pickColor(String.valueOf(id).hashCode()), placeholder.getColor());
        // The laid-out child has since loaded the cover bitmap and hides the title overlay.
        View row = grid().getChildAt(0);
        assertTrue(((ImageView) row.findViewById(R.id.imgCover)).getDrawable() instanceof BitmapDrawable);
        assertEquals(View.GONE, row.findViewById(R.id.tvTitleCover).getVisibility());

        // Beta shows no cover, so it keeps the colour and shows its title over it.
        View noCover = grid().getChildAt(1);
        assertTrue(((ImageView) noCover.findViewById(R.id.imgCover)).getDrawable() instanceof ColorDrawable);
        assertEquals(View.VISIBLE, noCover.findViewById(R.id.tvTitleCover).getVisibility());

        ImageView cover = grid().getChildAt(2).findViewById(R.id.imgCover);
        assertTrue(cover.getDrawable() instanceof ColorDrawable);
        // A failed decode leaves the placeholder and writes a one-byte marker in the cover cache,
        // named id_width_height after the view's size.
        File marker = new File(new File(activity.getExternalCacheDir(), "cover"),
                book(unreadable).getId() + "_" + cover.getWidth() + "_" + cover.getHeight());
        assertEquals(1, marker.length());
    }

    @Test
    public void privacyAlertShowsOnTheFirstStartOnly() throws Exception {
        start();
        assertTrue(hasDialog(activity.getString(R.string.privacy_alert_title)));
        // Destroying the activity and clearing the recorded dialogs means any alert seen after the
        // restart is new.
        controller.pause().stop().destroy();
        ShadowDialog.reset();
        start();
        assertFalse(hasDialog(activity.getString(R.string.privacy_alert_title)));
    }

    /**
     * Only AlertDialogs are compared, and String.valueOf turns a missing title into "null", so
     * equals never sees null.
     */
    static boolean hasDialog(String title) {
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                return true;
            }
        }
        return false;
    }
}
