/*
 * Exercises the reading screen end to end under Robolectric: each test imports a generated epub,
 * starts BookActivity on it and then acts as the page would, calling the fragment's WebViewClient
 * and WebChromeClient directly. open and start build the activity and drain its work with settle;
 * pageFinished hands the fragment a recording Page so its injected scripts can be inspected; alert
 * delivers the messages the page's scripts would send. Results are read from the real WebView's
 * last URL, saved preferences, the seek bar and HTTP requests to the local server. Tests call
 * pageFinished before sending an alert, as a real page load would.
 */
package com.fennevio.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fennevio.reader.database.BookDatabase;
import com.fennevio.reader.epub.EpubBook;
import com.fennevio.util.Prefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

/**
 * The WebView loads nothing under Robolectric: the tests play the page's part through the
 * fragment's own WebViewClient and WebChromeClient, and read what the local server answers.
 */
public class ReaderTest extends ReaderTestBase {

    /**
     * Replaced by each start call, together with activity and webView; kept so a test can drive
     * the lifecycle, as pause().stop().destroy() does when leaving the book.
     */
    private ActivityController<BookActivity> controller;
    private BookActivity activity;
    private WebView webView;

    /** Records the page scripts that onPageFinished runs. */
    static class Page extends WebView {
        /**
         * Every URL passed to loadUrl, in call order; the tests read entry 0 for the styling
         * script (background, margin, font size) and entry 1 for the script that sets the scroll
         * position.
         */
        final List<String> scripts = new ArrayList<>();

        Page(Context context) {
            super(context);
        }

        /**
         * Recording instead of loading keeps the page scripts off the real WebView, so url() still
         * shows the chapter address after pageFinished.
         */
        @Override
        public void loadUrl(String url) {
            scripts.add(url);
        }
    }

    /**
     * Imports the file through the library's import path, looks the stored record up by the digest
     * of its OPF package, and starts the reader with the bookId, epubTitle and epubPath extras
     * that record supplies.
     */
    private BookActivity open(File epub) {
        Context context = RuntimeEnvironment.getApplication();
        BookListFragment.importEpubs(context, Arrays.asList(epub.getPath()), true);
        BookDatabase.Book book = BookDatabase.getInstance(context)
                .findByIdentifier(new EpubBook(epub.getPath()).getOpfPackage().getDigestHex());
        Intent intent = new Intent(context, BookActivity.class).putExtra("bookId", book.getId())
                .putExtra("epubTitle", book.getTitle()).putExtra("epubPath", book.getEpubPath());
        return start(intent);
    }

    /** Opens the book, and the first chapter's end asks for the next one. */
    private void openAtSecondChapter(File epub) {
        open(epub);
        pageFinished();
        alert("nextPage");
        pageFinished();
    }

    /**
     * setup() carries the activity through create, start and resume; settle() then runs the queued
     * AsyncTasks and main-looper messages, so by return the first chapter has been handed to the
     * WebView. Calling it again with the same intent builds a fresh activity, which is how tests
     * check what was saved.
     */
    private BookActivity start(Intent intent) {
        controller = Robolectric.buildActivity(BookActivity.class, intent).setup();
        activity = controller.get();
        settle();
        webView = activity.findViewById(R.id.bookContentWebView);
        return activity;
    }

    private String url() {
        // The last URL given to the real WebView, including javascript: URLs, which is how the
        // page-turn and key tests see the scroll and alert scripts.
        return shadowOf(webView).getLastLoadedUrl();
    }

    private Page pageFinished() {
        Page page = new Page(activity);
        // Passing a new Page rather than webView routes the injected scripts into its list; the
        // URL argument is the one currently loaded.
        shadowOf(webView).getWebViewClient().onPageFinished(page, url());
        return page;
    }

    private void alert(String message) {
        // The message string is the whole command, such as nextPage or
        // currentScrollPercentage:a:b; the JsResult callback does nothing since no answer is
        // checked.
        shadowOf(webView).getWebChromeClient().onJsAlert(webView, url(), message, new JsResult(result -> { }));
    }

    private BookReaderFragment fragment() {
        return (BookReaderFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private SeekBar seekBar() {
        return activity.findViewById(R.id.sbBookProgress);
    }

    private static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // For a 404, HttpURLConnection.getInputStream throws, so the error stream is read to still
        // get a body.
        InputStream in = connection.getResponseCode() == 200 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        // Status, content type and body in one string, e.g. "200 text/css\np { margin: 0; }", so a
        // single startsWith checks all three.
        return connection.getResponseCode() + " " + connection.getContentType() + "\n" + out.toString("UTF-8");
    }

    /** SeekBar units where chapter 2 of an epub2 test book starts: chapter 1's share of both chapters' bytes. */
    private int secondChapterStart() throws IOException {
        try (ZipFile zip = new ZipFile(activity.getIntent().getStringExtra("epubPath"))) {
            long one = zip.getEntry("OEBPS/Text/chapter 1.xhtml").getSize();
            long two = zip.getEntry("OEBPS/Text/ch2.xhtml").getSize();
            // Entry sizes are uncompressed byte counts; with chapter 1 at 300 bytes and chapter 2
            // at 900 this gives 10000 * 300 / 1200 = 2500. The zip name has a real space where the
            // URL has %20.
            return (int) (10000.0 * one / (one + two));
        }
    }

    private void menu(int id) {
        // Uses the item from the toolbar's real menu rather than a RoboMenuItem, so it is the same
        // item whose enabled state the tests check.
        activity.onOptionsItemSelected(((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar))
                .getMenu().findItem(id));
    }

    @Test
    public void openingABookLoadsItsFirstChapterFromTheLocalServer() throws Exception {
        open(TestEpubs.epub2(storage, "a.epub", "Alpha", "A"));
        String url = url();
        // The space in the chapter's file name arrives percent-encoded.
        assertTrue(url, url.startsWith("http://127.0.0.1:") && url.endsWith("/OEBPS/Text/chapter%201.xhtml"));

        String chapter = get(url);
        assertTrue(chapter, chapter.startsWith("200 application/xhtml+xml"));
        assertTrue(chapter.contains("<head><meta charset=\"utf-8\"/>") && chapter.contains("<h1>One</h1>"));
        // Seven is the length of "/OEBPS/", so base ends with that slash and the other resources
        // resolve against it.
        String base = url.substring(0, url.indexOf("/OEBPS/") + 7);
        assertTrue(get(base + "Images/Cover.png").startsWith("200 image/png"));
        assertTrue(get(base + "Styles/style.css").startsWith("200 text/css\np { margin: 0; }"));
        // A path the book does not contain is answered with 404.
        assertTrue(get(base + "Text/missing.xhtml").startsWith("404"));
    }

    @Test
    public void nightModeIsKeptAndReloadsTheBookDark() throws Exception {
        open(TestEpubs.epub2(storage, "a.epub", "Alpha", "A"));
        // Night mode is a global preference, not one keyed to the book.
        menu(R.id.action_nightmode);
        assertTrue(Prefs.readBoolean("nightmode", false));

        // Restarting shows that the saved flag, not state on the old activity, turns the chapter
        // URL into ?night, adds the dark style to the served page and colours the loading cover
        // and progress text.
        start(activity.getIntent());
        assertTrue(url().endsWith("?night"));
        assertTrue(get(url()).contains("<style>html, body { background: black;"));
        assertEquals(Color.BLACK, ((ColorDrawable) activity.findViewById(R.id.rlLoading).getBackground()).getColor());
        assertEquals(Color.WHITE, ((TextView) activity.findViewById(R.id.tvBookProgress)).getCurrentTextColor());
        assertTrue(pageFinished().scripts.get(0).contains("css.background='black'"));
    }

    @Test
    public void marginAndFontCountersAreKeptPerBookAndAppliedByThePageScript() throws Exception {
        File epub = TestEpubs.epub2(storage, "a.epub", "Alpha", "A");
        open(epub);
        String key = new EpubBook(epub.getPath()).getOpfPackage().getDigestHex();
        Toolbar menuBar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        // At a count of zero the decrease item starts disabled.
        assertFalse(menuBar.getMenu().findItem(R.id.action_decrease_margin).isEnabled());
        // A RoboMenuItem with the same id sends the decrease anyway, showing the counter does not
        // drop below zero.
        RoboMenuItem decrease = new RoboMenuItem(R.id.action_decrease_margin);
        activity.onOptionsItemSelected(decrease);
        assertEquals(0, (int) Prefs.readInt(key + "_marginSize", 0));
        menu(R.id.action_increase_margin);
        menu(R.id.action_increase_margin);
        menu(R.id.action_increase_font);
        // Counters are stored under the book's digest plus _marginSize or _fontSize, so each book
        // keeps its own.
        assertEquals(2, (int) Prefs.readInt(key + "_marginSize", 0));
        assertEquals(1, (int) Prefs.readInt(key + "_fontSize", 0));

        start(activity.getIntent());
        String script = pageFinished().scripts.get(0);
        // A margin count of 2 shows up as 3em, and a font count of 1 as a factor of 1.03 on each
        // element's pixel size.
        assertTrue(script.contains("document.body.style.margin='3em'"));
        assertTrue(script.contains("* 1.03) + 'px'"));
        assertTrue(script.contains("for (var i = allEls.length - 1; i >= 0; i--)"));
        Toolbar bar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        // Once the font counter is above zero the decrease item is enabled again.
        assertTrue(bar.getMenu().findItem(R.id.action_decrease_font).isEnabled());
        menu(R.id.action_decrease_font);
        assertEquals(0, (int) Prefs.readInt(key + "_fontSize", 0));
    }

    @Test
    public void nextPageAtAChaptersEndLoadsTheNextOneAndNothingAtTheBooksEnd() throws Exception {
        open(TestEpubs.epub2(storage, "a.epub", "Alpha", "A"));
        pageFinished();
        alert("nextPage");
        assertTrue(url().endsWith("/OEBPS/Text/ch2.xhtml"));
        pageFinished();
        // ch2 is the last spine item, so a second nextPage loads nothing and the URL stays put.
        alert("nextPage");
        assertTrue(url().endsWith("/OEBPS/Text/ch2.xhtml"));
    }

    @Test
    public void scrollBackAtTheTopLoadsThePreviousChapterAtItsEnd() throws Exception {
        open(TestEpubs.epub3(storage, "b.epub", "Beta", "B"));
        assertTrue(url().endsWith("/c1.xhtml"));
        pageFinished();
        alert("nextPage");
        pageFinished();
        // Scrolling back from the top of c2 opens c1; the second page script then scrolls to
        // fraction 1.0 of the body height, that is, its end.
        fragment().scrollBack(false);
        assertTrue(url().endsWith("/c1.xhtml"));
        assertTrue(pageFinished().scripts.get(1).contains("document.body.scrollHeight * 1.0;"));
    }

    @Test
    public void tapsOnTheOuterEighthsSwipesAndVolumeKeysTurnPages() throws Exception {
        openAtSecondChapter(TestEpubs.epub2(storage, "a.epub", "Alpha", "A"));
        long now = SystemClock.uptimeMillis();
        // x = 2 is at the left edge, inside the outer eighth that turns back, so at the top of
        // chapter 2 the tap opens chapter 1.
        webView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 2, 300, 0));
        webView.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 2, 300, 0));
        // Advancing the clock lets any delayed tap handling run before settle drains the load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
        assertTrue(url(), url().endsWith("/chapter%201.xhtml"));

        pageFinished();
        now = SystemClock.uptimeMillis();
        // A leftward swipe from x 300 to 100 scrolls forward by one window height minus 25 px over
        // 200 ms.
        webView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 300, 0));
        webView.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 200, 305, 0));
        webView.onTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 100, 310, 0));
        assertTrue(url(), url().contains("smoothScrollTo(window.scrollY + window.innerHeight - 25, 200)"));

        Prefs.writeBoolean("pref_volume_buttons_change_page", true);
        // Blanking the last URL means the next assertion only sees what the volume key produced.
        webView.loadUrl("about:blank");
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertTrue(url().contains("alert('nextPage')"));
    }

    @Test
    public void scrollReportsMoveTheSeekBarAndDraggingItOpensThatPlace() throws Exception {
        openAtSecondChapter(TestEpubs.epub2(storage, "a.epub", "Alpha", "A"));
        // Reports a scroll fraction within chapter 2; the expected seek position is 7500 with a
        // tolerance of 30 units.
        alert("currentScrollPercentage:0.5:0.6");
        assertEquals(7500, seekBar().getProgress(), 30);

        // Stopping the drag at 2500 reopens chapter 1 and scrolls about halfway down it, as the
        // fraction check below confirms.
        seekBar().setProgress(2500);
        shadowOf(seekBar()).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar());
        assertTrue(url().endsWith("/chapter%201.xhtml"));
        String script = pageFinished().scripts.get(1);
        // Takes the number after "scrollHeight * " (15 characters) up to the next semicolon, e.g.
        // 0.5 from "...scrollHeight * 0.5;".
        String fraction = script.substring(script.indexOf("scrollHeight * ") + 15, script.indexOf(";", script.indexOf("scrollHeight * ")));
        assertEquals(0.5, Double.parseDouble(fraction), 0.05);
    }

    @Test
    public void leavingSavesThePlaceAndOpeningAgainRestoresIt() throws Exception {
        File epub = TestEpubs.epub2(storage, "a.epub", "Alpha", "A");
        openAtSecondChapter(epub);
        alert("currentScrollPercentage:0.5:0.6");
        // Tearing the activity down is what stores the reading place; no explicit save is called.
        controller.pause().stop().destroy();

        open(epub);
        assertTrue(url().endsWith("/OEBPS/Text/ch2.xhtml"));
        assertTrue(pageFinished().scripts.get(1).contains("document.body.scrollHeight * 0.5"));
        MainActivity library = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        // The library grid's first progress text begins with 7, matching the saved position.
        assertTrue(texts(library.findViewById(R.id.booksGridView), R.id.tvProgress).get(0).startsWith("7"));
    }

    @Test
    public void followedLinksGoToHistoryAndBackOffersToReturn() throws Exception {
        open(TestEpubs.epub2(storage, "a.epub", "Alpha", "A"));
        pageFinished();
        String chapterTwo = url().replace("chapter%201.xhtml", "ch2.xhtml");
        // A link inside the book returns false, so the WebView loads it itself and it joins the
        // reading history.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, chapterTwo));
        // An outside link is taken over and sent to another app as ACTION_VIEW.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.org/"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        webView.loadUrl(chapterTwo);
        pageFinished();
        // Arriving at chapter 2 by a link moves the seek bar to that chapter's start, within one
        // unit.
        assertEquals(secondChapterStart(), seekBar().getProgress(), 1);

        // Back is consumed while history exists; the context menu it offers uses item 0 to return
        // to the earlier place and -1 to leave the book.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        activity.onContextItemSelected(new RoboMenuItem(0));
        assertTrue(url(), url().endsWith("/chapter%201.xhtml"));
        assertFalse(fragment().hasHistory());
        activity.onContextItemSelected(new RoboMenuItem(-1));
        assertTrue(activity.isFinishing());
    }

    /**
     * Starts the contents screen with the given intent, records each row as leftMargin:title to
     * show indentation, picks the last row and passes the result back to the reader, which loads
     * that entry.
     */
    private List<String> contents(Intent tocIntent) {
        BookTocActivity toc = Robolectric.buildActivity(BookTocActivity.class, tocIntent).setup().get();
        ListView list = toc.findViewById(R.id.lvToc);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView title = list.getAdapter().getView(i, null, list).findViewById(R.id.tvTocItemTitle);
            rows.add(((android.widget.LinearLayout.LayoutParams) title.getLayoutParams()).leftMargin + ":" + title.getText());
        }
        shadowOf(list).performItemClick(rows.size() - 1);
        assertEquals(Activity.RESULT_OK, shadowOf(toc).getResultCode());
        shadowOf(activity).receiveResult(tocIntent, Activity.RESULT_OK, shadowOf(toc).getResultIntent());
        return rows;
    }

    @Test
    public void contentsListTheNcxAndLoadThePickedEntry() throws Exception {
        open(TestEpubs.epub2(storage, "a.epub", "Alpha", "A"));
        activity.findViewById(R.id.ibToc).performClick();
        Intent tocIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookTocActivity.class.getName(), tocIntent.getComponent().getClassName());
        // The second entry is indented 30 units, and picking it loads ch2 with the #part fragment.
        assertEquals("[0:Chapter One, 30:Part Two]", contents(tocIntent).toString());
        assertTrue(url().endsWith("/OEBPS/Text/ch2.xhtml#part"));
        pageFinished();
        assertEquals(secondChapterStart(), seekBar().getProgress(), 1);
    }

    @Test
    public void contentsFallBackToTheNavDocumentOrCloseWhenThereIsNone() throws Exception {
        open(TestEpubs.epub3(storage, "b.epub", "Beta", "B"));
        activity.findViewById(R.id.ibToc).performClick();
        // Without an NCX, the EPUB 3 navigation document supplies the entries.
        assertEquals("[0:Début, 30:Fin]", contents(shadowOf(activity).getNextStartedActivity()).toString());
        assertTrue(url().endsWith("/c2.xhtml#fin"));

        // A package with one chapter and neither NCX nor navigation document: the contents screen
        // finishes at once.
        File bare = TestEpubs.write(new File(storage, "bare.epub"), "p.opf",
                "<package xmlns=\"http://www.idpf.org/2007/opf\"><metadata/><manifest>"
                        + "<item id=\"c\" href=\"c.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
                        + "<spine><itemref idref=\"c\"/></spine></package>", "c.xhtml", TestEpubs.chapter("C", ""));
        Intent intent = new Intent(activity, BookTocActivity.class).putExtra("epubPath", bare.getPath());
        assertTrue(Robolectric.buildActivity(BookTocActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void anEpubSentByAnotherAppIsImportedAndOpened() throws Exception {
        File epub = TestEpubs.epub3(new File(storage, "Download"), "sent.epub", "Sent", "S");
        // An ACTION_VIEW intent with only a file URI: the activity imports the file itself and
        // records the new book's id on its intent.
        start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(epub)).setClass(RuntimeEnvironment.getApplication(), BookActivity.class));
        assertTrue(url().endsWith("/c1.xhtml"));
        assertEquals("Sent", BookDatabase.getInstance(activity).findBook(activity.getIntent().getLongExtra("bookId", -1)).getTitle());
    }
}
