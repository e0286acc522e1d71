/*
 * Checks the catalog's import and visibility rules directly on BookDatabase and
 * BookListFragment.importEpubs. A byte-identical copy is not imported twice, and no file stays
 * open. A missing book is flagged and reactivated when found again, while a hidden one stays
 * hidden. The show_hidden_books preference widens both listing and search. A second check covers
 * the placeholder colours.
 */
package com.fennevio.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;

import com.fennevio.reader.database.BookDatabase;
import com.fennevio.reader.epub.EpubBook;
import com.fennevio.reader.palette.ColorPalette;
import com.fennevio.util.Prefs;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Stream;

/**
 * The import and visibility rules of the catalog.
 */
public class LibraryRulesTest extends ReaderTestBase {

    /** How many of this process's file descriptors are open on the file. */
    private static long openHandles(File file) throws IOException {
        // The /proc/self/fd links hold resolved paths, so the file's real path is compared; this
        // needs a Linux /proc.
        Path path = file.toPath().toRealPath();
        try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd"))) {
            return descriptors.filter(descriptor -> {
                try {
                    return Files.readSymbolicLink(descriptor).equals(path);
                } catch (IOException gone) {
                    return false;
                }
            }).count();
        }
    }

    @Test
    public void importSkipsASecondCopyAndAFoundFileKeepsOnlyTheUsersHiddenState() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BookDatabase database = BookDatabase.getInstance(context);
        File original = TestEpubs.epub2(storage, "a.epub", "Alpha", "A");
        File copy = new File(storage, "copy.epub");
        Files.copy(original.toPath(), copy.toPath());
        // Both files carry the same package document digest, so only the first is imported and the
        // count is 1.
        assertEquals(1, (int) BookListFragment.importEpubs(context, Arrays.asList(original.getPath(), copy.getPath()), true));
        assertEquals(1, database.countBooks());
        // Any handle the import left open on either file would be counted here.
        assertEquals(0, openHandles(original) + openHandles(copy));
        long id = database.findByIdentifier(new EpubBook(copy.getPath()).getOpfPackage().getDigestHex()).getId();

        assertTrue(original.delete());
        database.markMissingAsInactive();
        assertEquals(1, (int) database.findBook(id).getInactive());
        // Importing the surviving copy adds nothing, yet resets the missing flag to 0 and points
        // the row at the copy's path.
        assertEquals(0, (int) BookListFragment.importEpubs(context, Arrays.asList(copy.getPath()), true));
        assertEquals(0, (int) database.findBook(id).getInactive());
        assertEquals(copy.getPath(), database.findBook(id).getEpubPath());

        ContentValues hidden = new ContentValues();
        hidden.put("bInactive", 2);
        database.updateBook(hidden, id);
        // A book the user hid (2) keeps that state through a reimport.
        BookListFragment.importEpubs(context, Arrays.asList(copy.getPath()), true);
        assertEquals(2, (int) database.findBook(id).getInactive());
        assertEquals(0, database.queryVisibleBooks().getCount());
        assertEquals(0, database.searchBooks("%ALPHA%").getCount());
        Prefs.writeBoolean("show_hidden_books", true);
        assertEquals(1, database.queryVisibleBooks().getCount());
        assertEquals(1, database.searchBooks("%ALPHA%").getCount());
    }

    @Test
    public void placeholderColoursAreOpaqueAndStableAlsoForNegativeHashes() {
        // For -7, -7 % 8 is -7 and its absolute value 7 picks the last colour; Integer.MIN_VALUE %
        // 8 is 0, so Math.abs never receives MIN_VALUE itself.
        for (int number : new int[]{Integer.MIN_VALUE, -7, 0, 7, Integer.MAX_VALUE}) {
            // Shifting right by 24 leaves only the alpha byte, which must be fully opaque.
            assertEquals(0xFF, ColorPalette.pickColor(number) >>> 24);
            assertEquals(ColorPalette.pickColor(number), ColorPalette.pickColor(number));
        }
    }
}
