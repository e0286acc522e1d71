/*
 * Builds a NavMap table of contents from an EPUB 3 XHTML navigation document. NavHandler collects
 * entries only after the start of a nav element whose epub:type is exactly "toc". Each li pushes a
 * NavPoint on a stack, and the a inside it sets the point's src, with the base path in front, and
 * supplies its text as the label. Closing an li pops the point and attaches it to the li around it
 * or, at the top level, to the map. A SAXException does not lose what was already built: parse
 * returns the partial map.
 */
package com.fennevio.reader.epub;

import com.fennevio.reader.epub.NcxParser.NavMap;
import com.fennevio.reader.epub.NcxParser.NavPoint;
import com.fennevio.reader.exceptions.WrappedReaderException;
import com.fennevio.util.NamespaceStripper;

import java.io.InputStream;
import java.io.StringReader;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class NavParser {
    public static NavMap parse(InputStream parseStream, String prefix) {
        // The handler is created outside the try so that the catch can still reach the map it has
        // built so far.
        NavHandler handler = new NavHandler(prefix);
        try {
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            parserFactory.setValidating(false);
            SAXParser parser = parserFactory.newSAXParser();
            parser.parse(parseStream, handler);
            return handler.getNavMap();
        } catch (SAXException e) {
            NavMap map = handler.getNavMap();
            if (map == null) {
                throw new WrappedReaderException(e);
            }
            return map;
        } catch (Exception e) {
            throw new WrappedReaderException(e);
        }
    }

    public static class NavHandler extends DefaultHandler {

        private static String OL_TAG = "ol";
        private static String LI_TAG = "li";
        private static String NAV_TAG = "nav";
        private static String A_TAG = "a";
        /**
         * The attribute is looked up by its qualified name, so it matches only when the document
         * writes the prefix as "epub".
         */
        private static String EPUB_TYPE_ATTR = "epub:type";
        private static String HREF_ATTR = "href";

        private NavMap navMap;
        private Stack<NavPoint> itemStack;
        /**
         * Changes only when a nav element starts; no end tag resets it.
         */
        private boolean inToc;
        private boolean inItem;
        private boolean inLink;
        private StringBuilder textBuffer;
        /**
         * Prefix put in front of every link href. When it is null, hrefs are kept as written.
         */
        private String basePath;

        public NavHandler(String basePath) {
            this.itemStack = new Stack<NavPoint>();
            this.navMap = new NavMap();
            this.textBuffer = new StringBuilder();
            this.basePath = basePath;
        }

        public NavMap getNavMap() {
            return navMap;
        }

        /**
         * SAX may deliver one text node in several chunks, so the text is appended to a buffer.
         * Only text inside a link, inside an item, within the toc counts. Text of child elements
         * of the a, such as a span, is included because only the flags are checked.
         */
        public void characters(char[] ch, int start, int length) {
            if (length == 0) {
                return;
            }

            if (inItem) {
                if (inLink) {
                    if (inToc) {
                        textBuffer.append(ch, start, length);
                    }
                }
            }
        }

        public void endElement(String uri, String localName, String qName) {
            qName = NamespaceStripper.stripNamespace(qName);
            if (inToc) {
                // The pop comes before the parent lookup. For ol>li(A)>ol>li(B), closing B leaves
                // A on the stack, so B becomes A's child; closing A empties the stack, so A goes
                // into the map. inItem is cleared at any closing li, including a nested one.
                if (qName.equals(LI_TAG)) {
                    inItem = false;
                    NavPoint navPoint = itemStack.pop();
                    if (itemStack.size() == 0) {
                        navMap.addNavPoint(navPoint);
                    } else {
                        itemStack.peek().addChild(navPoint);
                    }
                } else if (qName.equals(A_TAG)) {
                    if (inItem) {
                        if (inLink) {
                            // The label is the trimmed link text. The buffer is cleared so that
                            // the next link starts empty.
                            itemStack.peek().setLabel(textBuffer.toString().trim());
                            textBuffer.setLength(0);
                        }
                    }
                    inLink = false;
                }
            }
        }

        /**
         * Both handlers mark the map and return instead of throwing, so entries read so far stay
         * in the map.
         */
        public void error(SAXParseException exception) {
            getNavMap().setError(true);
        }

        public void fatalError(SAXParseException exception) {
            getNavMap().setError(true);
        }

        // External entities are never loaded
        public InputSource resolveEntity(String publicId, String systemId) {
            return new InputSource(new StringReader(""));
        }

        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            qName = NamespaceStripper.stripNamespace(qName);
            // Each nav start decides again, so a later nav with another type, such as "landmarks",
            // turns collection off.
            if (qName.equals(NAV_TAG)) {
                String attrValue = attributes.getValue(EPUB_TYPE_ATTR);
                if (attrValue != null) {
                    if (attrValue.equals("toc")) {
                        inToc = true;
                    } else {
                        inToc = false;
                    }
                } else {
                    inToc = false;
                }
            } else {

                if (inToc) {

                    if (qName.equals(LI_TAG)) {
                        NavPoint navPoint = new NavPoint();
                        inItem = true;
                        itemStack.add(navPoint);
                    } else if (qName.equals(A_TAG)) {
                        inLink = true;
                        String value = attributes.getValue(HREF_ATTR);
                        String src = null;
                        if (basePath != null) {
                            // For example, "OEBPS/" plus "ch1.xhtml#s2" gives
                            // "OEBPS/ch1.xhtml#s2". A missing href is concatenated as the text
                            // "null".
                            src = basePath + value;
                        } else {
                            src = value;
                        }
                        itemStack.peek().setSrc(src);
                    }

                }

            }
        }
    }
}
