package com.fennevio.reader;

import android.content.Context;
import android.content.Intent;
import android.widget.GridView;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Starts the app in its host, Robolectric, as scripts/start.sh does: the .epub files of the
 * folder named on the command line are placed in external storage, ReaderApp and MainActivity
 * start from the manifest, and each row of the library screen is printed.
 */
public class LibraryStart {

    public static void main(String[] args) {
        System.setProperty("books", args[0]);
        Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    public static class Run extends ReaderTestBase {

        @org.junit.Test
        public void start() throws Exception {
            File[] books = new File(System.getProperty("books")).listFiles((dir, name) -> name.endsWith(".epub"));
            for (File book : books) {
                Files.copy(book.toPath(), new File(storage, book.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            settle();
            GridView grid = activity.findViewById(R.id.booksGridView);
            System.out.println("Library: " + grid.getAdapter().getCount() + " books");
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                android.view.View row = grid.getAdapter().getView(i, null, grid);
                System.out.println(texts(row, R.id.tvTocItemTitle).get(0) + " by " + texts(row, R.id.tvAuthor).get(0));
            }
        }
    }
}
