/*
 * Writes test EPUB zip files to disk from string literals. epub2 and epub3 build a package
 * document with opf and chapters with chapter, then give write a flat list of entry-name and
 * content pairs. write adds mimetype and META-INF/container.xml first and points the container at
 * the first pair, so each builder lists its package document first.
 */
package com.fennevio.reader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Writes small EPUBs for the tests: an EPUB 2 with an NCX, a CSS file and a cover image (named
 * by meta "cover"), and an EPUB 3 with only a nav document. Both have two chapters; the first
 * one's href is percent-encoded.
 */
class TestEpubs {

    /**
     * The 28-character sentence repeated 40 times gives each chapter 1120 characters of body text.
     */
    static final String CHAPTER_TEXT = "<p>" + "Lorem ipsum dolor sit amet. ".repeat(40) + "</p>";

    static File epub2(File dir, String fileName, String title, String author) throws IOException {
        // The spine argument starts with a space and toc="ncx", so it lands inside the <spine>
        // tag, and it also supplies that tag's '>'.
        String opf = opf("2.0", "<dc:title>" + title + "</dc:title>"
                        + "<dc:creator>" + author + "</dc:creator><dc:language>en</dc:language>"
                        + "<dc:identifier id=\"uid\">" + title + "</dc:identifier><meta name=\"cover\" content=\"cover\"/>",
                "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
                        + "<item id=\"ch1\" href=\"Text/chapter%201.xhtml\" media-type=\"application/xhtml+xml\"/>"
                        + "<item id=\"ch2\" href=\"Text/ch2.xhtml\" media-type=\"application/xhtml+xml\"/>"
                        + "<item id=\"css\" href=\"Styles/style.css\" media-type=\"text/css\"/>"
                        + "<item id=\"cover\" href=\"Images/Cover.png\" media-type=\"image/png\"/>",
                " toc=\"ncx\"><itemref idref=\"ch1\"/><itemref idref=\"ch2\"/>");
        // navPoint n2 sits inside n1, giving two levels; its #part target is the p id="part" in
        // ch2.xhtml.
        String ncx = "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\"><navMap>"
                + "<navPoint id=\"n1\" playOrder=\"1\"><navLabel><text>Chapter One</text></navLabel>"
                + "<content src=\"Text/chapter%201.xhtml\"/>"
                + "<navPoint id=\"n2\" playOrder=\"2\"><navLabel><text>Part Two</text></navLabel>"
                + "<content src=\"Text/ch2.xhtml#part\"/></navPoint></navPoint></navMap></ncx>";
        // Entry names are the hrefs resolved against OEBPS/ and percent-decoded:
        // Text/chapter%201.xhtml becomes OEBPS/Text/chapter 1.xhtml, and ../Images/Cover.png from
        // OEBPS/Text reaches the image entry.
        return write(new File(dir, fileName), "OEBPS/content.opf", opf,
                "OEBPS/toc.ncx", ncx,
                "OEBPS/Text/chapter 1.xhtml", chapter("One", "<img src=\"../Images/Cover.png\"/>"),
                "OEBPS/Text/ch2.xhtml", chapter("Two", "<p id=\"part\">Part</p>"),
                "OEBPS/Styles/style.css", "p { margin: 0; }",
                "OEBPS/Images/Cover.png", null);
    }

    static File epub3(File dir, String fileName, String title, String author) throws IOException {
        // This spine has no attributes, so the argument begins with '>'; the nav item is in the
        // spine with linear="no".
        String opf = opf("3.0", "<dc:title>" + title + "</dc:title>"
                        + "<dc:creator>" + author + "</dc:creator><dc:language>fr</dc:language>"
                        + "<dc:identifier id=\"uid\">" + title + "</dc:identifier>",
                "<item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>"
                        + "<item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/>"
                        + "<item id=\"c2\" href=\"c2.xhtml\" media-type=\"application/xhtml+xml\"/>",
                "><itemref idref=\"nav\" linear=\"no\"/><itemref idref=\"c1\"/><itemref idref=\"c2\"/>");
        // Only the nav with epub:type="toc" holds the contents, Début with Fin nested under it;
        // the landmarks nav comes before it.
        String nav = "<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\">"
                + "<head><title>Nav</title></head><body><nav epub:type=\"landmarks\"><ol><li><a href=\"c2.xhtml\">Skip</a></li></ol></nav>"
                + "<nav epub:type=\"toc\"><ol><li><a href=\"c1.xhtml\">Début</a><ol><li><a href=\"c2.xhtml#fin\">Fin</a></li></ol></li></ol></nav></body></html>";
        return write(new File(dir, fileName), "content.opf", opf, "nav.xhtml", nav,
                "c1.xhtml", chapter("Un", ""), "c2.xhtml", chapter("Deux", "<p id=\"fin\">Fin</p>"));
    }

    /**
     * A package document; spine is what follows "<spine": its attributes, ">" and its itemrefs.
     */
    static String opf(String version, String metadata, String manifest, String spine) {
        // Arguments are joined without escaping, so they must already be well-formed XML;
        // unique-identifier="uid" needs an element with id="uid" in the metadata, which both
        // builders supply.
        return "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"" + version
                + "\" unique-identifier=\"uid\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">" + metadata
                + "</metadata><manifest>" + manifest + "</manifest><spine" + spine + "</spine></package>";
    }

    static String chapter(String title, String extra) {
        // The title fills both <title> and <h1>; extra goes between the heading and the shared
        // text.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head>"
                + "<title>" + title + "</title><link rel=\"stylesheet\" href=\"../Styles/style.css\"/></head><body>"
                + "<h1>" + title + "</h1>" + extra + CHAPTER_TEXT + "</body></html>";
    }

    /**
     * Pairs of entry name and text; a null text writes a 40x60 PNG.
     */
    static File write(File file, String... entries) throws IOException {
        file.getParentFile().mkdirs();
        // Closing the stream at the end of the try block writes the zip's central directory; only
        // after that is the file a readable zip.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("mimetype"));
            zip.write("application/epub+zip".getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry("META-INF/container.xml"));
            // full-path takes entries[0], so a call with no entries throws
            // ArrayIndexOutOfBoundsException here.
            zip.write(("<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                    + "<rootfiles><rootfile full-path=\"" + entries[0]
                    + "\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>").getBytes("UTF-8"));
            // Steps two at a time; an odd count throws on entries[i + 1]. Each putNextEntry closes
            // the previous entry.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1] == null ? png() : entries[i + 1].getBytes("UTF-8"));
            }
        }
        return file;
    }

    static byte[] png() throws IOException {
        // A new image has every pixel zero, so this writes a black 40x60 PNG.
        BufferedImage image = new BufferedImage(40, 60, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
