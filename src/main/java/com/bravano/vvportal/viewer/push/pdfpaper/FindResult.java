package com.bravano.vvportal.viewer.push.pdfpaper;

/**
 * One search hit of a page, as listed by find.FindOnePageResult.
 */
public class FindResult
{
}
