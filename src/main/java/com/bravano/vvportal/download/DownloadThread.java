/*
 * Downloads every pending file of one book on its own thread, resuming partial files and letting
 * PDF pages or media be fetched out of turn. run() loads the book's pending files and loops:
 * initBookFileDownloadInfo picks the next file from the PDF jump list, then the media jump list,
 * then the head of the main list. downloadFile streams that file into a .temp file with an HTTP
 * Range request, and handDownloadFile post-processes it, marks it done and drops it from the main
 * list. Other threads steer the loop through stopDownload, pdfFileJump and mediaFileJump, which
 * set the isStop and isJump flags that the streaming loop checks after every buffer.
 */
package com.bravano.vvportal.download;

import com.SafetyFile.FDCDocument;
import com.SafetyFile.FRCDocument;
import com.SafetyFile.S_USERMAP_R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.download.tool.DownloadDBTool;
import com.bravano.vvportal.download.tool.DownloadDao;
import com.bravano.vvportal.download.tool.DownloadTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.tools.LogTool;
import com.bravano.vvportal.tools.MD5;
import com.bravano.vvportal.viewer.linkentity.BookDownloadInfo;
import com.bravano.vvportal.viewer.linkentity.BookFileDownloadInfo;
import com.bravano.vvportal.viewer.linkentity.BookInfo;
import com.bravano.vvportal.viewer.push.lcy.divide.PdfAnalytical;
import com.bravano.vvportal.viewer.push.lcy.util.MyUtil;
import com.bravano.vvportal.viewer.util.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

public class DownloadThread extends Thread {
	
	private static final int CONNECT_TIMEOUT = 30000; //超时（30秒）
	private static final int READ_TIMEOUT = 60000; //超时（60秒）
	
	/**
	 * Created lazily by analysisPDF on its first decrypted PDF and then reused for the rest of
	 * this thread's work.
	 */
	private PdfAnalytical mPdfAnalytical;
	private BookDownloadInfo downloadInfo;
	/**
	 * Filled in run(); the head entry stays in place until handDownloadFile removes it, so an
	 * interrupted file is picked again on the next pass.
	 */
	private ArrayList<BookFileDownloadInfo> allDownloadFile = new ArrayList<BookFileDownloadInfo>();
	/**
	 * Each jump call replaces this list outright, so a newer jump drops whatever entries an
	 * earlier jump left unfetched.
	 */
	private ArrayList<BookFileDownloadInfo> pdfJumpArr = new ArrayList<BookFileDownloadInfo>();
	private ArrayList<BookFileDownloadInfo> mediaJumpArr = new ArrayList<BookFileDownloadInfo>();
	/**
	 * Starts true and only run() sets it to false, so stopDownload before start has no lasting
	 * effect; the loop in run() and the buffer loop in downloadFile both poll it.
	 */
	private boolean isStop = true;
	/**
	 * Set by the jump methods to break off the file being streamed, and cleared once a jump file
	 * is taken or the interrupted file is abandoned.
	 */
	private boolean isJump = false;
	private int jumpType;
	//jumpType赋值说明
	//0：正常下载     1:跳转pdf     2:跳转media
	
	public DownloadThread(BookDownloadInfo info) {
		downloadInfo = info;
		jumpType = 0;
	}
	
	public BookDownloadInfo getBookDownloadItem() {
		return downloadInfo;
	}				
	
	public void stopDownload() {
		isStop = true;
	}
	
	/**
	 * Called on finish and on error; downloadInfo becomes null, so this object cannot be run again
	 * afterwards.
	 */
	private void setVariableDefault() {
		isStop = true;
		isJump = false;
		downloadInfo = null;
		jumpType = 0;
	}
	
	/**
	 * Synchronized with initBookFileDownloadInfo so that the download thread never reads a
	 * half-replaced jump list; isJump makes the current transfer stop at its next buffer.
	 */
	public synchronized void pdfFileJump(int bookId, ArrayList pageArr, int pageNo) throws SQLException {
		LogTool.logDown("书籍_PDF_Jump: Start: bookId=" + bookId + ",page=" + pageArr);
		
		jumpType = 0;
		isJump = true;
		
		// 获取需要跳转的文件列表
		ArrayList<BookFileDownloadInfo> tmpPdfArr = DownloadDao.getInstance().getPdfJumpFile(bookId, pageArr);
		
		//记录当前的页码
		for(BookFileDownloadInfo info : tmpPdfArr) {
			// Kept on each file so that sendJumpFinish can report which page the jump was made
			// for.
			info.jumpPageNo = pageNo;
			LogTool.logDown("插队的PDF文件  type=" + info.fileType + " pageNo=" + info.pageNo);
		}
		
		//加入跳转队列
		pdfJumpArr = tmpPdfArr;
	}
	
	/**
	 * Same pattern as pdfFileJump, but the files come from the media id and carry the link id and
	 * event type that sendJumpFinish passes on.
	 */
	public synchronized void mediaFileJump(int bookId, int linkId, int eventType, int mediaId, int orderNum) throws SQLException {
		LogTool.logDown("插队media，bookId：" + bookId + ",linkid:" + linkId + ",mediaId:" + mediaId + ",orderNum:" + orderNum);
		
		jumpType = 0;
		isJump = true;
		
		// 获取需要跳转的文件列表
		ArrayList<BookFileDownloadInfo> tmpArr = DownloadDao.getInstance().getMediaJumpFile(bookId, mediaId);
		
		for(int i = 0;i < tmpArr.size();i++) {
			//linkid
			BookFileDownloadInfo info = tmpArr.get(i);
			info.linkId = linkId;
			info.linkEventType = eventType;
		}

		//加入跳转队列
		mediaJumpArr = tmpArr;
	}
	
	/**
	 * Priority is PDF jumps, then media jumps, then the main list; jump entries are removed at
	 * once, main-list entries only later. jumpType becomes 1 or 2 only when the last entry of a
	 * jump list is taken: with three PDF jump files it stays 0 for the first two, and the third
	 * sets jumpType to 1, so only the final file triggers the jump-finished notice. Returns null
	 * when all three lists are empty.
	 */
	private synchronized BookFileDownloadInfo initBookFileDownloadInfo() {
		BookFileDownloadInfo bookFileDownloadInfo = null;
		int pdfJumpSize = pdfJumpArr.size();
		int mediaJumpSize = mediaJumpArr.size();
		int fileSize = allDownloadFile.size();
		if (pdfJumpSize != 0) {
			bookFileDownloadInfo = pdfJumpArr.remove(0);
			isJump = false;
			if (pdfJumpSize == 1) {
				jumpType = 1;
			}
		} else if(mediaJumpSize != 0) {
			bookFileDownloadInfo = mediaJumpArr.remove(0);
			isJump = false;
			if (mediaJumpSize == 1) {
				jumpType = 2;
			}
		} else if (fileSize != 0) {
			bookFileDownloadInfo = allDownloadFile.get(0);
			jumpType = 0;
		} 
		return bookFileDownloadInfo;
	}
	
	/**
	 * Types 4, 5 and 6 are fetched from a URL with ".crypt" appended; the local name stays
	 * unchanged.
	 */
	private String setFileUrl(BookFileDownloadInfo bookFileDownloadInfo, String fileUrlPath) {
		return  (bookFileDownloadInfo.fileType == 4
                || bookFileDownloadInfo.fileType == 5
                || bookFileDownloadInfo.fileType == 6) ? fileUrlPath + ".crypt" : fileUrlPath;
	}
	
	/**
	 * For example a base path ending in "p1" with type 3 becomes "p1.pa"; types other than 1, 2
	 * and 3 keep the base path.
	 */
	private String setFileSavePath(BookFileDownloadInfo bookFileDownloadInfo, String fileSavePath) {
		if (bookFileDownloadInfo.fileType == 1) {
            fileSavePath += ".zip";
        } else if (bookFileDownloadInfo.fileType == 3) {
            fileSavePath += ".pa";
        } else if (bookFileDownloadInfo.fileType == 2) {
        	fileSavePath += ".pb";
        }
		return fileSavePath;
	}
	
	@Override
	public void run() {
		LogTool.logDown("开始下载：" + downloadInfo.bookId);
		SQLiteDatabase db;
		boolean isExists; // 文件是否之前存在
		BookFileDownloadInfo bookFileDownloadInfo;
		isStop = false;
		
		// The database stays open for the whole loop and is closed in the finally block on every
		// exit, including the early returns.
		db = DownloadDBTool.getInstance().openDatabase();
		try {
			allDownloadFile = DownloadDao.getInstance().getAllDownloadFile(db, downloadInfo.bookId);
			
			if (allDownloadFile.isEmpty()) {
				// 所有文件下载完毕
				downloadBookFinish(db);
				return;
			}
			
			// A book at 0 percent is first stored as 1 percent, presumably so that the record
			// counts as started.
			if(downloadInfo.pdfProgress == 0) {
				DownloadDao.getInstance().changeBookDownloadProgress(downloadInfo.bookId, downloadInfo.memberId, 1);
			}
			
			DownloadManager.getInstance().changeStatusSendBroadStart(db, downloadInfo.bookId, downloadInfo.memberId);
			
			while (!isStop) {
				// The lock is held for a whole file, download included, so anything else
				// synchronized on deleteLock waits until the current file is done.
				synchronized (DownloadManager.getInstance().deleteLock) {
					jumpType = 0;
					bookFileDownloadInfo = initBookFileDownloadInfo();
					
					if(bookFileDownloadInfo != null) {
						String fileSavePath = getFileSavePath(bookFileDownloadInfo);
						File saveFile = new File(fileSavePath);
						isExists = saveFile.exists();
						if (!isExists) {
							//本地文件不存在时，下载文件
							FileTool.checkDir(fileSavePath);
							downloadFile(db, bookFileDownloadInfo, fileSavePath, saveFile);
							
							// Proceed if the file was renamed into place, or if the transfer ended
							// without a stop or a jump. Otherwise the partial .temp file is kept
							// for a later resume and the loop goes round again: on a stop it
							// exits, and on a jump initBookFileDownloadInfo now returns the jump
							// file.
							if (saveFile.exists() || (!isStop && !isJump)) {
								wetherUpdateProgress(db, bookFileDownloadInfo.fileSize);
							} else {
								if (isStop) {
									LogTool.logDown("停止，当前下载文件结束，开始下一个文件循环");
								} else {
									LogTool.logDown("插队，当前下载文件结束，开始下一个文件循环");
								}
								isJump = false;
								continue;
							}
						} else {
							// An already present file adds no bytes, but the stored progress may
							// still have moved, so it is re-read with offset 0.
							wetherUpdateProgress(db, 0);
						}
						handDownloadFile(bookFileDownloadInfo, fileSavePath, isExists);
						
					} else {
						downloadBookFinish(db);
						return;
					}
				}
			}
			
			LogTool.logDown(downloadInfo.bookId + "线程停止！！！");
			
		} catch (Exception e) {
			LogTool.logE(e);
			DownloadManager.getInstance().SendBroadError(downloadInfo.bookId);
			DownloadManager.getInstance().stopDownloadBookById(downloadInfo.bookId, downloadInfo.memberId);
			setVariableDefault();
		} finally {
			DownloadDBTool.getInstance().closeDatabase();
		}
		
	}

	private void downloadBookFinish(SQLiteDatabase db) throws SQLException {
		DownloadManager.getInstance().finishDownloadBook(db, downloadInfo);
		setVariableDefault();
	}

	private String getFileSavePath(BookFileDownloadInfo bookFileDownloadInfo) {
		String fileSavePath = DownloadTool.getFileLocalPath(bookFileDownloadInfo.bookId, bookFileDownloadInfo.fileLocalPath);
		fileSavePath = setFileSavePath(bookFileDownloadInfo, fileSavePath);
		return fileSavePath;
	}

	/**
	 * Asks the DAO for the book's percentage, with offset as the bytes of the current file not yet
	 * recorded. The value only ever rises: a lower or equal result is ignored, and anything above
	 * 100 is stored as 100.
	 */
	private void wetherUpdateProgress(SQLiteDatabase db, long offset) throws SQLException {
		
		int downloadProgress = (int) DownloadDao.getInstance().getDownloadProgress(db, downloadInfo.bookId, offset);
		if (downloadProgress > downloadInfo.pdfProgress) {
			LogTool.logDown(downloadInfo.bookId + "发送进度："+ downloadProgress+"_原进度：" + downloadInfo.pdfProgress);
			
			if(downloadProgress > 100) {
				downloadProgress = 100;
			}
			
			downloadInfo.pdfProgress = downloadProgress;

			DownloadManager.getInstance().updateProgress(db, downloadInfo.bookId, downloadInfo.memberId, downloadProgress);
		}
	}

	private void downloadFile(SQLiteDatabase db, BookFileDownloadInfo bookFileDownloadInfo, String fileSavePath,
			File saveFile) throws IOException {
		long filePosition; // 文件下载的开始位置
		InputStream is = null;
		RandomAccessFile raf = null;
		HttpURLConnection connection = null;
		
		try {
			boolean checkProgress = false;
			long progressCurSize = 0L;
			
			// Total media size of the book, which is used only to space out the progress updates
			// below.
			long totalSize = DownloadDao.getInstance().getMediaSize(db, downloadInfo.bookId);
			String fileUrl = getFileUrl(bookFileDownloadInfo);
			
			//文件的临时存储位置
			File tempFile = new File(fileSavePath + ".temp");
			URL mUrl = new URL(fileUrl);
			
			filePosition = getFileStartPosition(tempFile);
			
			// Checked before connecting so that a stop or jump raised during setup opens no
			// connection; the existing .temp file is left for resuming.
			if (isStop || isJump) {
				// 如果停止，则直接返回
				if (isStop) {
					LogTool.logDown(downloadInfo.bookId + "停止，从正在下载的文件跳出");
				} else {
					LogTool.logDown(downloadInfo.bookId + "插队，从正在下载的文件跳出");
				}
				return;
			}
			
			connection = getHttpURLConnection(mUrl, filePosition);
			
			is = connection.getInputStream();
			raf = getRandomAccessFile(tempFile, filePosition);
			
			checkProgress = isCheckProgress(bookFileDownloadInfo);
			
            byte[] buffer = new byte[8192];
            int length;
            // One progress update per fiftieth of the book's total: with 5,000,000 bytes an update
            // follows every 100,000 bytes streamed. If the total is under 50 bytes the step is 0
            // and every buffer triggers an update.
            long progressNeedSize = totalSize/50L;
            while ((length = is.read(buffer)) != -1) {
                raf.write(buffer, 0, length);
                
                // Only file types 4 to 7 report progress while streaming; other types count toward
                // progress once the file is complete.
                if (checkProgress) {
	                filePosition += length;
	                progressCurSize += length;
	                
	                if(progressCurSize >= progressNeedSize) {
						wetherUpdateProgress(db, filePosition);
	                	progressCurSize = 0;
	                }
                }
                
                if (isStop || isJump) {
    				// 如果停止，则直接返回
    				if (isStop) {
    					LogTool.logDown(downloadInfo.bookId + "停止，从正在下载的文件跳出");
    				} else {
    					LogTool.logDown(downloadInfo.bookId + "插队，从正在下载的文件跳出");
    				}
    				return;
    			}
            }
            
            // Only a complete stream reaches the rename; every early return leaves the data in
            // .temp.
            tempFile.renameTo(saveFile);
			
		} catch (IOException e) {
			//抛出IOException异常，在run()中进行捕捉
			throw new IOException("fail to download file",e);
			
		} catch (Exception e) {
			//抛出Exception异常，在run()中进行捕捉
			throw new IOException("fail to download file",e);
		} finally {
			releaseResource(is, raf, connection);
		}
	}
	
	/**
	 * Closes in the order connection, file, stream; each close that throws propagates as an
	 * IOException to run().
	 */
	private void releaseResource(InputStream is, RandomAccessFile raf, HttpURLConnection connection) throws IOException {
		//关闭所有连接
		if (connection != null) {
			connection.disconnect();
		}
		if (raf != null) {
			raf.close();
		}
		if (is != null) {
			is.close();
		}
	}

	private RandomAccessFile getRandomAccessFile(File tempFile,
			long filePosition) throws IOException {
		// "rws" mode makes every write reach the storage device together with the file metadata
		// before write returns, so a resumed download sees what was written.
		RandomAccessFile raf = new RandomAccessFile(tempFile, "rws");
		//设置这次文件下载位置
		raf.seek(filePosition);
		return raf;
	}

	private String getFileUrl(BookFileDownloadInfo bookFileDownloadInfo) {
		String fileUrl = "https://download.example/" + bookFileDownloadInfo.fileUrl;
		fileUrl = setFileUrl(bookFileDownloadInfo, fileUrl);
		return fileUrl;
	}

	private boolean isCheckProgress(BookFileDownloadInfo bookFileDownloadInfo) {
		boolean checkProgress = false;
		if (bookFileDownloadInfo.fileType == 4 || bookFileDownloadInfo.fileType == 5
		    	|| bookFileDownloadInfo.fileType ==6 || bookFileDownloadInfo.fileType ==7) {
			checkProgress = true;
		}
		return checkProgress;
	}

	/**
	 * Resumes one byte before the end of the temp file, so the last stored byte is requested and
	 * written again: a 1,000-byte temp file resumes at position 999. A missing or empty file
	 * starts at 0.
	 */
	private long getFileStartPosition(File tempFile) {
		long startPosition = 0;
		if (tempFile.exists() && tempFile.length() > 0) {
			//获取到临时文件起始位置
			startPosition = tempFile.length() - 1;
		}
		return startPosition;
	}

	private HttpURLConnection getHttpURLConnection(URL mUrl, long filePosition) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) mUrl.openConnection();
		
		//设置连接超时与读取超时
		connection.setConnectTimeout(READ_TIMEOUT);
		connection.setReadTimeout(CONNECT_TIMEOUT);
		
		//设置请求方式
		connection.setRequestMethod("GET");
		
		//允许用户交互
		connection.setAllowUserInteraction(true);
		
		//设置本次下载内容的范围
		StringBuilder mBuilder = new StringBuilder();
		// The open-ended Range "bytes=N-" asks for everything from offset N to the end, matching
		// the seek done in getRandomAccessFile.
		mBuilder.append("bytes=");
		mBuilder.append(filePosition);
		mBuilder.append("-");
		
		connection.setRequestProperty("Range", mBuilder.toString());
		
		//连接
		connection.connect();
		return connection;
	}

	private void handDownloadFile(BookFileDownloadInfo bookFileDownloadInfo, String fileSavePath, boolean isExists)
			throws SQLException {
		LogTool.logDown(downloadInfo.bookId + "文件下载完成处理：" + bookFileDownloadInfo.fileUrl + "_文件是否之前存在：" + isExists);
		// Post-processing runs only for freshly downloaded files; an existing file is only marked
		// done and removed from the queue.
		if (!isExists) {
			if (bookFileDownloadInfo.fileType == 1) {
				// 在下载字体时, 对于文件不存文件本地路径做处理(zip在下载后自动解压)
				String savePathStr = DownloadTool.getFileLocalPath(bookFileDownloadInfo.bookId, bookFileDownloadInfo.fileLocalPath);
				File destFont = new File(savePathStr);
				
				// The archive is unpacked into the path without ".zip" only if that path does not
				// exist yet; an unzip failure is only printed and the file is still marked done.
				if (!destFont.exists()) {
					String destPath = savePathStr;
					try {
						CommonUtils.unzip(savePathStr + ".zip", destPath, "");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (bookFileDownloadInfo.fileType == 2 || bookFileDownloadInfo.fileType == 3) {
				// 在下载pdf时, 对pdf进行解密和排版处理
				analysisPDF(bookFileDownloadInfo);
			}
		}

		DownloadDao.getInstance().changeFileDownloadStatusOk(bookFileDownloadInfo);
		
		//插队文件下载完成时发送通知
		if (jumpType != 0) {
			DownloadManager.getInstance().sendJumpFinish(bookFileDownloadInfo, downloadInfo, jumpType);
		}
		// The finished file leaves the main queue: the head taken by initBookFileDownloadInfo, or
		// for a jump file its equal entry (same page or media), so it is not fetched again.
		allDownloadFile.remove(bookFileDownloadInfo);
		
		DownloadManager.getInstance().startOpenBook(downloadInfo);
	}
	
	/**
	 * Runs only once both halves of a page, .pa and .pb, are present, so the first half to arrive
	 * does nothing and the second triggers the work. The .pa file is recrypted into .repa, which
	 * then drives fileRebirth on the .pb body. The helper files are deleted, the body is renamed
	 * to the plain path, and the page is laid out with the book's font.
	 */
	private void analysisPDF(BookFileDownloadInfo downloadInfo) throws SQLException {
		String pdfFileLocalUrl;
		if(downloadInfo.fileType == 2 || downloadInfo.fileType == 3) {
			
			String fileSavePath = DownloadTool.getFileLocalPath(downloadInfo.bookId, downloadInfo.fileLocalPath);
			
			File pdfFile = new File(fileSavePath);
		
			File pdfBodyFile = new File(fileSavePath + ".pb");
			File pdfauthfile = new File(fileSavePath + ".pa");
			File pdfReauthFile = new File(fileSavePath + ".repa");
			pdfFileLocalUrl = pdfFile.getAbsolutePath();
			if(pdfauthfile.exists() && pdfBodyFile.exists()) {
				//进行文件解密处理
				FRCDocument frc = new FRCDocument();
				
				frc.setReDocFilePath(pdfauthfile.getAbsolutePath());
				frc.setReDocFileOutPath(pdfReauthFile.getAbsolutePath());
				frc.setReDocCreator("examplesoft");
				frc.setDocReDeviceinfo(MyApplication.deviceToken);
				frc.setDocReEnCryptmode('2');
				frc.setReDocCompanyinfo("examplesoft.inc");
				frc.setDefDocReBeginReadTime();
				frc.setDefReDocEndReadTime();
				S_USERMAP_R smyusermap = new S_USERMAP_R();
				smyusermap.setUserName("exampleuser");
				smyusermap.setIsPrint(false);
				smyusermap.setIsDispense(false);
				smyusermap.setIsExtract(true);
				smyusermap.setTime(32535104399L);
				smyusermap.setReadCounts(0);
				ArrayList<S_USERMAP_R> er = new ArrayList<S_USERMAP_R>();
				er.add(smyusermap);
				frc.setDocReUsermap(er);
				frc.reCryptFile();
				frc.freeFileRecrypt();
				
				
				//插排处理
				FDCDocument fdc=new FDCDocument(pdfBodyFile.getAbsolutePath());
				fdc.fileRebirth(pdfReauthFile.getAbsolutePath());
				fdc.freeFildcrypt();
				
				//排版
				if (mPdfAnalytical == null) {
					mPdfAnalytical = new PdfAnalytical(MyApplication.instance);
				}
				// The auth files are deleted only after fileRebirth has used them, and the body is
				// renamed only after both deletions.
				if (pdfauthfile.exists()) {
    				pdfauthfile.delete();
	    		}
				if (pdfReauthFile.exists()) {
    				pdfReauthFile.delete();
	    		}
				
				//重命名排版文件
				pdfBodyFile.renameTo(pdfFile);
		    	
		    	//需要查找该书籍的字体路径
		    	BookInfo bi = DownloadDao.getInstance().getBookInfo(downloadInfo.bookId);
		    	
				// The font's local file name is the MD5 of its URL, which points to where the font
				// zip was unpacked under the book's directory.
				String fontLocalPath = MD5.md5(bi.getBookFontUrl());
				fontLocalPath = DownloadTool.getFileLocalPath(bi.getBookId(), fontLocalPath);
				
				//查找存储地址中的字体
				String fontPath = MyUtil.findFontPath(fontLocalPath);
				
				//进行解析处理
		    	mPdfAnalytical.disposePdf(downloadInfo.bookId, downloadInfo.pageNo, pdfFileLocalUrl, fontPath, "exampleuser", MyApplication.deviceToken, "");
			}
		}
		
	
	}
}
