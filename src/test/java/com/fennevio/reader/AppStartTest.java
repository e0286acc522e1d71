/*
 * Starts the app through the launcher intent from the package manager, as a user would. It checks
 * that books written into storage are found, imported and shown in the library grid.
 */
package com.fennevio.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AppStartTest extends ReaderTestBase {

    @Test
    public void launcherStartsTheLibraryScreenListingTheBooksInStorage() throws Exception {
        TestEpubs.epub2(storage, "Books/first.epub", "Madame Bovary", "Gustave Flaubert");
        // The second book sits in the Download subfolder and is an EPUB 3, so the scan must reach
        // subfolders and both formats.
        TestEpubs.epub3(new java.io.File(storage, "Download"), "second.epub", "Émile", "Jean-Jacques Rousseau");
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        settle();

        GridView grid = activity.findViewById(R.id.booksGridView);
        assertEquals(2, grid.getAdapter().getCount());
        assertTrue(texts(grid, R.id.tvTocItemTitle).contains("Madame Bovary"));
        assertTrue(texts(grid, R.id.tvAuthor).contains("Jean-Jacques Rousseau"));
        // The croutons list is used as the failure message, showing what was posted instead.
        assertTrue(croutons().toString(), croutons().contains("2 books imported"));
    }
}
