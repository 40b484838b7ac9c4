/*
 * Loads a sample menu XML file bundled in the app's assets and turns each item element into an
 * RssFeed object. One forward pull-parse walks the events. Each item start tag closes off the
 * previous object and opens a new one, and the title, link, type, tutorial and action child tags
 * fill its fields. Parse and I/O failures are logged, and whatever was collected up to that point
 * is returned, so callers always get a list, possibly empty.
 */
package com.peldetia.android.cafe.v3.helper;

import android.content.Context;
import android.util.Log;

import com.welnetia.sdk.helper.RssFeed;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class RssFeedV3 extends RssFeed{
	
	/**
	 * The name is wrapped as sample_menu/<name>.xml, so "drinks" opens sample_menu/drinks.xml.
	 */
	public static List<RssFeed> readFromAssets(Context context, String xmlFilePath) {
		List<RssFeed> rssFeedList = new ArrayList<RssFeed>();
		InputStream in = null;

		try {
			// create our factory
			XmlPullParserFactory parser_factory = XmlPullParserFactory
					.newInstance();

			// set features of factory
			parser_factory.setNamespaceAware(false);

			// create our parser with that factory
			XmlPullParser parser = parser_factory.newPullParser();

			// read from the bundled asset file
			in = context.getAssets().open("sample_menu/"+ xmlFilePath
					+".xml");
			parser.setInput(in, "UTF_8");

			// initialize vars
			boolean insideItem = false;
			// get first event
			RssFeed rssFeed = null;
			int eventType = parser.getEventType();
			// while not at end of document
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					if (parser.getName().equalsIgnoreCase("item")) {
						// A finished item is appended only when the next item starts or after the
						// loop, so the object still being filled is never already in the list.
						if ( rssFeed != null)
							rssFeedList.add(rssFeed);
						insideItem = true;
						rssFeed = new RssFeed();
					} else if (parser.getName().equalsIgnoreCase("title")) {
						// Child tags outside an item are skipped. nextText consumes the text up to
						// the matching end tag, so parsing resumes after it.
						if (insideItem && rssFeed != null) {
							rssFeed.headline = parser
									.nextText();
						}
					} else if (parser.getName().equalsIgnoreCase("link")) {
						if (insideItem && rssFeed != null)
							rssFeed.link = parser.nextText();
					} else if (parser.getName().equalsIgnoreCase("type")) {
						if (insideItem && rssFeed != null)
							rssFeed.type = parser
									.nextText();
					} else if (parser.getName().equalsIgnoreCase("tutorial")) {
						if (insideItem && rssFeed != null)
							rssFeed.tutorial = parser
									.nextText();
					} else if (parser.getName().equalsIgnoreCase("action")) {
						if (insideItem && rssFeed != null)
							rssFeed.action = parser.nextText();
					} 
				} else if (eventType == XmlPullParser.END_TAG
						&& parser.getName().equalsIgnoreCase("item")) {
					insideItem = false;
				}
				eventType = parser.next(); // move to next element
			}

			// The last item has no following item start, so it is appended here. Input with no
			// item tags yields an empty list.
			if (rssFeed != null)
				rssFeedList.add(rssFeed);
		} catch (MalformedURLException e) {
			Log.e("RssFeed", "read MalformedURLException:" + e.getMessage(), e);
		} catch (XmlPullParserException e) {
			Log.e("RssFeed",
					"read XmlPullParserException:" + e.getMessage(), e);
		} catch (IOException e) {
			Log.e("RssFeed", "read IOException:" + e.getMessage(), e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Log.e("RssFeed", "close IOException:" + e.getMessage(), e);
				}
			}
		}

		return rssFeedList;
	}
}
