/*
 * Produces a cover image stream for a book shown in an ImageView, caching a scaled JPEG per book
 * key and view size in a cover folder under the external cache directory. On a cache miss it reads
 * the cover from the EPUB twice. The first pass reads only its bounds, and the second decodes it
 * at a power-of-two sample size. The result is written to the cache and returned from memory.
 * Covers that fail to decode are cached as a short marker file, so later calls return null without
 * opening the book again.
 */
package com.fennevio.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.fennevio.reader.ReaderApp;
import com.fennevio.reader.epub.EpubBook;
import com.fennevio.reader.exceptions.DefaultReaderException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CoverImageCache {

    private static File cacheDir = null;

    static {
        cacheDir = new File(ReaderApp.getAppContext().getExternalCacheDir(),
                "cover");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    public static InputStream loadCover(String key, String filename,
                                        ImageView cover) throws IOException {
        InputStream result = null;
        // The view's size is part of the name, so key k in a 120x180 view is cached as k_120_180,
        // and other sizes get their own files.
        String coverKey = key + "_" + cover.getWidth() + "_"
                + cover.getHeight();
        File cacheFile = new File(cacheDir, coverKey);
        if (cacheFile.exists()) {
            // a cached file shorter than 3 bytes marks a cover that could not be loaded
            if (cacheFile.length() < 3) {
                result = null;
            } else {
                result = new FileInputStream(cacheFile);
            }
        } else {
            byte[] imageData = null;
            EpubBook book = null;
            InputStream is = null;
            try {
                book = new EpubBook(filename);
                is = book.openCover();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(is, null, options);
                is.close();

                // The sample size is the largest power of two not above the smaller of the two
                // ratios. A 1600x2400 cover in a 200x300 view gives maxSize 300, ratios 5 and 8,
                // minimum 5 and sample size 4. A cover smaller than the view gives 0, which is
                // raised to 1.
                int maxSize = Math.max(cover.getWidth(), cover.getHeight());

                int widthFactor = options.outWidth / maxSize;
                int heightFactor = options.outHeight / maxSize;

                int scaleFactor = Math.min(widthFactor, heightFactor);
                int powerOfTwo = Integer.highestOneBit(scaleFactor);
                if (powerOfTwo == 0) {
                    powerOfTwo = 1;
                }

                // A fresh Options is needed because the first pass left inJustDecodeBounds set.
                // The cover is opened again because the first decode consumed its stream.
                options = new BitmapFactory.Options();
                options.inSampleSize = powerOfTwo;
                is = book.openCover();
                Bitmap imageBitmap = BitmapFactory.decodeStream(is, null,
                        options);
                is.close();
                // The decoder returns null for data it cannot read, which is a cover that could
                // not be loaded.
                if (imageBitmap == null) {
                    throw new DefaultReaderException();
                }

                ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
                imageBitmap.compress(Bitmap.CompressFormat.JPEG, 70,
                        byteOutputStream);
                byteOutputStream.flush();
                byteOutputStream.close();
                imageData = byteOutputStream.toByteArray();
            } catch (DefaultReaderException e) {
                // single-byte marker for a cover that could not be read
                imageData = new byte[]{(byte) -1};
            } finally {
                IoUtils.close(is);
                if (book != null) {
                    book.close();
                }
            }
            // Only the DefaultReaderException path becomes a marker. An IOException leaves through
            // the finally block before this point, so nothing is cached and the next call tries
            // again.
            FileOutputStream fos = new FileOutputStream(cacheFile);
            fos.write(imageData);
            fos.close();
            if (imageData.length < 3) {
                result = null;
            } else {
                result = new ByteArrayInputStream(imageData);
            }
        }
        return result;
    }
}
