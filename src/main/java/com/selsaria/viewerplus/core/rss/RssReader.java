/*
 * Downloads an RSS document over HttpURLConnection and parses it into an RssFeed. It sends the
 * caller's request headers, parses the response stream with RssHandler, and applies the given
 * encoding. External entities are turned off before parsing. Parser setup failures are rethrown as
 * SAXException, so callers only deal with SAXException and IOException.
 */
package com.selsaria.viewerplus.core.rss;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class RssReader {
    /**
     * Encoding names offered to callers for the encoding argument of read.
     */
    public static final String UTF8 = "UTF-8";

    public static final String ISO8859 = "iso-8859-1";

    public static RssFeed read(final URL url, String encoding, final Map<String, String> headers) throws SAXException, IOException {
        RssFeed feed;
        try {
            Log.d("RSS", "read()");
            Log.d("RSS", "headers:" + headers);
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            // Features must be set before parse, as the reader applies them when it starts
            // reading.
            disableExternalEntities(reader);
            RssHandler handler = new RssHandler();


            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            // headers must not be null, since iterating a null map throws NullPointerException; an
            // empty map sends no extra headers.
            for (String key : headers.keySet()) {
                String value = headers.get(key);
                Log.d("RSS", "set request property: " + key + ":" + value);
                con.setRequestProperty(key, value);
            }
            // Opening the input stream sends the request; an HTTP error status surfaces here as an
            // IOException.
            InputStream input = con.getInputStream();


            InputSource is = new InputSource(input);
            // Tells the parser how to decode the byte stream, for example with UTF8 or ISO8859.
            is.setEncoding(encoding);
            reader.setContentHandler(handler);

            reader.parse(is);
            con.disconnect();

            feed = handler.getResult();
        } catch (ParserConfigurationException e) {
            // Converts the checked setup failure into the SAXException that read already declares.
            throw new SAXException();
        }
        return feed;
    }

    // Keeps the remote feed from pulling in external entities; readers without these features are left as they are.
    private static void disableExternalEntities(XMLReader reader) {
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        } catch (SAXException ignored) {
        }
        try {
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException ignored) {
        }
    }

}
