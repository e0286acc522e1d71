/*
 * Builds a NavMap from an EPUB 2 NCX file and defines the NavMap and NavPoint types that NavParser
 * fills too. NcxHandler acts only between the navMap start and end tags. Each navPoint pushes a
 * NavPoint with its id and playOrder. Its content src gets the base path in front, and the text
 * inside its navLabel becomes the label. Closing navPoint pops it and attaches it to the point
 * around it or to the map. Parse errors set the map's error flag, and a SAXException still returns
 * the partial map.
 */
package com.fennevio.reader.epub;

import com.fennevio.reader.exceptions.WrappedReaderException;
import com.fennevio.util.NamespaceStripper;

import java.io.InputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class NcxParser {
    public static NavMap parse(InputStream parseStream, String prefix) {
        // Created before the try so that the SAXException branch can return the entries gathered
        // before the error.
        NcxHandler handler = new NcxHandler(prefix);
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

    /**
     * Holds the top-level entries in document order, and each entry holds its own children.
     * hasError is set by the handlers' error callbacks.
     */
    public static class NavMap implements Serializable {
        private List<NavPoint> navPoints;
        private boolean hasError;

        public NavMap() {
            this.navPoints = new ArrayList<NavPoint>();
        }

        public List<NavPoint> getNavPoints() {
            return navPoints;
        }

        public void addNavPoint(NavPoint navPoint) {
            navPoints.add(navPoint);
        }

        public void setError(boolean error) {
            this.hasError = error;
        }
    }

    public static class NcxHandler extends DefaultHandler {
        private NavMap navMap;
        private Stack<NavPoint> navPointStack;
        /**
         * Three flags, each set by its element's start tag and cleared by its end tag. Label text
         * is collected only when all three are set.
         */
        private boolean inNavMap;
        private boolean inNavLabel;
        private boolean inText;
        private StringBuilder textBuffer;
        private String basePath;

        public NcxHandler(String basePath) {
            this.navPointStack = new Stack<NavPoint>();
            this.navMap = new NavMap();
            this.textBuffer = new StringBuilder();
            this.basePath = basePath;
        }

        public NavMap getNavMap() {
            return navMap;
        }

        /**
         * Text is buffered because SAX may split one text node across several calls.
         */
        public void characters(char[] ch, int start, int length) {
            if (length == 0) {
                return;
            }

            if (inNavLabel) {
                if (inText) {
                    if (inNavMap) {
                        textBuffer.append(ch, start, length);
                    }
                }
            }
        }

        public void endElement(String uri, String localName, String qName) {
            qName = NamespaceStripper.stripNamespace(qName);
            // The navMap end is checked before inNavMap, so it always clears the flag. Element
            // names are compared case-sensitively after NamespaceStripper.
            if (qName.equals("navMap")) {
                inNavMap = false;
            } else if (inNavMap) {
                if (qName.equals("navPoint")) {
                    // For navMap>navPoint(1)>navPoint(1.1), closing 1.1 leaves 1 on the stack and
                    // attaches 1.1 as its child. Closing 1 empties the stack and adds it to the
                    // map.
                    NavPoint navPoint = navPointStack.pop();
                    if (navPointStack.size() == 0) {
                        navMap.addNavPoint(navPoint);
                    } else {
                        navPointStack.peek().addChild(navPoint);
                    }
                } else if (qName.equals("text")) {
                    if (inNavLabel) {
                        if (inText) {
                            // The label is the trimmed text of one text element. When a point has
                            // more than one label, the last one read wins, and the buffer is
                            // cleared for the next one.
                            navPointStack.peek().setLabel(textBuffer.toString().trim());
                            textBuffer.setLength(0);
                        }
                    }
                    inText = false;
                } else if (qName.equals("navLabel")) {
                    inNavLabel = false;
                }
            }
        }

        /**
         * Marks the map and returns, so the entries read so far are kept.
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
            if (qName.equals("navMap")) {
                inNavMap = true;
            } else {

                if (inNavMap) {
                    if (qName.equals("navPoint")) {
                        // Both values are stored as strings exactly as read. Points keep document
                        // order, not playOrder order.
                        String id = attributes.getValue("id");
                        String playOrder = attributes.getValue("playOrder");
                        NavPoint navPoint = new NavPoint(id, playOrder);
                        navPointStack.add(navPoint);
                    } else if (qName.equals("content")) {
                        String value = attributes.getValue("src");
                        String src = null;
                        if (basePath != null) {
                            // For example, "OEBPS/" plus "text/ch1.html#p3" gives
                            // "OEBPS/text/ch1.html#p3". A content element before any navPoint
                            // makes peek throw EmptyStackException, which parse wraps.
                            src = basePath + value;
                        } else {
                            src = value;
                        }
                        navPointStack.peek().setSrc(src);
                    } else if (qName.equals("navLabel")) {
                        inNavLabel = true;
                    } else if (qName.equals("text")) {
                        if (inNavMap) {
                            inText = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * One table-of-contents entry with optional children. The constructor without arguments serves
     * navigation documents, which have no id or playOrder.
     */
    public static class NavPoint implements Serializable {
        private String id;
        private String playOrder;
        private List<NavPoint> children;
        private String label;
        private String src;

        public NavPoint() {
            this.children = new ArrayList<NavPoint>();
        }

        public NavPoint(String id, String playOrder) {
            this.id = id;
            this.playOrder = playOrder;

            this.children = new ArrayList<NavPoint>();
        }

        public List<NavPoint> getChildren() {
            return children;
        }

        public void addChild(NavPoint child) {
            children.add(child);
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        public void setSrc(String src) {
            this.src = src;
        }

        public String getSrc() {
            return src;
        }
    }
}
