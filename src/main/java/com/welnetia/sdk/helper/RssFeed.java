/*
 * Downloads an XML feed from a URL and turns each item element into an RssFeed holding the texts
 * of its title, link, type, tutorial and action children. read pulls events from an XmlPullParser
 * over the URL's stream, starting a new object at each item start tag and filling fields until
 * that item closes. Errors are logged rather than thrown, and the stream is closed whenever it was
 * opened.
 */
package com.welnetia.sdk.helper;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class RssFeed {

    static final String TAG = "RssFeed";

    /**
     * A field stays null when the item lacks that element; if an element repeats, the last one
     * wins.
     */
    public String headline = null;
    public String link = null;
    public String type = null;
    public String tutorial = null;
    public String action = null;

    /**
     * Returns items in document order. After a malformed URL, parse error or I/O error, the list
     * holds only the items finished before the failure, possibly none. Runtime exceptions still
     * propagate.
     */
    public static List<RssFeed> read(String xmlPathStr) {
        List<RssFeed> feedList = new ArrayList<RssFeed>();
        RssFeed rssFeedNews = null;
        InputStream inputStream = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(false);
            XmlPullParser xpp = factory.newPullParser();
            URL newsURL = new URL(xmlPathStr);
            inputStream = getInputStream(newsURL);
            xpp.setInput(inputStream, "UTF-8");

            // Elements outside any item, such as a feed-level title, are ignored because this flag
            // is false there.
            boolean insideItem = false;
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    // Tag names are compared case-insensitively, so "ITEM" works like "item".
                    if (xpp.getName().equalsIgnoreCase("item")) {
                        // An item is added when the next item starts, or after the loop for the
                        // last one, not at its own end tag.
                        if (rssFeedNews != null) {
                            feedList.add(rssFeedNews);
                        }
                        rssFeedNews = new RssFeed();
                        insideItem = true;
                    } else if (xpp.getName().equalsIgnoreCase("title")) {
                        if (rssFeedNews != null & insideItem) {
                            // nextText returns the element's text and moves the parser to its end
                            // tag; an element with child tags makes it throw
                            // XmlPullParserException, which ends the whole read.
                            rssFeedNews.headline = xpp.nextText();
                        }
                    } else if (xpp.getName().equalsIgnoreCase("link")) {
                        if (insideItem) {
                            if (rssFeedNews != null)
                                rssFeedNews.link = xpp.nextText();
                        }
                    } else if (xpp.getName().equalsIgnoreCase("type")) {
                        if (insideItem) {
                            if (rssFeedNews != null)
                                rssFeedNews.type = xpp.nextText();
                        }
                    } else if (xpp.getName().equalsIgnoreCase("tutorial")) {
                        if (insideItem) {
                            if (rssFeedNews != null)
                                rssFeedNews.tutorial = xpp.nextText();
                        }
                    } else if (xpp.getName().equalsIgnoreCase("action")) {
                        if (insideItem) {
                            if (rssFeedNews != null)
                                rssFeedNews.action = xpp.nextText();
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG && xpp.getName().equalsIgnoreCase("item")) {
                    insideItem = false;
                }
                eventType = xpp.next();
            }

            // Adds the final item. If parsing fails, this line is skipped and the item still open
            // is dropped.
            if (rssFeedNews != null)
                feedList.add(rssFeedNews);
        } catch (MalformedURLException e) {
            Log.e(TAG, "read MalformedURLException:" + e.getMessage(), e);
        } catch (XmlPullParserException e) {
            Log.e(TAG, "read XmlPullParserException:" + e.getMessage(), e);
        } catch (IOException e) {
            Log.e(TAG, "read IOException:" + e.getMessage(), e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "read close IOException:" + e.getMessage(), e);
                }
            }
        }

        return feedList;
    }

    /**
     * Opens the URL with default connection settings; network or HTTP failures reach read as
     * IOException.
     */
    private static InputStream getInputStream(URL url) throws IOException {
        return url.openConnection().getInputStream();
    }

}
