/*
 * Gives lazy access to the parts of an EPUB archive that is opened from a file path. getOpfPackage
 * finds the package document through META-INF/container.xml, parses it on first use and caches the
 * result. getNavMap builds the table of contents from an NCX file or, failing that, from the EPUB
 * 3 navigation document, and also caches it. findCoverPath and openCover find the cover image
 * through metadata, manifest properties or archive entry names. Resource lookups percent-decode
 * hrefs before reading entries from the ZipArchive, which stays open until close is called.
 */
package com.fennevio.reader.epub;

import android.util.Log;

import com.fennevio.reader.epub.ContainerParser.Container;
import com.fennevio.reader.epub.NcxParser.NavMap;
import com.fennevio.reader.epub.OpfParser.ManifestItem;
import com.fennevio.reader.epub.OpfParser.OpfPackage;
import com.fennevio.reader.exceptions.DefaultReaderException;
import com.fennevio.reader.exceptions.ReaderFailureException;
import com.fennevio.reader.exceptions.ReaderMessageException;
import com.fennevio.reader.exceptions.WrappedReaderException;
import com.fennevio.util.IoUtils;
import com.fennevio.util.ZipArchive;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;
import java.util.Map.Entry;

public class EpubBook implements Serializable {

    private NavMap navMap;
    private OpfPackage opfPackage;
    private ZipArchive zipArchive;
    private String filePath;

    public EpubBook(String filePath) {
        this.filePath = filePath;
        this.zipArchive = new ZipArchive(new File(filePath), true);
    }

    /**
     * The prefix is the NCX file's directory with a trailing slash, so NcxParser can put it in
     * front of each src and get an archive entry name. For example, "OEBPS/toc.ncx" gives "OEBPS/"
     * and "toc.ncx" gives "". The entry stream is closed even when parsing throws.
     */
    private static NavMap parseNcx(ZipArchive archive, String ncxFile) {
        InputStream inputStream = archive.openEntryStream(ncxFile);
        File file = new File(ncxFile);
        String prefix = null;
        if (file.getParent() != null) {
            prefix = file.getParent() + "/";
        } else {
            prefix = "";
        }

        NavMap parsed;
        try {
            parsed = NcxParser.parse(inputStream, prefix);
        } finally {
            IoUtils.close(inputStream);
        }
        return parsed;
    }

    private static OpfPackage parseOpf(ZipArchive archive) {
        // The base directory is the OPF's parent without a trailing slash, for example "OEBPS" for
        // "OEBPS/content.opf". An OPF at the archive root gives null, and resolveHref then uses
        // manifest hrefs unchanged.
        String opfPath = findOpfPath(archive);
        String baseDir = parentDir(opfPath);
        InputStream opfStream = archive.openEntryStream(opfPath);
        OpfPackage parsed;
        try {
            parsed = OpfParser.parse(opfStream, baseDir);
        } finally {
            IoUtils.close(opfStream);
        }
        return parsed;
    }

    /**
     * Works the same way as parseNcx, with the same directory prefix, but hands the stream to
     * NavParser for an XHTML navigation document.
     */
    private static NavMap parseNav(ZipArchive archive, String navFile) {
        InputStream inputStream = archive.openEntryStream(navFile);
        File file = new File(navFile);
        String prefix = null;
        if (file.getParent() != null) {
            prefix = file.getParent() + "/";
        } else {
            prefix = "";
        }

        NavMap parsed;
        try {
            parsed = NavParser.parse(inputStream, prefix);
        } finally {
            IoUtils.close(inputStream);
        }
        return parsed;
    }

    private static String findOpfPath(ZipArchive archive) {
        // The container stream is closed before the path is asked for, because the Container has
        // already been filled by then.
        InputStream containerStream = archive.openEntryStream("META-INF/container.xml");
        Container container;
        try {
            container = ContainerParser.parse(containerStream);
        } finally {
            IoUtils.close(containerStream);
        }
        return container.findOpfPath();
    }

    /**
     * Returns everything before the last slash, for example "a/b/c.opf" gives "a/b". A path with
     * no slash gives null.
     */
    private static String parentDir(String path) {
        int index = path.lastIndexOf("/");
        if (index != -1) {
            return path.substring(0, index);
        }
        return null;
    }

    public InputStream openResource(String href) {

        try {
            // Hrefs from the book may hold percent escapes, for example "my%20ch.xhtml" becomes
            // "my ch.xhtml" so that it matches the entry name. URLDecoder also turns '+' into a
            // space. If decoding fails, the error is only logged and the href is used as given.
            href = URLDecoder.decode(href, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            Log.e("reader", "Error", e1);
        }

        return zipArchive.openEntryStream(href);

    }

    /**
     * The sources are tried in order. First, a meta named "cover" whose content is a manifest id.
     * Next, a manifest item whose properties string is exactly "cover-image"; a value with more
     * tokens, such as "cover-image svg", does not match. Last, the first archive entry whose
     * lower-cased name ends in cover.jpg or cover.png; this entry is returned as is, without
     * resolveHref. When all three fail, DefaultReaderException is thrown.
     */
    public String findCoverPath() {
        String coverId = null;
        Map<String, String> metaMap = getOpfPackage().getMetadata().getMeta();
        for (Entry<String, String> entry: metaMap.entrySet()) {
            if (entry.getKey().equals("cover")) {
                coverId = entry.getValue();
                break;
            }
        }

        if (coverId == null) {
            Map<String, ManifestItem> manifestMap = getOpfPackage().getManifest();
            for (Entry<String, ManifestItem> entry: manifestMap.entrySet()) {
                ManifestItem item = entry.getValue();
                if (item.getProperties() != null) {
                    if (item.getProperties().equals("cover-image")) {
                        coverId = item.getId();
                        break;
                    }
                }
            }
        }

        // No cover declared in the package: guess it from the archive entry names
        if (coverId == null) {
            for (String href: zipArchive.getEntries()) {
                String name = href.toLowerCase();
                if (name.endsWith("cover.jpg") || name.endsWith("cover.png")) {
                    return href;
                }
            }

            throw new DefaultReaderException();
        }


        // A cover id that has no manifest entry makes resolveHref throw ReaderMessageException.
        return getOpfPackage().resolveHref(coverId);
    }

    public long resourceSize(String href) {

        try {
            // Decoded the same way as in openResource, so sizes and streams are looked up under
            // the same entry name.
            href = URLDecoder.decode(href, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            Log.e("reader", "Error", e1);
        }

        return zipArchive.getEntrySize(href);

    }

    public InputStream openCover() {

        String path = findCoverPath();
        if (path == null) {
            return null;
        }
        InputStream coverStream = null;

        // If decoding or opening the decoded path fails, the raw path is tried on the archive
        // directly. Only when that also fails does the error surface as DefaultReaderException.
        try {
            coverStream = openResource(path);
        } catch (Exception e) {
            Log.e("reader", "Error", e);
            try {
                coverStream = zipArchive.openEntryStream(path);
            } catch (Exception ex) {
                Log.e("reader", "Error", ex);
                throw new DefaultReaderException();
            }

        }

        return coverStream;
    }

    /**
     * Returns the cached map when there is one. Otherwise it picks an NCX: the manifest item that
     * the spine's toc attribute names, or, when there is no toc attribute, the first manifest item
     * with the NCX media type. The manifest is a HashMap, so when there are several such items the
     * one found first does not follow document order.
     */
    public NavMap getNavMap() {
        if (navMap != null) {
            return navMap;
        }

        String ncxId = null;
        if (getOpfPackage().getSpine().getTocId() == null) {
            Map<String, ManifestItem> itemMap = getOpfPackage().getManifest();
            for (Entry<String, ManifestItem> entry: itemMap.entrySet()) {
                ManifestItem item = entry.getValue();
                if (item.getMediaType().equals("application/x-dtbncx+xml")) {
                    ncxId = item.getId();
                    break;
                }
            }
        } else {
            // A toc id that is not in the manifest leaves ncxId null. resolveHref then throws,
            // which leads to the entry-name scan below.
            ManifestItem ncxItem = getOpfPackage().getManifest().get(getOpfPackage().getSpine().getTocId());
            if (ncxItem != null) {
                ncxId = ncxItem.getId();
            }
        }

        String ncxFile = null;
        try {
            ncxFile = getOpfPackage().resolveHref(ncxId);
        } catch (ReaderMessageException e) {

            // The fallback is the first archive entry whose name ends in ".ncx". If there is none,
            // ncxFile stays null and the navigation-document branch runs.
            for (String entry: zipArchive.getEntries()) {
                if (entry.endsWith(".ncx")) {
                    ncxFile = entry;
                    break;
                }
            }

        }

        // No NCX file: fall back to the EPUB 3 navigation document
        if (ncxFile == null) {

            String navId = null;
            Map<String, ManifestItem> itemMap = getOpfPackage().getManifest();
            for (Entry<String, ManifestItem> entry: itemMap.entrySet()) {
                ManifestItem item = entry.getValue();
                if (item.getProperties() != null) {
                    // The properties value is a space-separated list, so "nav" is matched as one
                    // token, as in "nav scripted". The inner break leaves only the token loop,
                    // which is why navId is checked again to stop the outer loop.
                    String[] properties = item.getProperties().split(" ");
                    for (String prop: properties) {
                        if (prop.equals("nav")) {
                            navId = item.getId();
                            break;
                        }
                    }

                    if (navId != null) {
                        break;
                    }
                }
            }

            if (navId != null) {

                try {
                    navMap = parseNav(zipArchive, getOpfPackage().resolveHref(navId));
                    return navMap;
                } catch (Exception e) {
                    throw new WrappedReaderException(e);
                }
            } else {
                if (navMap == null) {
                    // Reached when the package declares neither an NCX nor a nav document.
                    throw new ReaderFailureException();
                } else {
                    return navMap;
                }
            }
        } else {

            try {
                // The map is cached only when parsing succeeds, so a failed call is tried again on
                // the next call. Any exception is wrapped in WrappedReaderException.
                navMap = parseNcx(zipArchive, ncxFile);
                return navMap;
            } catch (Exception e) {
                throw new WrappedReaderException(e);
            }

        }

    }

    public OpfPackage getOpfPackage() {
        if (opfPackage != null) {
            return opfPackage;
        }

        // parseOpf throws instead of returning null, so after a successful call the field stays
        // set and the package is never parsed again for this instance.
        opfPackage = parseOpf(zipArchive);

        return opfPackage;
    }

    public void close() {
        zipArchive.close();
    }

}
