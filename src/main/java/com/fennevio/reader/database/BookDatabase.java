/*
 * Keeps the library catalog in a single SQLite table behind one app-wide helper. Imports add rows
 * in one transaction, and a rescan flags rows whose file is gone. The list and search queries
 * share one visibility filter, driven by the show_hidden_books preference. Reading positions are
 * written back per book id, and findOne maps a single row into the Book holder, whose fields the
 * outer class sets directly.
 */
package com.fennevio.reader.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fennevio.util.Prefs;

import java.io.File;
import java.util.List;

/**
 * The library catalog: one row per imported book, with its reading position. bInactive is 0 for
 * a shown book, 1 when its file is missing and 2 when the user hid it.
 */
public class BookDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "books.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "books";

    /**
     * Lazily created singleton shared by every caller of getInstance.
     */
    private static BookDatabase instance;

    private BookDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized BookDatabase getInstance(Context context) {
        if (instance == null) {
            // The application context keeps the singleton from holding on to whichever activity
            // asked first.
            instance = new BookDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // bInactive, totalProgress and chapterFraction default to 0, so a freshly inserted book is
        // shown and starts at the beginning.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "uniqueIdentifier TEXT, title TEXT, author TEXT, language TEXT, epubPath TEXT, "
                + "searchFieldsAscii TEXT, bInactive INTEGER NOT NULL DEFAULT 0, "
                + "totalProgress REAL NOT NULL DEFAULT 0, lastSpineId TEXT, "
                + "chapterFraction REAL NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * uniqueIdentifier holds the package document digest that marks a second copy of the same
     * book; returns null when no row matches.
     */
    public Book findByIdentifier(String uniqueIdentifier) {
        return findOne("uniqueIdentifier = ?", uniqueIdentifier);
    }

    public Book findBook(long bookId) {
        return findOne("_id = ?", String.valueOf(bookId));
    }

    public void updateBook(ContentValues values, long bookId) {
        // Only the columns present in values change; an id with no row changes nothing.
        getWritableDatabase().update(TABLE, values, "_id = ?", new String[]{String.valueOf(bookId)});
    }

    public void insertBooks(List<Book> books) {
        SQLiteDatabase db = getWritableDatabase();
        // One transaction for the batch: rows commit together, and none commit if an exception
        // escapes the loop.
        db.beginTransaction();
        try {
            for (Book book : books) {
                // Only identity and search columns are set; the state and progress columns take
                // their table defaults.
                ContentValues values = new ContentValues();
                values.put("uniqueIdentifier", book.uniqueIdentifier);
                values.put("title", book.title);
                values.put("author", book.author);
                values.put("language", book.language);
                values.put("epubPath", book.epubPath);
                values.put("searchFieldsAscii", book.searchFieldsAscii);
                db.insert(TABLE, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Marks shown books whose file no longer exists as missing. Books hidden by the user stay
     * hidden.
     */
    public void markMissingAsInactive() {
        // Only rows with bInactive 0 are read, so rows already missing (1) or hidden by the user
        // (2) keep their value.
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"_id", "epubPath"},
                "bInactive = 0", null, null, null, null);
        try {
            // One ContentValues holding bInactive 1 is reused for every update in the loop.
            ContentValues values = new ContentValues();
            values.put("bInactive", 1);
            while (cursor.moveToNext()) {
                if (!new File(cursor.getString(1)).exists()) {
                    updateBook(values, cursor.getLong(0));
                }
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Inactive books are left out unless the user chose to show hidden books.
     */
    public Cursor queryVisibleBooks() {
        // Sorted by title with NOCASE, which folds only ASCII letters, so a title starting with an
        // accented letter sorts after the ASCII ones.
        return getReadableDatabase().query(TABLE, null, visibleSelection(), null, null, null,
                "title COLLATE NOCASE");
    }

    /**
     * searchTerm is a LIKE pattern on the upper-case ASCII search field, such as "%EMILE%".
     */
    public Cursor searchBooks(String searchTerm) {
        return getReadableDatabase().query(TABLE, null,
                "searchFieldsAscii LIKE ? AND " + visibleSelection(), new String[]{searchTerm},
                null, null, "title COLLATE NOCASE");
    }

    /**
     * Counts every row, inactive ones included, unlike the listing queries.
     */
    public long countBooks() {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE);
    }

    public boolean isHidden(long bookId) {
        Book book = findBook(bookId);
        // A missing row yields false rather than an exception.
        return book != null && book.inactive == 2;
    }

    /**
     * Overwrites all three position columns in one update.
     */
    public void saveProgress(double totalProgress, long bookId, String spineId, double chapterFraction) {
        ContentValues values = new ContentValues();
        values.put("totalProgress", totalProgress);
        values.put("lastSpineId", spineId);
        values.put("chapterFraction", chapterFraction);
        updateBook(values, bookId);
    }

    private String visibleSelection() {
        // "1 = 1" matches every row, so with the preference on, missing and hidden books are
        // listed too.
        return Prefs.readBoolean("show_hidden_books", false) ? "1 = 1" : "bInactive = 0";
    }

    private Book findOne(String selection, String arg) {
        Cursor cursor = getReadableDatabase().query(TABLE, null, selection, new String[]{arg},
                null, null, null);
        try {
            // Only the first matching row is mapped; an empty result gives null.
            if (!cursor.moveToFirst()) {
                return null;
            }
            // author, language and searchFieldsAscii are not read here, so those fields stay null
            // on the returned Book.
            Book book = new Book();
            book.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            book.uniqueIdentifier = cursor.getString(cursor.getColumnIndexOrThrow("uniqueIdentifier"));
            book.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            book.epubPath = cursor.getString(cursor.getColumnIndexOrThrow("epubPath"));
            book.inactive = cursor.getInt(cursor.getColumnIndexOrThrow("bInactive"));
            book.lastSpineId = cursor.getString(cursor.getColumnIndexOrThrow("lastSpineId"));
            book.chapterFraction = cursor.getDouble(cursor.getColumnIndexOrThrow("chapterFraction"));
            return book;
        } finally {
            cursor.close();
        }
    }

    /**
     * Plain holder; the enclosing class reads and writes its private fields directly, and only
     * some fields have accessors.
     */
    public static class Book {
        private long id;
        private String uniqueIdentifier;
        private String title;
        private String author;
        private String language;
        private String epubPath;
        private String searchFieldsAscii;
        /**
         * Boxed Integer, though findOne always fills it from a NOT NULL column.
         */
        private Integer inactive;
        private String lastSpineId;
        private double chapterFraction;

        public long getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setAuthor(String author) {
            this.author = author;
        }

        public void setLanguage(String language) {
            this.language = language;
        }

        public String getEpubPath() {
            return epubPath;
        }

        public void setEpubPath(String epubPath) {
            this.epubPath = epubPath;
        }

        public void setUniqueIdentifier(String uniqueIdentifier) {
            this.uniqueIdentifier = uniqueIdentifier;
        }

        public void setSearchFieldsAscii(String searchFieldsAscii) {
            this.searchFieldsAscii = searchFieldsAscii;
        }

        public Integer getInactive() {
            return inactive;
        }

        public String getLastSpineId() {
            return lastSpineId;
        }

        public double getChapterFraction() {
            return chapterFraction;
        }
    }
}
