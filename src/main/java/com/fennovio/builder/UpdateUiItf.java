/*
 * Callbacks to renumber the shown pages from a start number or to hide the page-number text.
 */
package com.fennovio.builder;

public interface UpdateUiItf {
	void changeAllPageNo(int startPageNo);

	void hidePageNoText();
}
