/*
 * Pulls the page text and a box for each character out of a page's XML with a pull parser. Both
 * public methods call parse, which clears the instance's size, text and box list, fills them from
 * the stream and closes it; the public method then reads that state. The state is shared across
 * calls, so one instance must not parse from two threads at once.
 */
package com.bravano.vvportal.viewer.push.parser;

import android.graphics.RectF;
import android.util.Xml;

import com.bravano.vvportal.viewer.push.entity.Text;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads a page's search XML (searchXml/N.xml: <page width height> holding one <char c x0 y0 x1 y1/>
 * per character): the page size and every character of the page text with its box. Character i (1-based) of the page text has the i-th box. The
 * stream given is read to the end and closed.
 */
public class TextXMLParser {

    private float mPageWidth;
    private float mPageHeight;
    private final StringBuilder mContent = new StringBuilder();
    /**
     * Always as long as mContent: the box at index i belongs to the character at index i.
     */
    private final ArrayList<RectF> mBoxes = new ArrayList<RectF>();

    /**
     * The page text (the characters in reading order), or null when there is no stream or it
     * cannot be read.
     */
    public String getPageContent(InputStream in) {
        if (!parse(in))
            return null;
        return mContent.toString();
    }

    /**
     * A Text for page pageNo (1-based) holding the page text, the page rectangle and the boxes
     * of the characters at the 1-based positions in sites (keyed by position), in the units of
     * the page size. No stream gives a Text with no text and no boxes; no sites gives no boxes.
     */
    public Text getSearchTextRects(InputStream in, ArrayList<Integer> sites, int pageNo) {
        Text text = new Text();
        text.setPageNo(pageNo);
        // The sites are stored even when the stream fails, so the returned Text still carries
        // them.
        if (sites != null)
            text.setSearchSites(sites);
        if (!parse(in))
            return text;
        text.setContent(mContent.toString());
        text.setLength(mContent.length());
        text.setPageRect(new RectF(0, 0, mPageWidth, mPageHeight));
        HashMap<Integer, RectF> rects = new HashMap<Integer, RectF>();
        if (sites != null) {
            for (Integer site : sites) {
                // Null sites and positions outside 1 to the number of characters are skipped; with
                // 120 characters, site 121 gets no box. Each kept box is copied, because several
                // characters can share one RectF.
                if (site != null && site >= 1 && site <= mBoxes.size())
                    rects.put(site, new RectF(mBoxes.get(site - 1)));
            }
        }
        text.setTextRects(rects);
        return text;
    }

    private boolean parse(InputStream in) {
        mPageWidth = 0;
        mPageHeight = 0;
        mContent.setLength(0);
        mBoxes.clear();
        // A null stream leaves the state cleared, so results from an earlier call cannot carry
        // over.
        if (in == null)
            return false;
        try {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser take the encoding from the XML declaration.
            parser.setInput(in, null);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG)
                    continue;
                if ("page".equals(parser.getName())) {
                    mPageWidth = number(parser, "width");
                    mPageHeight = number(parser, "height");
                } else if ("char".equals(parser.getName())) {
                    String c = parser.getAttributeValue(null, "c");
                    // A char element with an empty or missing c adds neither text nor a box, so
                    // text and boxes stay aligned.
                    if (c == null || c.length() == 0)
                        continue;
                    RectF box = new RectF(number(parser, "x0"), number(parser, "y0"),
                            number(parser, "x1"), number(parser, "y1"));
                    // A value of several chars (ligature, surrogate pair) gives each the same box.
                    for (int i = 0; i < c.length(); i++) {
                        mContent.append(c.charAt(i));
                        mBoxes.add(box);
                    }
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static float number(XmlPullParser parser, String name) {
        String v = parser.getAttributeValue(null, name);
        // A missing attribute counts as 0; a non-numeric one throws NumberFormatException, which
        // parse catches.
        return v == null ? 0 : Float.parseFloat(v);
    }
}
