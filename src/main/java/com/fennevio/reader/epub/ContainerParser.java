/*
 * Reads an EPUB container document and reports where the book's package document is. parse runs a
 * non-validating SAX parser over the stream with a ContainerHandler. The handler turns each
 * rootfile element into a RootFile and adds it to its Container. findOpfPath then returns the path
 * of the first root file with the package media type. Any failure while creating the parser or
 * parsing is rethrown as an IllegalStateException that wraps the cause.
 */
package com.fennevio.reader.epub;

import com.fennevio.util.NamespaceStripper;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class ContainerParser {
    public static Container parse(InputStream parseStream) {
        try {
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            parserFactory.setValidating(false);
            SAXParser parser = parserFactory.newSAXParser();
            ContainerHandler handler = new ContainerHandler();
            parser.parse(parseStream, handler);

            // The container is complete only here, after parse has returned; the handler fills it
            // one element at a time as the parser reports start tags.
            return handler.getContainer();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static class Container {
        private List<RootFile> rootFiles;

        public Container() {
            this.rootFiles = new ArrayList<RootFile>();
        }

        /**
         * Root files are checked in document order, so when two entries have the package media
         * type the first one wins. The result is null when none match or no rootfile was seen. A
         * root file with a null media type never matches, because the literal is the receiver of
         * equals.
         */
        public String findOpfPath() {
            for (RootFile rootFile: rootFiles) {
                if ("application/oebps-package+xml".equals(rootFile.getMediaType())) {
                    return rootFile.getFullPath();
                }
            }
            return null;
        }

        public void addRootFile(RootFile rootFile) {
            rootFiles.add(rootFile);
        }
    }

    public static class ContainerHandler extends DefaultHandler {

        private static String ROOTFILE_TAG = "rootfile";
        private static String FULL_PATH_ATTR = "full-path";
        private static String MEDIA_TYPE_ATTR = "media-type";

        private Container container;

        public ContainerHandler() {
            this.container = new Container();
        }

        public Container getContainer() {
            return container;
        }

        // External entities are never loaded
        public InputSource resolveEntity(String publicId, String systemId) {
            // The parser reads an empty document in place of whatever the identifiers point to, so
            // entity references resolve to no text.
            return new InputSource(new StringReader(""));
        }

        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            // The tag test is made on the name NamespaceStripper returns, and it is
            // case-sensitive.
            qName = NamespaceStripper.stripNamespace(qName);
            if (qName.equals(ROOTFILE_TAG)) {
                // A missing attribute comes back as null and is stored as null. The RootFile is
                // added to the container either way.
                String fullPath = attributes.getValue(FULL_PATH_ATTR);
                String mediaType = attributes.getValue(MEDIA_TYPE_ATTR);
                RootFile rootFile = new RootFile(fullPath, mediaType);
                container.addRootFile(rootFile);
            }
        }

    }

    /**
     * Holds one rootfile entry's full-path and media-type exactly as read. Nothing changes them
     * after construction.
     */
    public static class RootFile {
        private String fullPath;
        private String mediaType;

        public RootFile(String fullPath,
                        String mediaType) {

            this.fullPath = fullPath;
            this.mediaType = mediaType;
        }

        public String getFullPath() {
            return fullPath;
        }

        public String getMediaType() {
            return mediaType;
        }
    }
}
