/*
 * Runs one local HTTP server for the whole app, and the reader's WebView loads book entries from
 * it. startServer must run before buildUrl, because buildUrl reads the port of the running
 * instance. For each request, serve decodes the book path, opens that book through a single cached
 * EpubBook and streams the entry. HTML types are wrapped so the charset meta is added, plus the
 * night style when the URL asks for it. All requests share the cached book, and openBook's lock
 * guards it.
 */
package com.fennevio.reader;

import android.util.Base64;
import android.util.Log;

import com.fennevio.reader.epub.EpubBook;
import com.fennevio.util.MetaCharsetInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import fi.iki.elonen.NanoHTTPD;

/**
 * Serves the entries of a book to the reader's WebView on 127.0.0.1. A request path is
 * /<URL-safe Base64 of the .epub's path>/<entry path>; chapters get a utf-8 meta charset, and
 * the night style when the URL carries the night flag.
 */
public class LocalServer extends NanoHTTPD {

	private static final String HOST = "127.0.0.1";
	private static final String NIGHT_FLAG = "night";
	private static final String NIGHT_STYLE =
			"<style>html, body { background: black; color: #dddddd; } a { color: #0088EE; }</style>";

	private static LocalServer server;

	private String bookPath;
	private EpubBook book;

	private LocalServer() {
		// Port 0 lets the system pick a free port; buildUrl later reads the port actually bound
		// through getListeningPort.
		super(HOST, 0);
	}

	/**
	 * Starts the server on a free port, once for the app.
	 */
	public static synchronized void startServer() throws IOException {
		// Synchronized and null-checked, so repeated calls never start a second server; the true
		// passed to start makes the listener a daemon thread.
		if (server == null) {
			LocalServer localServer = new LocalServer();
			localServer.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
			server = localServer;
		}
	}

	/**
	 * Example: "abc/OEBPS/ch1.xhtml#s2" with night on gives
	 * "http://127.0.0.1:PORT/abc/OEBPS/ch1.xhtml?night#s2".
	 */
	public static String buildUrl(String path, boolean night) {
		// The fragment is split off first so the night query can go before it, since a URL's
		// fragment must come last.
		String fragment = "";
		int hash = path.indexOf('#');
		if (hash != -1) {
			fragment = path.substring(hash);
			path = path.substring(0, hash);
		}
		return "http://" + HOST + ":" + server.getListeningPort() + "/" + path
				+ (night ? "?" + NIGHT_FLAG : "") + fragment;
	}

	@Override
	public Response serve(IHTTPSession session) {
		String uri = session.getUri();
		// For "/abc/OEBPS/ch1.xhtml", slash is 4, so "abc" is decoded as the book path and
		// "OEBPS/ch1.xhtml" is the entry; with no second slash, substring throws and the catch
		// answers 404.
		int slash = uri.indexOf('/', 1);
		try {
			String epubPath = new String(Base64.decode(uri.substring(1, slash), Base64.URL_SAFE));
			String entry = uri.substring(slash + 1);
			InputStream inputStream = openBook(epubPath).openResource(entry);
			String mimeType = mimeType(entry);
			// "application/xhtml+xml" and "text/html" both contain "html", so both get the charset
			// rewrite.
			if (mimeType.contains("html")) {
				boolean night = session.getParms().containsKey(NIGHT_FLAG);
				inputStream = new MetaCharsetInputStream(inputStream, night ? NIGHT_STYLE : "");
			}
			return newChunkedResponse(Response.Status.OK, mimeType, inputStream);
		} catch (Exception e) {
			Log.e("reader", "Not found: " + uri, e);
			return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
		}
	}

	private synchronized EpubBook openBook(String epubPath) {
		// Only one book is open at a time: a request for another path closes the previous book
		// first, and repeated requests for the same path reuse it.
		if (!epubPath.equals(bookPath)) {
			if (book != null) {
				book.close();
			}
			book = new EpubBook(epubPath);
			bookPath = epubPath;
		}
		return book;
	}

	private static String mimeType(String entry) {
		String name = entry.toLowerCase(Locale.US);
		// With no dot, lastIndexOf gives -1, so the whole lower-cased name is compared and
		// normally falls through to octet-stream.
		String extension = name.substring(name.lastIndexOf('.') + 1);
		if (extension.equals("xhtml")) {
			return "application/xhtml+xml";
		} else if (extension.equals("html") || extension.equals("htm")) {
			return "text/html";
		} else if (extension.equals("css")) {
			return "text/css";
		} else if (extension.equals("jpg") || extension.equals("jpeg")) {
			return "image/jpeg";
		} else if (extension.equals("png") || extension.equals("gif")) {
			return "image/" + extension;
		} else if (extension.equals("svg")) {
			return "image/svg+xml";
		}
		return "application/octet-stream";
	}
}
