/*
 * Turns an XML stream into a list of OperatorService objects. Each service start tag creates a new
 * entry, which is added to the list at once, and the text of each later child tag fills the
 * matching field of the newest entry. Tags that come before the first service tag, such as the
 * enclosing root, are skipped. The stream is closed in the finally block whether parsing returns
 * or throws.
 */
package com.lorsalin.hezarsharj;

import android.util.Xml;

import com.lorsalin.hezarsharj.dataentities.OperatorService;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the operator services of OpCodes.xml: a services element holding one service element per
 * service, each with title, category, code, link, description, operator, price and days.
 */
public class OpServiceXmlParser {

	public List<OperatorService> parse(InputStream in) throws XmlPullParserException, IOException {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			List<OperatorService> services = new ArrayList<OperatorService>();
			OperatorService service = null;
			// Only start tags matter; text, end tags and the start-document event are stepped over
			// until END_DOCUMENT ends the loop.
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				if (name.equals("service")) {
					service = new OperatorService();
					// Added before its fields are read, so a service with no children still
					// appears, with null fields.
					services.add(service);
				} else if (service != null) {
					// nextText reads up to the element's end tag and throws XmlPullParserException
					// if the element has child elements; trim drops the line breaks and
					// indentation around the value. Text under an unknown tag name is read and
					// dropped.
					String text = parser.nextText().trim();
					if (name.equals("title")) service.title = text;
					else if (name.equals("category")) service.category = text;
					else if (name.equals("code")) service.code = text;
					else if (name.equals("link")) service.link = text;
					else if (name.equals("description")) service.description = text;
					else if (name.equals("operator")) service.operator = text;
					else if (name.equals("price")) service.price = text;
					else if (name.equals("days")) service.days = text;
				}
			}
			return services;
		} finally {
			in.close();
		}
	}
}
