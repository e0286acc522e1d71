/*
 * Parses an EPUB package document into an OpfPackage that holds metadata, the manifest keyed by
 * item id, and the spine. It also records a SHA-1 digest of the bytes read. parse wraps the input
 * in a DigestInputStream, so hashing happens while the SAX parser reads, and then attaches the
 * digest to the package that OpfHandler built. The handler tracks whether it is inside metadata,
 * manifest or spine, and collects text only inside metadata. resolveHref later turns manifest ids
 * into archive paths using the package's directory. Any failure is rethrown as an
 * IllegalStateException.
 */
package com.fennevio.reader.epub;

import com.fennevio.reader.exceptions.ReaderMessageException;
import com.fennevio.util.IoUtils;
import com.fennevio.util.NamespaceStripper;

import java.io.InputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.math.BigInteger;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class OpfParser {
    /**
     * baseDir is the directory of the OPF without a trailing slash, or null for a file at the
     * archive root. It is kept for resolveHref.
     */
    public static OpfPackage parse(InputStream parseStream, String baseDir) {
        try {
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            parserFactory.setValidating(false);
            SAXParser parser = parserFactory.newSAXParser();
            MessageDigest digest;
            try {
                digest = MessageDigest.getInstance("SHA-1");
            } catch (NoSuchAlgorithmException e1) {
                throw new IllegalStateException(e1);
            }
            // The package document is hashed while it is parsed
            DigestInputStream digestStream = new DigestInputStream(parseStream, digest);
            OpfHandler handler = new OpfHandler(baseDir);
            parser.parse(digestStream, handler);
            // The digest is taken after parsing, so it covers exactly the bytes the parser pulled
            // through the wrapper. Closing the DigestInputStream also closes the stream it wraps.
            byte[] bytes = digest.digest();
            IoUtils.close(digestStream);
            OpfPackage opfPackage = handler.getOpfPackage();
            opfPackage.setDigest(bytes);

            return opfPackage;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static class OpfPackage implements Serializable {

        private String baseDir;
        private String version;
        private String uniqueIdentifier;
        private Metadata metadata;
        private Map<String, ManifestItem> manifest;
        private Spine spine;
        /**
         * The SHA-1 of the package document as read, set by parse after the handler finishes.
         */
        private byte[] digest;

        public OpfPackage(String baseDir) {
            this.manifest = new HashMap<String, ManifestItem>();
            this.metadata = new Metadata();
            this.baseDir = baseDir;
        }

        public String getBaseDir() {
            return baseDir;
        }

        public void setSpine(Spine spine) {
            this.spine = spine;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public void putManifestItem(String id, ManifestItem manifestItem) {
            manifest.put(id, manifestItem);
        }

        public void setDigest(byte[] digest) {
            this.digest = digest;
        }

        public String getUniqueIdentifier() {
            return uniqueIdentifier;
        }

        public void setUniqueIdentifier(String uniqueIdentifier) {
            this.uniqueIdentifier = uniqueIdentifier;
        }

        public Metadata getMetadata() {
            return metadata;
        }

        /**
         * For example, baseDir "OEBPS" with href "images/c.jpg" gives "OEBPS/images/c.jpg"; a null
         * baseDir returns the href unchanged. An id with no manifest entry throws
         * ReaderMessageException carrying the id. The href is not percent-decoded here.
         */
        public String resolveHref(String id) {
            ManifestItem item = this.manifest.get(id);
            if (item == null) {
                throw new ReaderMessageException("ID: " + id);
            }
            String href;
            if (baseDir == null) {
                href = item.getHref();
            } else {
                href = baseDir + "/" + item.getHref();
            }
            return href;
        }

        public Map<String, ManifestItem> getManifest() {
            return manifest;
        }

        public Spine getSpine() {
            return spine;
        }

        public byte[] getDigest() {
            return digest;
        }

        /**
         * BigInteger reads the bytes as a signed two's-complement number, and the hex text is not
         * padded. Leading zero digits are dropped, for example bytes {0x00, 0x0f} give "f". When
         * the first byte's top bit is set, the value is negative and starts with '-'.
         */
        public String getDigestHex() {
            return new BigInteger(getDigest()).toString(16);
        }
    }

    /**
     * How repeated elements combine: title and date keep the first value. Creator and language
     * join values with ", ", and subject and type join them with "; ". Description keeps the last
     * value. Identifier keeps only the one whose id matches the package's unique-identifier.
     */
    public static class Metadata implements Serializable {

        private String title;
        private String creator;
        private String subject;
        private String description;
        private String date;
        private String type;
        private String language;
        private String identifier;
        /**
         * Named meta values, name to content. A later meta with the same name replaces the earlier
         * one, and content may be null.
         */
        private Map<String, String> meta;

        public Metadata() {
            this.meta = new HashMap<String, String>();
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void putMeta(String name, String value) {
            meta.put(name, value);
        }

        public String getCreator() {
            return creator;
        }

        public void setCreator(String creator) {
            this.creator = creator;
        }

        public String getSubject() {
            return subject;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }

        public String getDate() {
            return date;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getType() {
            return type;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public String getLanguage() {
            return language;
        }

        public void setType(String type) {
            this.type = type;
        }

        public Map<String, String> getMeta() {
            return meta;
        }

        public void setIdentifier(String identifier) {
            this.identifier = identifier;
        }

        public void setLanguage(String language) {
            this.language = language;
        }
    }

    /**
     * One manifest entry with its attributes as read. properties is the raw space-separated
     * string, which callers split or compare themselves.
     */
    public static class ManifestItem implements Serializable {
        private String id;
        private String href;
        private String mediaType;
        private String fallback;
        private String properties;

        public ManifestItem(String id,
                            String href,
                            String mediaType,
                            String fallback,
                            String properties) {

            this.id = id;
            this.href = href;
            this.mediaType = mediaType;
            this.fallback = fallback;
            this.properties = properties;
        }

        public String getId() {
            return id;
        }

        public String getHref() {
            return href;
        }

        public String getMediaType() {
            return mediaType;
        }

        public String getProperties() {
            return properties;
        }
    }

    /**
     * tocId comes from the spine's toc attribute and is null when it is absent. Item refs keep
     * document order.
     */
    public static class Spine implements Serializable {
        private String tocId;
        private List<SpineRef> itemRefs;

        public Spine(String tocId) {
            this.tocId = tocId;
            this.itemRefs = new ArrayList<SpineRef>();
        }

        public List<SpineRef> getItemRefs() {
            return itemRefs;
        }

        public void addItemRef(SpineRef spineRef) {
            itemRefs.add(spineRef);
        }

        public String getTocId() {
            return tocId;
        }

        /**
         * Builds a new list on every call and drops refs marked non-linear, keeping the order of
         * the rest.
         */
        public List<SpineRef> getLinearItemRefs() {
            List<SpineRef> refs = new ArrayList<SpineRef>();
            for (SpineRef ref: itemRefs) {
                if (ref.getLinear()) {
                    refs.add(ref);
                }
            }
            return refs;
        }
    }

    public static class SpineRef implements Serializable {
        private String idref;
        /**
         * False only when the itemref's linear attribute is exactly "no". Any other value, or no
         * attribute, counts as linear.
         */
        private boolean linear;

        public SpineRef(String idref, boolean linear) {
            this.idref = idref;
            this.linear = linear;
        }

        public String getIdref() {
            return idref;
        }

        public boolean getLinear() {
            return linear;
        }
    }

    public static class OpfHandler extends DefaultHandler {
        private OpfPackage opfPackage;
        private boolean inMetadata;
        private boolean inManifest;
        private boolean inSpine;
        private StringBuilder textBuffer;
        /**
         * Set at the start of a dc:identifier whose id equals the package's unique-identifier, and
         * used up at that element's end.
         */
        private boolean matchesUniqueId;

        public OpfHandler(String baseDir) {
            this.opfPackage = new OpfPackage(baseDir);
            this.textBuffer = new StringBuilder();
        }

        public OpfPackage getOpfPackage() {
            return opfPackage;
        }

        /**
         * All text inside metadata goes into the buffer, including whitespace between elements.
         * This works only because endElement clears the buffer at every end tag.
         */
        public void characters(char[] ch, int start, int length) {
            if (length == 0) {
                return;
            }

            if (inMetadata) {
                textBuffer.append(ch, start, length);
            }
        }

        public void endElement(String uri, String localName, String qName) {
            qName = NamespaceStripper.stripNamespace(qName);
            // The end tags of the three sections are checked first, so they only clear their flags
            // and are never treated as metadata values.
            if (qName.equals("metadata")) {
                inMetadata = false;
            } else if (qName.equals("manifest")) {
                inManifest = false;
            } else if (qName.equals("spine")) {
                inSpine = false;
            } else if (inMetadata) {
                // Dublin Core elements are recognised by a literal "dc:" prefix on the name
                // NamespaceStripper returns. Elements written with any other prefix are ignored.
                if (qName.startsWith("dc:")) {
                    // The value is the trimmed text since the previous end tag, for example "\n
                    // Ann" gives "Ann". Two creators "Ann" and "Bob" end up as "Ann, Bob".
                    String value = textBuffer.toString().trim();
                    Metadata metadata = opfPackage.getMetadata();
                    if (qName.equals("dc:title")) {
                        if (metadata.getTitle() == null) {
                            metadata.setTitle(value);
                        }
                    } else if (qName.equals("dc:creator")) {
                        if (metadata.getCreator() != null) {
                            metadata.setCreator(metadata.getCreator() + ", " + value);
                        } else {
                            metadata.setCreator(value);
                        }
                    } else if (qName.equals("dc:subject")) {
                        if (metadata.getSubject() != null) {
                            metadata.setSubject(metadata.getSubject() + "; " + value);
                        } else {
                            metadata.setSubject(value);
                        }
                    } else if (qName.equals("dc:description")) {
                        metadata.setDescription(value);
                    } else if (qName.equals("dc:date")) {
                        if (metadata.getDate() == null) {
                            metadata.setDate(value);
                        }
                    } else if (qName.equals("dc:type")) {
                        if (metadata.getType() != null) {
                            metadata.setType(metadata.getType() + "; " + value);
                        } else {
                            metadata.setType(value);
                        }
                    } else if (qName.equals("dc:identifier")) {
                        // Without a match flag from the start tag, identifiers are skipped, so the
                        // metadata keeps only the package's own identifier.
                        if (matchesUniqueId) {
                            metadata.setIdentifier(value);
                            matchesUniqueId = false;
                        }
                    } else if (qName.equals("dc:language")) {
                        if (metadata.getLanguage() != null) {
                            metadata.setLanguage(metadata.getLanguage() + ", " + value);
                        } else {
                            metadata.setLanguage(value);
                        }
                    }
                }
            }
            // Clearing after every end tag, not just metadata ones, keeps each value limited to
            // the text since the preceding end tag.
            textBuffer.setLength(0);
        }

        // External entities are never loaded
        public InputSource resolveEntity(String publicId, String systemId) {
            return new InputSource(new StringReader(""));
        }

        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            qName = NamespaceStripper.stripNamespace(qName);
            // The root element sets unique-identifier before any metadata is read, so the
            // dc:identifier comparison below has a value to check against.
            if (qName.equals("package")) {
                String version = attributes.getValue("version");
                String uniqueIdentifier = attributes.getValue("unique-identifier");
                opfPackage.setVersion(version);
                opfPackage.setUniqueIdentifier(uniqueIdentifier);
            } else if (qName.equals("item")) {
                // Items outside the manifest are ignored. A duplicate id replaces the earlier item
                // in the map.
                if (inManifest) {
                    String id = attributes.getValue("id");
                    String href = attributes.getValue("href");
                    String mediaType = attributes.getValue("media-type");
                    String fallback = attributes.getValue("fallback");
                    String properties = attributes.getValue("properties");
                    ManifestItem manifestItem = new ManifestItem(id, href, mediaType, fallback, properties);
                    opfPackage.putManifestItem(id, manifestItem);
                }
            } else if (qName.equals("metadata")) {
                inMetadata = true;
            } else if (qName.equals("manifest")) {
                inManifest = true;
            } else if (qName.equals("spine")) {
                inSpine = true;
                // The spine is created at its start tag, which comes before any itemref, so
                // getSpine is set when itemref elements arrive. itemref elements outside the spine
                // are ignored.
                String toc = attributes.getValue("toc");
                Spine spine = new Spine(toc);
                opfPackage.setSpine(spine);
            } else if (qName.equals("itemref")) {
                if (inSpine) {
                    String idref = attributes.getValue("idref");
                    String linear = attributes.getValue("linear");
                    boolean isLinear = true;
                    if (linear != null && linear.equals("no")) {
                        isLinear = false;
                    }
                    SpineRef spineRef = new SpineRef(idref, isLinear);
                    opfPackage.getSpine().addItemRef(spineRef);
                }
            } else {
                if (inMetadata) {
                    if (qName.startsWith("dc:")) {
                        // A dc:identifier without an id attribute never sets the flag, so its text
                        // is not stored.
                        if (qName.equals("dc:identifier")) {
                            String id = attributes.getValue("id");
                            if (id != null) {
                                if (id.equals(opfPackage.getUniqueIdentifier())) {
                                    matchesUniqueId = true;
                                }
                            }
                        }
                    } else if (qName.equals("meta")) {
                        // Only meta elements with a name attribute are stored, such as the "cover"
                        // entry that EpubBook.findCoverPath looks up. A meta without a name is
                        // skipped.
                        String name = attributes.getValue("name");
                        String content = attributes.getValue("content");
                        if (name != null) {
                            opfPackage.getMetadata().putMeta(name, content);
                        }
                    }
                }
            }
        }
    }
}
