/*
 * Builds small EPUB archives in storage and checks what EpubBook and its parsers make of them.
 * Covered are metadata, spine order, href resolution and digest; the cover lookup chain; and the
 * sources of the contents table. It also checks the stream that adds a charset and head content to
 * chapters, and LocalServer's URLs. Each failure case asserts the specific unchecked exception the
 * library throws.
 */
package com.fennevio.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fennevio.reader.epub.EpubBook;
import com.fennevio.reader.epub.NcxParser.NavMap;
import com.fennevio.reader.epub.OpfParser;
import com.fennevio.reader.exceptions.DefaultReaderException;
import com.fennevio.reader.exceptions.ReaderFailureException;
import com.fennevio.reader.exceptions.ReaderMessageException;
import com.fennevio.util.MetaCharsetInputStream;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * The EPUB rules that the library and the reader rest on.
 */
public class EpubRulesTest extends ReaderTestBase {

    /**
     * Every package document built here is declared as version 2.0.
     */
    private static String opf(String metadata, String manifest, String spine) {
        return TestEpubs.opf("2.0", metadata, manifest, spine);
    }

    private static final String CHAPTER = "<item id=\"c\" href=\"c.xhtml\" media-type=\"application/xhtml+xml\"/>";

    /**
     * The package document always goes to OPS/p.opf and comes first; the other entries follow as
     * path and content pairs, so hrefs in it resolve against OPS/.
     */
    private EpubBook book(String name, String opf, String... entries) throws Exception {
        String[] all = new String[entries.length + 2];
        all[0] = "OPS/p.opf";
        all[1] = opf;
        System.arraycopy(entries, 0, all, 2, entries.length);
        return new EpubBook(TestEpubs.write(new File(storage, name), all).getPath());
    }

    @Test
    public void packageDocumentMergesMetadataKeepsTheLinearOrderAndHashesItsBytes() throws Exception {
        String text = opf("<dc:title>First</dc:title><dc:title>Second</dc:title><dc:creator>A</dc:creator>"
                        + "<dc:creator>B</dc:creator><dc:language>en</dc:language><meta name=\"cover\" content=\"img\"/>",
                CHAPTER + "<item id=\"n\" href=\"notes.xhtml\" media-type=\"application/xhtml+xml\"/>",
                "><itemref idref=\"n\" linear=\"no\"/><itemref idref=\"c\" linear=\"yes\"/>");
        // Of two titles only the first is kept, while two creators are joined as "A, B".
        OpfParser.OpfPackage opf = book("a.epub", text).getOpfPackage();
        assertEquals("First", opf.getMetadata().getTitle());
        assertEquals("A, B", opf.getMetadata().getCreator());
        assertEquals("img", opf.getMetadata().getMeta().get("cover"));
        assertEquals(2, opf.getSpine().getItemRefs().size());
        // The itemref marked linear="no" stays in the full spine but is left out of the linear
        // list.
        assertEquals(1, opf.getSpine().getLinearItemRefs().size());
        assertEquals("c", opf.getSpine().getLinearItemRefs().get(0).getIdref());
        assertEquals("OPS/c.xhtml", opf.resolveHref("c"));
        // An id absent from the manifest throws instead of returning null.
        try {
            opf.resolveHref("missing");
            fail();
        } catch (ReaderMessageException expected) {
        }
        // The digest is the SHA-1 of the package document's exact bytes, rendered by BigInteger in
        // base 16. A digest whose top bit is set therefore gets a leading minus sign, and leading
        // zero digits are dropped.
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
        assertEquals(new BigInteger(sha1).toString(16), opf.getDigestHex());
    }

    @Test
    public void coverComesFromTheMetaThenTheCoverImageItemThenAnEntryNamedCover() throws Exception {
        String image = "<item id=\"img\" href=\"Images/pic.png\" media-type=\"image/png\" properties=\"cover-image\"/>";
        // The meta named cover picks item img. The second book has no such meta and is found
        // through the cover-image property instead.
        assertEquals("OPS/Images/pic.png", book("a.epub", opf("<meta name=\"cover\" content=\"img\"/>", image, ">"))
                .findCoverPath());
        assertEquals("OPS/Images/pic.png", book("b.epub", opf("", image, ">")).findCoverPath());

        // With neither source present, an archive entry named cover in any letter case is used,
        // here Cover.JPG.
        EpubBook guessed = book("c.epub", opf("", CHAPTER, ">"), "OPS/Images/Cover.JPG", null);
        assertEquals("OPS/Images/Cover.JPG", guessed.findCoverPath());
        InputStream cover = guessed.openCover();
        assertNotNull(cover);
        cover.close();
        try {
            // A book with no cover source at all throws DefaultReaderException rather than
            // returning null.
            book("d.epub", opf("", CHAPTER, ">")).findCoverPath();
            fail();
        } catch (DefaultReaderException expected) {
        }
    }

    @Test
    public void contentsComeFromTheNcxFoundByTypeOrByNameElseFromTheTocNav() throws Exception {
        // The label " One " comes back trimmed, and the nested navPoint becomes a child that keeps
        // its #b fragment.
        String ncx = "<ncx><navMap><navPoint id=\"a\"><navLabel><text> One </text></navLabel><content src=\"c.xhtml\"/>"
                + "<navPoint id=\"b\"><navLabel><text>Two</text></navLabel><content src=\"c.xhtml#b\"/></navPoint>"
                + "</navPoint></navMap></ncx>";
        NavMap byType = book("a.epub", opf("", CHAPTER + "<item id=\"x\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>", ">"),
                "OPS/toc.ncx", ncx).getNavMap();
        assertEquals("One", byType.getNavPoints().get(0).getLabel());
        assertEquals("OPS/c.xhtml#b", byType.getNavPoints().get(0).getChildren().get(0).getSrc());

        // With no NCX item in the manifest, toc.ncx is found by name in another folder, and its
        // sources then resolve against that folder: OPS/other/c.xhtml.
        NavMap byName = book("b.epub", opf("", CHAPTER, ">"), "OPS/other/toc.ncx", ncx).getNavMap();
        assertEquals("OPS/other/c.xhtml", byName.getNavPoints().get(0).getSrc());

        // A list item holding only a span, with no link, still becomes the second entry, with
        // "Two" as its child.
        String nav = "<html xmlns:epub=\"http://www.idpf.org/2007/ops\"><body><nav epub:type=\"toc\"><ol><li><a href=\"c.xhtml\">One</a></li>"
                + "<li><span>Part</span><ol><li><a href=\"c.xhtml#b\">Two</a></li></ol></li></ol></nav></body></html>";
        NavMap headed = book("d.epub", opf("", CHAPTER + "<item id=\"n\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>", ">"),
                "OPS/nav.xhtml", nav).getNavMap();
        assertEquals("Two", headed.getNavPoints().get(1).getChildren().get(0).getLabel());

        try {
            // A book with neither an NCX nor a nav document throws ReaderFailureException.
            book("c.epub", opf("", CHAPTER, ">")).getNavMap();
            fail();
        } catch (ReaderFailureException expected) {
        }
    }

    @Test
    public void chaptersGetAUtf8CharsetOnceAndTheHeadContentBeforeTheHeadEnds() throws Exception {
        // A utf-8 meta charset is inserted right after <head> and the head content just before
        // </head>; the expected text carries no title element.
        assertEquals("<html><head><meta charset=\"utf-8\"/>\n<style/></head><body>é</body></html>",
                read("<html><head><title>T</title>\n</head><body>é</body></html>", "<style/>"));
        // A document that already declares a charset keeps it and gets no second one.
        assertEquals("<html><head><meta charset=\"latin1\"></head><body/></html>",
                read("<html><head><meta charset=\"latin1\"></head><body/></html>", ""));
        String url = LocalServer.buildUrl("abc/OEBPS/c.xhtml#part", true);
        // Any port is accepted, but the night flag must sit between the path and the #part
        // fragment.
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/abc/OEBPS/c\\.xhtml\\?night#part"));
        assertFalse(LocalServer.buildUrl("abc/c.xhtml", false).contains("night"));
    }

    /**
     * The HTML is encoded and decoded as UTF-8, so é round-trips unchanged.
     */
    private static String read(String html, String headContent) throws Exception {
        InputStream in = new MetaCharsetInputStream(new ByteArrayInputStream(html.getBytes("UTF-8")), headContent);
        return new String(in.readAllBytes(), "UTF-8");
    }
}
