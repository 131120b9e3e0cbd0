/*
 * Serializable value pairing a table-of-contents label with the 1-based section number it opens.
 */
package com.fennovio;

import java.io.Serializable;

/** One table-of-contents entry: its text and the section (1-based) it points to. */
public class EpubToc implements Serializable {
	private static final long serialVersionUID = 1L;
	public String m_text;
	public int m_nChapter;
}
