/*
 * The calls a page view must answer: scaling, clicks and links, text selection, updates and the
 * high-quality layer, and freeing resources.
 */
package com.bravano.vvportal.viewer.push.pdfpaper;

/**
 * What ShiftReaderView asks of the page views it shows.
 */
public interface ShiftView
{
	public void setScale(float scale);
	public boolean passClickEvent(float x, float y);
	public LinkInfo hitLink(float x, float y);
	public void selectText(float x0, float y0, float x1, float y1);
	public void deselectText();
	public void setChangeReporter(Runnable reporter);
	public void update();
	public void addHq(boolean update);
	public void removeHq();
	public void releaseResources();
}
