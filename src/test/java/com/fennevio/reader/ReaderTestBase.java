/*
 * Shared setup for the Robolectric tests: before each test it drops the BookDatabase singleton,
 * points the cover cache at this run's cache directory, routes AsyncTasks into a list, registers
 * the media-store provider and clears pending croutons. Tests then start activities and call
 * settle() to run that queued work alongside the main looper, while croutons() and texts() read
 * what the screens display.
 */
package com.fennevio.reader;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fennevio.reader.database.BookDatabase;
import com.fennevio.stubs.MediaStoreProvider;
import com.fennevio.util.CoverImageCache;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

/**
 * Starts the app as its host does: the media store stand-in registered, AsyncTasks run on a
 * background queue that settle() drains, and the app's singletons reset for each test's app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ReaderTestBase {

    /**
     * AsyncTask jobs land here instead of running; only settle() runs them, in submission order.
     */
    protected final List<Runnable> background = new ArrayList<>();
    protected File storage;

    @Before
    public void startHost() throws Exception {
        // Each test gets a new application, so a database opened for an earlier one is closed and
        // the static reference cleared, leaving the next getInstance call to build a fresh one.
        Field database = BookDatabase.class.getDeclaredField("instance");
        database.setAccessible(true);
        if (database.get(null) != null) {
            ((BookDatabase) database.get(null)).close();
        }
        database.set(null, null);
        File coverDir = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "cover");
        coverDir.mkdirs();
        // The cache directory is a static field, so it must be repointed at this test's app.
        setStatic(CoverImageCache.class, "cacheDir", coverDir);
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // The crouton queue is static too and would otherwise carry messages from the previous
        // test.
        Crouton.cancelAllCroutons();
        storage = Environment.getExternalStorageDirectory();
    }

    /** Runs the queued background work and the main looper until both are idle. */
    protected void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        // A job may post to the main looper or queue more jobs, so the looper is idled after each
        // one and the loop runs until the list stays empty.
        while (!background.isEmpty()) {
            background.remove(0).run();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The texts of the croutons shown or waiting to be shown. */
    protected static List<String> croutons() throws Exception {
        // The crouton library keeps its queue in a private singleton, reached by reflection on its
        // field names.
        Class<?> manager = Class.forName("de.keyboardsurfer.android.widget.crouton.Manager");
        Method getInstance = manager.getDeclaredMethod("getInstance");
        getInstance.setAccessible(true);
        Field queue = manager.getDeclaredField("croutonQueue");
        queue.setAccessible(true);
        Field text = Crouton.class.getDeclaredField("text");
        text.setAccessible(true);
        List<String> texts = new ArrayList<>();
        for (Object crouton : (Queue<?>) queue.get(getInstance.invoke(null))) {
            texts.add(String.valueOf(text.get(crouton)));
        }
        return texts;
    }

    /**
     * Depth-first walk of the view tree collecting the text of each visible TextView with the
     * given id, in layout order.
     */
    protected static List<String> texts(View view, int id) {
        List<String> found = new ArrayList<>();
        if (view.getId() == id && view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) view).getChildAt(i), id));
            }
        }
        return found;
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
