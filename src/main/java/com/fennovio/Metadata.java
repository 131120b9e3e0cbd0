/*
 * Plain holder for a book's title and author, both null until set.
 */
package com.fennovio;

/** Book metadata read from the OPF: dc:title and dc:creator. */
public class Metadata {
	public String title;
	public String author;
}
