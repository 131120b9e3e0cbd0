/*
 * Thread that opens a single PDF page; call setpagenum first so run has the document and page
 * number to use.
 */
package com.bravano.vvportal.viewer.push.pdfpaper;

import com.stspdf.PDFDocument;

class OpenPageThread extends Thread {
	private int pagenum = 0;

	private PDFDocument pdfDoucument;

	public void setpagenum(int num, PDFDocument pdfDoucument) {
		this.pagenum = num;
		this.pdfDoucument = pdfDoucument;
	}

	@Override
	public void run() {
		pdfDoucument.openPage(pagenum);
	}

}
