/*
 * Shows an EPUB book one spine document at a time in a WebView loaded from local-server URLs, and
 * tracks the reading position across the whole book. On creation it resolves the book, importing
 * it first when it was opened from an outside intent. It then weighs each linear spine document by
 * byte size, so a chapter position maps onto one overall percent, and restores the saved spine
 * item and fraction before rendering. Each load ends in onPageFinished, which injects layout,
 * font, colour and scrolling scripts, finds the current, previous and next spine items from the
 * URL, and scrolls to chapterFraction unless it is -1. Page scripts report back through alerts
 * handled in onJsAlert, while gestures, edge taps, the seek bar and the contents screen change the
 * same fields and call renderPage.
 */
package com.fennevio.reader;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crash.FirebaseCrash;
import com.fennevio.reader.epub.EpubBook;
import com.fennevio.reader.epub.OpfParser;
import com.fennevio.reader.database.BookDatabase;
import com.fennevio.reader.database.BookDatabase.Book;
import com.fennevio.reader.widgets.CustomWebView;
import com.fennevio.util.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;

@SuppressLint("SetJavaScriptEnabled")
public class BookReaderFragment extends Fragment {
    /**
     * URL-safe Base64 of the book's file path. It is used as the leading path part of every
     * local-server URL built in renderPage and onActivityResult.
     */
    private String encodedPath;
    private RelativeLayout loadingLayout;
    private SeekBar progressBar;
    private TextView progressText;
    private CustomWebView webView;
    /**
     * Positions pushed by shouldOverrideUrlLoading before an in-book link is followed, so returnTo
     * can come back to them. The fragment retains its instance, so the stack survives view
     * re-creation.
     */
    private Stack<ReadPosition> history;
    private EpubBook epubBook;
    private Long bookId;
    private String bookKey;
    /**
     * The spine item being shown. renderPage reads it to choose the document, and onPageFinished
     * resets it from the URL that actually loaded.
     */
    private OpfParser.SpineRef currentItem;
    /**
     * The linear spine neighbour after currentItem. onPageFinished clears it and sets it again
     * only when the loaded document is linear and not the last one; a "nextPage" alert is ignored
     * while it is null.
     */
    private OpfParser.SpineRef nextItem;
    /**
     * The weight entry for currentItem. It is null while a non-linear document is shown, and then
     * updateProgressBar leaves the bar unchanged.
     */
    private ChapterProgress currentChapter;
    /**
     * The linear spine neighbour before currentItem. It is null on the first linear document and
     * on non-linear documents, and then scrollBack and a downward fling stay in the current
     * document.
     */
    private OpfParser.SpineRef previousItem;
    /**
     * Position within the current document, as a fraction of the body's scroll height: 0 is the
     * top and 1.0 is the end. The value -1 means "do not scroll after loading", which is used for
     * anchors, contents links and followed links.
     */
    private double chapterFraction;
    /**
     * Stays false until the first onPageFinished runs to the end. onPause saves progress only once
     * it is true.
     */
    private boolean positionRestored;
    private LinearLayout bottomBar;
    /**
     * One entry per linear spine item, in spine order. seekToProgress relies on that order when it
     * indexes getLinearItemRefs with the same number.
     */
    private List<ChapterProgress> chapters;
    /**
     * A pending edge-tap page turn. onPageFinished cancels it, so a queued turn does not run
     * against a newly loaded document.
     */
    private PageTurnTask pageTurnTask;
    /**
     * The timer that hides the bars three seconds after the book opens. cancelAutoHide stops it.
     */
    private HideBarsTask hideBarsTask;

    /**
     * Maps a fraction within the current chapter onto the whole-book bar. Example: a chapter
     * starting at 10% and spanning 30%, at fraction 0.5, gives 10 + 30 × 0.5 = 25%, so the bar is
     * set to a quarter of its maximum.
     */
    private void updateProgressBar(double chapterScrollFraction) {
        if (currentChapter != null) {
            double displayTotal = currentChapter.getStartPercent() + (currentChapter.getPercentSpan() * chapterScrollFraction);
            progressBar.setProgress((int) (progressBar.getMax() * (displayTotal / 100.0)));
        }
    }

    /**
     * True only after onPageFinished has found a following linear spine item.
     */
    private boolean hasNextItem() {
        if (nextItem != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Gives each linear spine document a share of 0–100% in proportion to its byte size. Example:
     * documents of 100, 300 and 600 bytes get spans of 10, 30 and 60, starting at 0, 10 and 40.
     * The result drives both the progress bar and seekToProgress.
     */
    private void buildChapterWeights() {
        chapters = new ArrayList<ChapterProgress>();
        List<OpfParser.SpineRef> spines = epubBook.getOpfPackage().getSpine().getLinearItemRefs();
        // An empty spine or an unknown idref throws. The caller in onCreateView catches it, shows
        // the could-not-open message and finishes the activity.
        if (spines == null || spines.size() == 0) {
            throw new IllegalStateException();
        }
        long totalSize = 0;
        for (int i = 0; i < spines.size(); i++) {
            OpfParser.SpineRef spine = spines.get(i);
            String idref = spine.getIdref();
            OpfParser.ManifestItem manifestItem = null;
            // Matches on each manifest item's id value rather than on the map key. The first match
            // wins.
            for (Map.Entry<String, OpfParser.ManifestItem> entry : epubBook.getOpfPackage().getManifest().entrySet()) {
                if (entry.getValue().getId().equals(idref)) {
                    manifestItem = entry.getValue();
                    break;
                }
            }

            if (manifestItem == null) {
                throw new IllegalStateException();
            }

            // Manifest hrefs are relative to the OPF file's folder, so a non-empty base dir is
            // joined with a slash. An empty or null one adds nothing.
            String opfDir = epubBook.getOpfPackage().getBaseDir();
            if (opfDir != null && opfDir.length() > 0) {
                opfDir += "/";
            } else {
                opfDir = "";
            }
            String filePath = opfDir + manifestItem.getHref();
            // If resourceSize throws, the document keeps a weight of 1 byte. It still gets a tiny
            // slice, and the total stays above zero.
            long fileSize = 1;
            try {
                fileSize = epubBook.resourceSize(filePath);
            } catch (Exception e) {
            }

            totalSize += fileSize;
            ChapterProgress chapterProgress = new ChapterProgress(0, spine, fileSize);
            chapters.add(chapterProgress);
        }

        // This second pass runs only after every size is known, because each span depends on the
        // total. Start percents accumulate, so each chapter starts where the previous one ends.
        double percentAccumulated = 0;
        for (ChapterProgress chapter : chapters) {
            chapter.setStartPercent(percentAccumulated);
            double percent = ((double) chapter.getSize() / totalSize) * 100.0;
            chapter.setPercentSpan(percent);
            percentAccumulated += percent;
        }
    }

    /**
     * Picks the spine item and fraction saved for this book, or the first linear item at the top,
     * and renders it. It also starts the auto-hide timer.
     */
    private void restorePosition(final BookReaderFragment bookReaderFragment) {
        try {
            Book book = BookDatabase.getInstance(getActivity()).findBook(bookId);
            if (book != null && book.getLastSpineId() != null) {
                // The saved id is looked up among all spine items, including non-linear ones. If
                // none matches, currentItem keeps whatever value it already had.
                List<OpfParser.SpineRef> items = epubBook.getOpfPackage().getSpine().getItemRefs();
                for (OpfParser.SpineRef spineRef : items) {
                    if (spineRef.getIdref().equals(book.getLastSpineId())) {
                        currentItem = spineRef;
                        break;
                    }
                }
                chapterFraction = book.getChapterFraction();
            } else {
                List<OpfParser.SpineRef> items = epubBook.getOpfPackage().getSpine().getLinearItemRefs();
                // A book with no saved position opens at the first linear document, and the
                // progress text starts at 0.00%.
                currentItem = items.get(0);
                progressText.setText(String.format("%.2f", 0.0) + "%");
            }
            renderPage();
            // "cancelAutoHideBars" is a one-shot flag. When it is set, it is removed and the bars
            // stay up this time; otherwise the three-second hide timer starts.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            if (preferences.getBoolean("cancelAutoHideBars", false)) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit();
                editor.remove("cancelAutoHideBars");
                editor.commit();
            } else {
                hideBarsTask = new HideBarsTask();
                hideBarsTask.execute();
            }
        } catch (Exception e) {
            // Failures here are only logged. The fragment stays open with whatever has loaded.
            Log.e(this.getClass().getName(), "Error.", e);
        }
    }

    /**
     * Turns the seek bar value into a chapter and a fraction within it, then renders that chapter.
     * The bar value is treated as hundredths of a percent, so 2500 becomes 25.00. With starts 0,
     * 10 and 40 and spans 10, 30 and 60, 25 falls in chapter 1 at (25 − 10) / 30 = 0.5.
     */
    public void seekToProgress(SeekBar seekBar) {
        double progress = seekBar.getProgress();
        progress /= 100;
        int chapter = 0;
        // The exact ends are handled first. 0 opens the first chapter at its top, and 100 opens
        // the last chapter at its end.
        if (progress == 0) {
            chapterFraction = 0;
        } else if (progress == 100) {
            chapter = chapters.size() - 1;
            chapterFraction = 1.0;
        } else {
            boolean found = false;
            for (int i = 0; i < chapters.size(); i++) {
                ChapterProgress chapterProgress = chapters.get(i);
                // Finds the first chapter that starts past the target; the one before it holds the
                // target. Chapter 0 starts at 0, so for any target above 0 the match is at index 1
                // or later.
                if (chapterProgress.getStartPercent() > progress) {
                    chapter = i - 1;
                    chapterFraction = (progress - chapters.get(chapter).getStartPercent()) / chapters.get(chapter).getPercentSpan();
                    found = true;
                    break;
                }
            }
            // No later chapter starts after the target, so it lies in the last one
            if (!found) {
                chapter = chapters.size() - 1;
                chapterFraction = (progress - chapters.get(chapter).getStartPercent()) / chapters.get(chapter).getPercentSpan();
            }
        }
        // chapters was built from getLinearItemRefs in the same order, so the same index picks the
        // matching spine item.
        currentItem = epubBook.getOpfPackage().getSpine().getLinearItemRefs().get(chapter);
        renderPage();
    }

    /**
     * Goes back to a position recorded when a link was followed. The given entry is matched by
     * identity, and it and every entry above it are popped. Passing null pops only the top entry.
     */
    public void returnTo(ReadPosition readPosition) {
        ReadPosition lastHistory = null;
        if (readPosition != null) {
            while (history.isEmpty() == false) {
                lastHistory = history.pop();
                if (lastHistory == readPosition) {
                    break;
                }
            }
        } else {
            // Stack.pop throws EmptyStackException on an empty stack, so callers with null need
            // hasHistory to be true first.
            lastHistory = history.pop();
        }

        // The saved spine id is searched among all spine items, so a position inside a non-linear
        // document can also be restored.
        for (OpfParser.SpineRef spineRef : epubBook.getOpfPackage().getSpine().getItemRefs()) {
            if (spineRef.getIdref().equals(lastHistory.getSpineId())) {
                currentItem = spineRef;
                break;
            }
        }

        chapterFraction = lastHistory.getFraction();
        renderPage();
    }

    /**
     * Within 10 px of the bottom, the page sends the "nextPage" alert, which onJsAlert turns into
     * the next chapter. Otherwise it scrolls down one viewport minus 25 px, so a line of overlap
     * stays visible. The smooth variant first clears any pending scroll report and animates over
     * 200 ms with smoothScrollTo.
     */
    public void scrollForward(boolean instantly) {
        if (instantly) {
            webView.loadUrl("javascript:if((window.scrollY + window.innerHeight) >= (document.body.scrollHeight - 10)) { alert('nextPage'); } else { window.scrollTo(0, window.scrollY + window.innerHeight - 25); }");
        } else {
            webView.loadUrl("javascript:if(window.scrollTimer){clearTimeout(window.scrollTimer);}; if((window.scrollY + window.innerHeight) >= (document.body.scrollHeight - 10)) { alert('nextPage'); } else { smoothScrollTo(window.scrollY + window.innerHeight - 25, 200); }");
        }
    }

    /**
     * True when at least one followed link can be returned to.
     */
    public boolean hasHistory() {
        return history != null && history.size() > 0;
    }

    /**
     * Returns the live stack itself, so changes by the caller affect returnTo.
     */
    public Stack<ReadPosition> getHistory() {
        return history;
    }

    /**
     * Near the top (WebView scroll below 10 px) with a previous linear document, it opens that
     * document at fraction 1.0, its end. Otherwise it scrolls up one viewport minus 25 px of
     * overlap.
     */
    public void scrollBack(boolean instantly) {
        if (webView.getScrollY() < 10 && previousItem != null) {
            currentItem = previousItem;
            chapterFraction = 1.0;
            renderPage();
        } else {
            if (instantly) {
                webView.loadUrl("javascript:window.scrollTo(0, window.scrollY - window.innerHeight + 25);");
            } else {
                webView.loadUrl("javascript:smoothScrollTo(window.scrollY - window.innerHeight + 25, 200);");

            }
        }
    }

    /**
     * Allows pinch zoom without the on-screen zoom buttons. onCreateView calls this only from
     * Honeycomb on.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void enableZoomControls() {
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
    }

    /**
     * Hex digest of the book's OPF package, set in onCreateView. It prefixes the per-book margin
     * and font preference keys.
     */
    public String getBookKey() {
        return bookKey;
    }

    /**
     * Starts loading currentItem through the local server. Everything that depends on the loaded
     * page happens later in onPageFinished, and chapterFraction must already hold the wanted
     * position, or -1.
     */
    public void renderPage() {
        Date start = new Date();
        Log.i("reader", "Rendering: " + start);
        List<OpfParser.SpineRef> items = epubBook.getOpfPackage().getSpine().getLinearItemRefs();
        if (items == null || items.size() == 0) {
            throw new IllegalStateException();
        }
        // Here the manifest is read by map key, whereas buildChapterWeights scans for the item id.
        OpfParser.ManifestItem manifestItem = epubBook.getOpfPackage().getManifest().get(currentItem.getIdref());
        if (manifestItem == null) {
            throw new IllegalStateException();
        }
        String opfDir = epubBook.getOpfPackage().getBaseDir();
        if (opfDir != null && opfDir.length() > 0) {
            opfDir += "/";
        } else {
            opfDir = "";
        }
        String filePath = opfDir + manifestItem.getHref();
        // Caching and storage are switched off again before every load, so each document is
        // fetched fresh from the local server.
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setDatabaseEnabled(false);
        webView.getSettings().setDomStorageEnabled(false);
        webView.getSettings().setGeolocationEnabled(false);
        webView.getSettings().setSaveFormData(false);

        // The night-mode flag is passed into the URL builder along with the encoded book path and
        // the document path.
        boolean isNightMode = ((BookActivity) getActivity()).isNightMode();
        String url = LocalServer.buildUrl(encodedPath + "/" + filePath, isNightMode);
        webView.loadUrl(url);
    }

    /**
     * Shows the activity's action bars and fades the bottom bar in.
     */
    @SuppressLint("NewApi")
    public void showBars() {
        ((BaseActivity) getActivity()).showActionBars();
        fadeInBottomBar();
    }

    /**
     * Hides the activity's action bars and fades the bottom bar out.
     */
    @SuppressLint("NewApi")
    public void hideBars() {
        ((BaseActivity) getActivity()).hideActionBars();
        fadeOutBottomBar();
    }

    /**
     * The bar is made visible before the fade starts, because an alpha animation only draws a view
     * that is already visible.
     */
    public void fadeInBottomBar() {
        bottomBar.setVisibility(View.VISIBLE);
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(150);
        bottomBar.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                bottomBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Skips the fade when the bar is already gone. At the end, the bar is set to GONE, because the
     * alpha animation alone does not keep it hidden once it finishes.
     */
    public void fadeOutBottomBar() {
        if (bottomBar.getVisibility() != View.GONE) {
            Animation animation = new AlphaAnimation(1, 0);
            animation.setDuration(150);
            bottomBar.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    bottomBar.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
    }

    /**
     * Cancelling an AsyncTask means its onPostExecute is not called, so the bars stay up. Errors
     * from cancelling are ignored.
     */
    public void cancelAutoHide() {
        try {
            if (hideBarsTask != null && hideBarsTask.isCancelled() == false) {
                hideBarsTask.cancel(true);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Request code 1 is the contents screen started by the contents button.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case (1): {
                if (resultCode == Activity.RESULT_OK) {
                    String selectedTocItem = data.getStringExtra("selectedTocItem");
                    // -1 turns off the scroll-to-fraction step, so the page keeps the position the
                    // chosen entry (possibly with an anchor) leads to. The entry's path is loaded
                    // as it is; onPageFinished then works out which spine item it belongs to.
                    chapterFraction = -1;
                    boolean isNightMode = ((BookActivity) getActivity()).isNightMode();
                    String url = LocalServer.buildUrl(encodedPath + "/" + selectedTocItem, isNightMode);
                    webView.loadUrl(url);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The instance is retained across configuration changes, so history, epubBook and chapters
        // keep their values. The null checks below reuse them instead of rebuilding.
        setRetainInstance(true);
        final View view = inflater.inflate(R.layout.bookreader, container, false);

        try {
            if (history == null) {
                history = new Stack<ReadPosition>();
            }

            // Keeps the screen on while reading.
            getActivity().findViewById(android.R.id.content).setKeepScreenOn(true);
            // Data on the intent means the book was opened from outside the app's list. It is
            // imported first, and its database record then fills the same extras a launch from the
            // list would carry.
            if (getActivity().getIntent().getData() != null) {
                String epubFilePath = getActivity().getIntent().getData().getPath();
                String identifier = null;
                // The first attempt treats the URI path as a readable file. If opening or
                // importing fails, the content is copied into a local file instead.
                try {
                    EpubBook epubBook = new EpubBook(epubFilePath);
                    identifier = epubBook.getOpfPackage().getDigestHex();

                    //Import this book
                    List<String> filenames = new ArrayList<String>();
                    filenames.add(epubFilePath);
                    BookListFragment.importEpubs(getActivity(), filenames, true);
                } catch (Exception e) {
                    // The content resolver stream is copied into an .epub file with a random UUID
                    // name under external storage, and that copy is opened and imported.
                    InputStream inputStream = null;
                    FileOutputStream fileOutputStream = null;
                    try {
                        inputStream = getActivity().getContentResolver().openInputStream(getActivity().getIntent().getData());
                        File dir = new File(Environment.getExternalStorageDirectory(), "Skoob");
                        dir.mkdirs();
                        File file = new File(dir, UUID.randomUUID().toString() + ".epub");
                        fileOutputStream = new FileOutputStream(file);
                        byte[] buffer = new byte[1024];
                        int bytesRead = 0;
                        // Copies in 1 KB chunks until read returns 0 or -1.
                        while ((bytesRead = inputStream.read(buffer)) > 0) {
                            fileOutputStream.write(buffer, 0, bytesRead);
                        }
                        inputStream.close();
                        fileOutputStream.close();

                        EpubBook epubBook = new EpubBook(file.getPath());
                        identifier = epubBook.getOpfPackage().getDigestHex();

                        //Import this book
                        List<String> filenames = new ArrayList<String>();
                        filenames.add(file.getPath());
                        BookListFragment.importEpubs(getActivity(), filenames, true);
                    } catch (Exception ee) {
                        // Neither path could open the book: the catch below reports this cause.
                        throw new IllegalStateException(ee);
                    } finally {
                        IoUtils.close(inputStream);
                        IoUtils.close(fileOutputStream);
                    }
                }

                // The OPF digest is the identifier used to find the record that importEpubs
                // created. If no record is found, the next line throws and the outer catch handles
                // it.
                Book book = BookDatabase.getInstance(getActivity()).findByIdentifier(identifier);
                getActivity().getIntent().putExtra("bookId", book.getId());
                getActivity().getIntent().putExtra("epubTitle", book.getTitle());
                getActivity().getIntent().putExtra("epubPath", book.getEpubPath());
            }
            // From here on both launch paths read the same three extras.
            bookId = getActivity().getIntent().getExtras().getLong("bookId");
            final String epubPath = getActivity().getIntent().getExtras().getString("epubPath");
            final String epubTitle = getActivity().getIntent().getExtras().getString("epubTitle");
            // URL-safe Base64 without padding or line breaks has no '/', '+', '=' or newline, so
            // the whole path fits into one URL path segment.
            encodedPath = Base64.encodeToString(epubPath.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            BookActivity activity = (BookActivity) getActivity();
            activity.getSupportActionBar().setTitle(getString(R.string.app_name));
            activity.getSupportActionBar().setSubtitle(epubTitle);
            this.loadingLayout = (RelativeLayout) view.findViewById(R.id.rlLoading);
            webView = (CustomWebView) view.findViewById(R.id.bookContentWebView);
            // Touches on the WebView are passed to GestureListener for page turns and showing or
            // hiding the bars.
            webView.setGestureDetector(new GestureDetector(getActivity(), new GestureListener()));
            bottomBar = (LinearLayout) view.findViewById(R.id.llBottomBar);
            progressText = (TextView) bottomBar.findViewById(R.id.tvBookProgress);

            // Only logs the WebView size on each layout pass.
            webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Log.i("reader", "webView: " + webView.getWidth() + " x " + webView.getHeight());
                }
            });

            // Night mode sets dark backgrounds and light text on the overlay, the bottom bar and
            // the root view; the day branch mirrors it.
            if (((BookActivity) getActivity()).isNightMode()) {
                loadingLayout.setBackgroundColor(Color.BLACK);
                bottomBar.setBackgroundResource(R.drawable.bottom_bar_background_dark);
                getActivity().findViewById(android.R.id.content).getRootView().setBackgroundColor(Color.BLACK);
                progressText.setTextColor(Color.WHITE);
            } else {
                loadingLayout.setBackgroundColor(Color.WHITE);
                bottomBar.setBackgroundResource(R.drawable.bottom_bar_background);
                getActivity().findViewById(android.R.id.content).getRootView().setBackgroundColor(Color.WHITE);
                progressText.setTextColor(Color.BLACK);
            }

            // The contents button stops the auto-hide timer and opens the contents screen. It
            // passes the book's path and title, and the result comes back in onActivityResult
            // under code 1.
            ImageButton tocButton = (ImageButton) bottomBar.findViewById(R.id.ibToc);
            tocButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelAutoHide();
                    Intent intent = new Intent(getActivity().getApplicationContext(), BookTocActivity.class);
                    intent.putExtra("epubTitle", epubTitle);
                    intent.putExtra("epubPath", epubPath);
                    startActivityForResult(intent, 1);
                }
            });

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                enableZoomControls();
            }

            progressBar = (SeekBar) bottomBar.findViewById(R.id.sbBookProgress);
            // The listener updates the percent text on every change but seeks only when the finger
            // lifts, so dragging does not reload the document over and over.
            progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                                       @Override
                                                       public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                                           double percentageComplete = progress;
                                                           // Example: a bar value of 4525 shows as "45.25%".
                                                           progressText.setText(String.format("%.2f", percentageComplete / 100) + "%");
                                                       }

                                                       @Override
                                                       public void onStartTrackingTouch(SeekBar seekBar) {
                                                           cancelAutoHide();
                                                       }

                                                       @Override
                                                       public void onStopTrackingTouch(SeekBar seekBar) {
                                                           cancelAutoHide();
                                                           seekToProgress(seekBar);
                                                       }
                                                   }

            );

            // Documents come from the local server. File URLs are still allowed, but from Jelly
            // Bean on, scripts in file URLs may not reach other files or origins.
            webView.getSettings().setAllowFileAccess(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                webView.getSettings().setAllowFileAccessFromFileURLs(false);
                webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            }
            webView.setWebViewClient(new WebViewClient() {
                                         @Override
                                         public void onLoadResource(WebView view, String url) {
                                             super.onLoadResource(view, url);
                                         }

                                         @Override
                                         public void onPageFinished(final WebView view, final String url) {
                                             try {
                                                 Application application = getActivity().getApplication();
                                                 // A page turn queued by an edge tap would otherwise
                                                 // fire against the newly loaded document.
                                                 if (pageTurnTask != null) {
                                                     pageTurnTask.cancel(true);
                                                     pageTurnTask = null;
                                                 }
                                                 super.onPageFinished(view, url);
                                                 ((ReaderApp) application).logEvent(ReaderApp.ReaderState.RENDER_PAGE.name());

                                                 // The neighbours and chapter are cleared so values
                                                 // from the previous document cannot remain when the
                                                 // new one is non-linear.
                                                 nextItem = null;
                                                 previousItem = null;
                                                 currentChapter = null;

                                                 StringBuilder javascriptBuilder = new StringBuilder();
                                                 javascriptBuilder.append("javascript:(function() {");
                                                 // The preparation runs once per document. Without
                                                 // this guard, a second run would enlarge fonts again
                                                 // and add another scroll handler.
                                                 javascriptBuilder.append("if (window.alreadyPrepared) { return; };");

                                                 // Scroll reports are debounced by 50 ms, so only the
                                                 // position where scrolling stops is sent. The alert
                                                 // carries the top and bottom edges as fractions of
                                                 // the body height, and onJsAlert uses the top one as
                                                 // the new chapterFraction.
                                                 javascriptBuilder.append("window.onscroll = function () {");
                                                 javascriptBuilder.append("    if (window.scrollTimer) { clearTimeout(window.scrollTimer); }");
                                                 javascriptBuilder.append("    window.scrollTimer = setTimeout(function() { ");
                                                 javascriptBuilder.append("        window.scrollTimer = null; ");
                                                 javascriptBuilder.append("\t\t   var scrollTop = window.scrollY / document.body.scrollHeight; ");
                                                 javascriptBuilder.append("\t\t   var scrollBottom = (window.scrollY + window.innerHeight) / document.body.scrollHeight; ");
                                                 javascriptBuilder.append("        alert('currentScrollPercentage:' + scrollTop + ':' + scrollBottom); ");
                                                 javascriptBuilder.append("    }, 50);");
                                                 javascriptBuilder.append("};");

                                                 // Shrinks any image wider or taller than 85% of the
                                                 // smaller viewport side, keeping its aspect ratio.
                                                 // Example: in a 400×800 viewport the limit is 340; a
                                                 // 1000×500 image gets p = 0.34 and becomes 340×170.
                                                 javascriptBuilder.append("(function() {");
                                                 javascriptBuilder.append("\t\tvar maxWidth = window.innerWidth * 0.85;");
                                                 javascriptBuilder.append("    var maxHeight = window.innerHeight * 0.85;");
                                                 javascriptBuilder.append("    var maxSize = maxWidth > maxHeight ? maxHeight : maxWidth;");
                                                 javascriptBuilder.append("    var images = document.getElementsByTagName('img');");
                                                 javascriptBuilder.append("    for (var i = 0; i < images.length; i++) {");
                                                 javascriptBuilder.append("         var imgWidth = parseInt(images[i].width);");
                                                 javascriptBuilder.append("         var imgHeight = parseInt(images[i].height);");
                                                 javascriptBuilder.append("         if (imgWidth > maxSize || imgHeight > maxSize) {");
                                                 javascriptBuilder.append("             var s = imgWidth > imgHeight ? imgWidth : imgHeight;");
                                                 javascriptBuilder.append("             var p = maxSize / s;");
                                                 javascriptBuilder.append("             images[i].style.width = (p * imgWidth) + 'px';");
                                                 javascriptBuilder.append("             images[i].style.height = (p * imgHeight) + 'px';");
                                                 javascriptBuilder.append("         }");
                                                 javascriptBuilder.append("     }");
                                                 javascriptBuilder.append("})();");

                                                 // Defines window.smoothScrollTo(target, duration),
                                                 // used by the page-turn scripts. It moves linearly
                                                 // from the current offset to the target in 10 ms
                                                 // steps over duration (1000 ms if none is given). A
                                                 // new call stops the previous animation.
                                                 javascriptBuilder.append("window.smoothScrollTo = (function () {");
                                                 javascriptBuilder.append("\t  var timer, start, factor;");
                                                 javascriptBuilder.append("\t  return function (target, duration) {");
                                                 javascriptBuilder.append("\t    var offset = window.pageYOffset,");
                                                 javascriptBuilder.append("\t        delta  = target - window.pageYOffset;");
                                                 javascriptBuilder.append("\t    duration = duration || 1000; ");
                                                 javascriptBuilder.append("\t    start = Date.now();");
                                                 javascriptBuilder.append("\t    factor = 0;");
                                                 javascriptBuilder.append("\t    if( timer ) {");
                                                 javascriptBuilder.append("\t      clearInterval(timer); ");
                                                 javascriptBuilder.append("\t    }");
                                                 javascriptBuilder.append("\t    function step() {");
                                                 javascriptBuilder.append("\t      var y;");
                                                 javascriptBuilder.append("\t      factor = (Date.now() - start) / duration; ");
                                                 javascriptBuilder.append("\t      if( factor >= 1 ) {");
                                                 javascriptBuilder.append("\t        clearInterval(timer); ");
                                                 javascriptBuilder.append("\t        factor = 1;");
                                                 javascriptBuilder.append("\t      }");
                                                 javascriptBuilder.append("\t      y = factor * delta + offset;");
                                                 javascriptBuilder.append("\t      window.scrollBy(0, y - window.pageYOffset);");
                                                 javascriptBuilder.append("\t    }");
                                                 javascriptBuilder.append("\t    timer = setInterval(step, 10);");
                                                 javascriptBuilder.append("\t    return timer;");
                                                 javascriptBuilder.append("\t  };");
                                                 javascriptBuilder.append("\t}());");


                                                 // The stored margin step is offset by one. Example:
                                                 // the default 0 gives a 1em body margin, and a
                                                 // stored 2 gives 3em.
                                                 int marginSize = PreferenceManager.getDefaultSharedPreferences(application).getInt(bookKey + "_marginSize", 0) + 1;
                                                 String margin = marginSize + "em";
                                                 javascriptBuilder.append("document.body.style.margin='" + margin + "';");

                                                 int fontIncrease = PreferenceManager.getDefaultSharedPreferences(application).getInt(bookKey + "_fontSize", 0);
                                                 // Each font step adds 3%. Example: 5 steps give a
                                                 // multiplier of 1.15. At 0 or below, no font rule is
                                                 // emitted, so the book's own sizes stand. Elements
                                                 // are walked from last to first, so each one is
                                                 // scaled before its parent and none inherits an
                                                 // already enlarged size.
                                                 double fontMultiplier = (fontIncrease * 0.03) + 1.0;
                                                 String perChangeTemplate = "";
                                                 if (fontIncrease > 0) {
                                                     perChangeTemplate = " el.style.fontSize = (parseInt(window.getComputedStyle(el).getPropertyValue('font-size')) * " + fontMultiplier + ") + 'px';";
                                                 }
                                                 // In night mode every element gets a black
                                                 // background, links become blue and other text light
                                                 // grey.
                                                 String nightModeTemplate = ((BookActivity) getActivity()).isNightMode() ? "css.background='black'; css.color=(el.tagName === 'A'?'#0088EE':'#dddddd');" : "";
                                                 javascriptBuilder.append("var allEls = document.querySelectorAll('*'); for (var i = allEls.length - 1; i >= 0; i--) { var el = allEls[i]; var css = el.style; if (css != null) { css.wordWrap='break-word';" + nightModeTemplate + perChangeTemplate + "} };");

                                                 // Pinning the body to its computed width and hiding
                                                 // horizontal overflow stops the page from scrolling
                                                 // sideways, for example after images are resized.
                                                 javascriptBuilder.append("document.body.style.width=window.getComputedStyle(document.body).getPropertyValue('width');");
                                                 javascriptBuilder.append("document.body.style.overflowX='hidden';");
                                                 javascriptBuilder.append("window.alreadyPrepared = true;");

                                                 javascriptBuilder.append("})();");

                                                 view.loadUrl(javascriptBuilder.toString());

                                                 // Finds the manifest entry whose file the WebView
                                                 // loaded, because the loaded URL can differ from
                                                 // currentItem after a link or a contents entry. Only
                                                 // the last path segment is compared, after
                                                 // URL-decoding the href.
                                                 Uri uri = Uri.parse(url);
                                                 String fileName = uri.getLastPathSegment();
                                                 String idref = null;
                                                 for (Map.Entry<String, OpfParser.ManifestItem> entry : epubBook.getOpfPackage().getManifest().entrySet()) {
                                                     String href;
                                                     try {
                                                         href = URLDecoder.decode(entry.getValue().getHref(), "UTF-8");
                                                     } catch (UnsupportedEncodingException e) {
                                                         href = entry.getValue().getHref();
                                                     }
                                                     // An entry that is in the spine ends the search. A
                                                     // match outside the spine is kept only until a later
                                                     // match is found.
                                                     if (Uri.parse(href).getLastPathSegment().equals(fileName)) {
                                                         idref = entry.getKey();
                                                         boolean inSpine = false;
                                                         for (OpfParser.SpineRef spineRef : epubBook.getOpfPackage().getSpine().getItemRefs()) {
                                                             if (entry.getKey().equals(spineRef.getIdref())) {
                                                                 idref = entry.getKey();
                                                                 inSpine = true;
                                                                 break;
                                                             }
                                                         }
                                                         // Keep looking while the matching file is not part of the spine
                                                         if (inSpine) {
                                                             break;
                                                         }
                                                     }
                                                 }

                                                 // The IllegalStateException is caught at the end of
                                                 // this method, so nothing after it runs for this
                                                 // page.
                                                 if (idref == null) {
                                                     throw new IllegalStateException("Error");
                                                 }

                                                 // Position among the linear items decides the
                                                 // neighbours. A non-linear document is not found
                                                 // here, so it leaves currentItem, neighbours and
                                                 // currentChapter unchanged from the reset above.
                                                 List<OpfParser.SpineRef> items = epubBook.getOpfPackage().getSpine().getLinearItemRefs();
                                                 int index = -1;
                                                 for (int i = 0; i < items.size(); i++) {
                                                     if (items.get(i).getIdref().equals(idref)) {
                                                         currentItem = items.get(i);
                                                         index = i;
                                                         break;
                                                     }
                                                 }

                                                 if (index != -1) {
                                                     if (index > 0) {
                                                         previousItem = items.get(index - 1);
                                                     }
                                                     if (index < items.size() - 1) {
                                                         nextItem = items.get(index + 1);
                                                     }
                                                     for (ChapterProgress chapterProgress : chapters) {
                                                         if (chapterProgress.getChapter().getIdref().equals(currentItem.getIdref())) {
                                                             currentChapter = chapterProgress;
                                                             break;
                                                         }
                                                     }
                                                 }

                                                 //Make sure to go to the correct text position, if applicable
                                                 if (url.indexOf("#") != -1) {
                                                     // With a fragment in the URL, the WebView positions
                                                     // the page at the anchor itself. -1 keeps the script
                                                     // below from scrolling elsewhere, and the bars are
                                                     // hidden.
                                                     hideBars();
                                                     chapterFraction = -1;
                                                 }

                                                 // -1 means the page keeps its own position. Any
                                                 // other value means scroll to that fraction of the
                                                 // document after the delay.
                                                 boolean isSeeking = chapterFraction != -1;

                                                 // The delay grows with document size: 100 ms per
                                                 // 10,000 characters of body HTML, kept between 200
                                                 // and 1000 ms. Example: 55,000 characters gives
                                                 // ceil(550) = 550 ms, and 5,000 characters gives the
                                                 // 200 ms minimum.
                                                 javascriptBuilder.append("javascript:(function() { var sleepTime = Math.ceil((document.body.innerHTML.length / 10000) * 100);");
                                                 //Set a minimum
                                                 javascriptBuilder.append(" if (sleepTime < 200) sleepTime = 200; ");
                                                 //Cap at 1 sec
                                                 javascriptBuilder.append(" if (sleepTime > 1000) sleepTime = 1000; ");
                                                 javascriptBuilder.append(" setTimeout(function() {");
                                                 if (isSeeking) {
                                                     // The target is the fraction times the body height,
                                                     // capped at that height. Example: fraction 1.0 on a
                                                     // 9000 px body scrolls to 9000, the end.
                                                     javascriptBuilder.append("    var toScrollY = document.body.scrollHeight * " + chapterFraction + ";");
                                                     javascriptBuilder.append("\t   var toScrollYMax = document.body.scrollHeight;");
                                                     javascriptBuilder.append("    window.scrollTo(0, toScrollY > toScrollYMax ? toScrollYMax : toScrollY);");
                                                 }
                                                 // "doneUI" hides the loading overlay in onJsAlert.
                                                 // It is sent whether or not a scroll happened.
                                                 javascriptBuilder.append("    alert('doneUI');");
                                                 javascriptBuilder.append("}, sleepTime);})()");
                                                 view.loadUrl(javascriptBuilder.toString());

                                                 // The bar shows the seek target right away. For -1
                                                 // it shows the chapter start, until the first scroll
                                                 // report corrects it.
                                                 updateProgressBar(isSeeking ? chapterFraction : 0);

                                                 // From now on onPause may save the position.
                                                 positionRestored = true;
                                             } catch (Exception e) {
                                                 Log.e("reader", "Error", e);
                                                 FirebaseCrash.report(e);
                                             }
                                         }

                                         @Override
                                         public void onPageStarted(WebView view, String url, Bitmap favicon) {
                                             super.onPageStarted(view, url, favicon);

                                             loadingLayout.setVisibility(View.VISIBLE);
                                         }

                                         @Override
                                         public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                             boolean isHandled = true;
                                             if (url.startsWith("http://127.0.0.1:") || url.startsWith("file:///android_asset")) {
                                                 ReadPosition readPosition = new ReadPosition();
                                                 // The overall percent at the moment of leaving.
                                                 // Example: a bar value of 4525 is stored as 45.25.
                                                 readPosition.setScrollPosition((double) progressBar.getProgress() / 100);
                                                 readPosition.setFraction(chapterFraction);
                                                 readPosition.setSpineId(currentItem.getIdref());

                                                 history.add(readPosition);
                                                 chapterFraction = -1;
                                                 isHandled = super.shouldOverrideUrlLoading(view, url);
                                             } else {
                                                 Intent intent = new Intent(Intent.ACTION_VIEW);
                                                 intent.setData(Uri.parse(url));
                                                 startActivity(intent);
                                             }
                                             return isHandled;
                                         }
                                     }
            );
            // JavaScript is needed for the injected preparation, page-turn and scroll-report
            // scripts.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.getSettings().setAppCacheEnabled(false);
            // Clears any cached documents before the first render.
            webView.clearCache(true);

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                    try {
                        if (message.equals("nextPage") && hasNextItem()) {
                            currentItem = nextItem;
                            //Start from the top
                            chapterFraction = 0;
                            renderPage();
                        } else if (message.startsWith("currentScrollPercentage")) {
                            // Only the top-edge fraction (parts[1]) is used. Example:
                            // "currentScrollPercentage:0.4:0.55" sets chapterFraction to 0.4.
                            String[] parts = message.split(":");
                            chapterFraction = Double.parseDouble(parts[1]);
                            updateProgressBar(chapterFraction);
                        } else if (message.equals("doneUI")) {
                            loadingLayout.setVisibility(View.INVISIBLE);
                        }
                        // Confirming releases the page's script, which waits on the alert.
                        result.confirm();
                    } catch (Exception e) {
                        Log.e("reader", "Error", e);
                    }
                    return true;
                }
            });

            // A retained instance keeps its parsed book and chapter weights, so re-creating the
            // view does not parse the book again.
            if (epubBook == null) {
                epubBook = new EpubBook(epubPath);
            }

            if (chapters == null) {
                buildChapterWeights();
            }

            bookKey = epubBook.getOpfPackage().getDigestHex();
            // restorePosition is called only after chapters, bookKey and the WebView clients are
            // in place, because renderPage and onPageFinished depend on all three.
            restorePosition(this);
        } catch (Exception e) {
            // Any failure while setting up shows the could-not-open message, logs it, closes the
            // activity and reports the error. If even that fails, it is only logged.
            try {
                // The message resource is formatted with an empty argument, so the result is
                // trimmed and repeated spaces are collapsed into one.
                String message = getString(R.string.epub_could_not_open, "").trim().replaceAll(" +", " ");
                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                Log.e("reader", "Error", e);
                getActivity().finish();
                FirebaseCrash.report(e);
            } catch (Exception ee) {
                Log.e("reader", "Error", e);
            }
        }
        return view;
    }

    @Override
    public void onPause() {
        if (currentItem != null && positionRestored) {
            double percentageComplete = progressBar.getProgress();
            percentageComplete /= 100;
            BookDatabase.getInstance(getActivity()).saveProgress(percentageComplete, bookId, currentItem.getIdref(), chapterFraction);
        }

        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * A place to return to: the spine id, the fraction within that document, and the overall
     * percent at the time it was recorded.
     */
    static class ReadPosition {
        private double scrollPosition;
        private double fraction;
        private String spineId;

        public String getSpineId() {
            return spineId;
        }

        public void setFraction(double d) {
            fraction = d;
        }

        public void setSpineId(String s) {
            spineId = s;
        }

        public double getFraction() {
            return fraction;
        }

        public void setScrollPosition(double d) {
            scrollPosition = d;
        }

        public double getScrollPosition() {
            return scrollPosition;
        }
    }

    /**
     * One linear spine document's slice of the book. startPercent and percentSpan are on a 0–100
     * scale, and size is the byte count used as its weight, or 1 if unknown.
     */
    class ChapterProgress {
        private double startPercent;
        private double percentSpan;
        private OpfParser.SpineRef chapter;
        private long size;

        /**
         * buildChapterWeights passes 0 for startPercent and sets the real start once all sizes are
         * known.
         */
        public ChapterProgress(int startPercent, OpfParser.SpineRef chapter, long size) {
            this.startPercent = startPercent;
            this.chapter = chapter;
            this.size = size;
        }

        public double getStartPercent() {
            return startPercent;
        }

        public void setStartPercent(double startPercent) {
            this.startPercent = startPercent;
        }

        public OpfParser.SpineRef getChapter() {
            return chapter;
        }

        public void setPercentSpan(double percentSpan) {
            this.percentSpan = percentSpan;
        }

        public long getSize() {
            return size;
        }

        public double getPercentSpan() {
            return percentSpan;
        }
    }

    /**
     * Waits three seconds off the UI thread, then hides the bars if the action bar is still
     * showing. cancelAutoHide stops it before that happens.
     */
    @SuppressLint("NewApi")
    class HideBarsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // SystemClock.sleep does not stop early when interrupted, so a cancelled task
                // still sleeps; cancelling only skips onPostExecute.
                SystemClock.sleep(3000);
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                if (((BookActivity) getActivity()).getSupportActionBar().isShowing()) {
                    hideBars();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Turns a page after a 200 ms wait. Argument 1 scrolls back, and any other value scrolls
     * forward.
     */
    class PageTurnTask extends AsyncTask<Integer, Void, Integer> {
        @Override
        protected Integer doInBackground(Integer... params) {
            try {
                SystemClock.sleep(200);
            } catch (Exception e) {
            }
            return params[0];
        }

        @Override
        protected void onPostExecute(Integer direction) {
            try {
                if (direction.equals(1)) {
                    scrollBack(false);
                } else {
                    scrollForward(false);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Turns pages and toggles the bars from touches on the WebView. Vertical flings at a document
     * edge change chapter, horizontal swipes and edge taps turn pages, and other taps show or hide
     * the bars.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * A gesture counts as horizontal when its angle is within 30° of the x axis in either
         * direction. Example: dx = 100 and dy = 50 give about 26.6°; dx = -100 and dy = 50 give
         * about 153.4°; both count.
         */
        public boolean isHorizontal(MotionEvent e1, MotionEvent e2) {
            double degrees = Math.abs(Math.atan2(e2.getY() - e1.getY(), e2.getX() - e1.getX()) * 180.0d / Math.PI);
            return degrees < 30 || degrees > 150;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean handled = false;
            Boolean allowSwipe = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("pref_swipe_change_page", true);
            if (e1 == null || e2 == null) {
                return false;
            }
            if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1) {
                return false;
            }
            try {
                // An upward fling of more than 100 px, faster than 800 px/s, asks the page for
                // "nextPage", which is sent only when the view is within 10 px of the bottom.
                if (e1.getY() - e2.getY() > 100 && Math.abs(velocityY) > 800) {
                    webView.loadUrl("javascript:if(window.scrollTimer){clearTimeout(window.scrollTimer);}; if((window.scrollY + window.innerHeight) >= (document.body.scrollHeight - 10)) { alert('nextPage'); }");
                } else if (e2.getY() - e1.getY() > 100 && Math.abs(velocityY) > 800 && webView.getScrollY() == 0) {
                    if (previousItem != null) {
                        currentItem = previousItem;
                        chapterFraction = 1.0;
                        renderPage();
                    }
                } else if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 200) {
                    if (allowSwipe && this.isHorizontal(e1, e2)) {
                        scrollForward(false);
                        handled = true;
                    }
                } else if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 200) {
                    if (allowSwipe && this.isHorizontal(e1, e2)) {
                        scrollBack(false);
                        handled = true;
                    }
                }
            } catch (Exception e) {
            }
            return handled;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            if (bottomBar.getVisibility() == View.VISIBLE) {
                hideBars();
            }

            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Boolean allowSidesTouch = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("pref_sides_touch_change_page", true);
            if (e.getPointerCount() != 1 || allowSidesTouch == false) {
                //Do nothing
            } else {
                DisplayMetrics metrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int width = metrics.widthPixels;
                // Example: a 1080 px wide display gives 135 px edges, so taps at x ≤ 135 go back
                // and taps at x ≥ 945 go forward.
                int edgeWidth = width / 8;
                if (e.getX() <= edgeWidth) {
                    pageTurnTask = new PageTurnTask();
                    pageTurnTask.execute(1);
                    return false;
                } else if (e.getX() >= (width - edgeWidth)) {
                    pageTurnTask = new PageTurnTask();
                    pageTurnTask.execute(2);
                    return false;
                }
            }

            // The action bar's current state decides the toggle direction, so the bottom bar
            // follows it.
            if (!((BookActivity) getActivity()).getSupportActionBar().isShowing()) {
                showBars();
            } else {
                hideBars();
            }
            return false;
        }
    }
}
