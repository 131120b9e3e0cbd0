/*
 * Kinds of form widget a page element can be, with NONE for no widget.
 */
package com.bravano.vvportal.viewer.push.pdfpaper;

public enum WidgetType {
	NONE,
	TEXT,
	LISTBOX,
	COMBOBOX
}
