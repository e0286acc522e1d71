/*
 * Wraps a ZipFile that is opened at construction and kept open until close(). The constructor
 * fails fast, with IllegalArgumentException for a missing file and IllegalStateException if the
 * file cannot be opened. Lookups by entry name throw IllegalArgumentException when the name is
 * absent.
 */
package com.fennevio.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipArchive {
    private ZipFile zipFile;
    /**
     * Filled with every entry name only when buildEntries is true; otherwise it stays empty.
     * getEntries returns this same list.
     */
    private List<String> entries;


    public ZipArchive(File file, boolean buildEntries) {
        if (!file.exists()) {
            throw new IllegalArgumentException("Zip file not found: " + file);
        }
        try {
            zipFile = new ZipFile(file);
        } catch (Exception ioe) {
            throw new IllegalStateException("Error while reading zip file: "
                    + file);
        }
        entries = new ArrayList<String>();
        if (buildEntries) {
            Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
            while (zipEntries.hasMoreElements()) {
                entries.add(zipEntries.nextElement().getName());
            }
        }
    }

    public InputStream openEntryStream(final String entryName) {
        ZipEntry entry = zipFile.getEntry(entryName);
        if (entry != null) {
            try {
                return zipFile.getInputStream(entry);
            } catch (IOException ioe) {
                throw new RuntimeException("Error while obtaining zip entry stream: " + entryName);
            }
        }
        throw new IllegalArgumentException("Entry not found in zip: " + entryName);
    }

    public List<String> getEntries() {
        return entries;
    }


    public long getEntrySize (final String entryName) {
        ZipEntry entry = zipFile.getEntry(entryName);
        if (entry != null) {
            // ZipEntry reports -1 when the uncompressed size is not known.
            return entry.getSize();
        }
        throw new IllegalArgumentException("Entry not found in zip: " + entryName);
    }

    /**
     * An IOException on close becomes an unchecked IllegalStateException.
     */
    public void close()  {
        try{
            zipFile.close();
        } catch(IOException ioe) {
            throw new IllegalStateException("Error closing zipfile");
        }
    }

}
