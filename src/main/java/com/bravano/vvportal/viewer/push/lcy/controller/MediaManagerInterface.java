/*
 * Base for the viewer's media managers: it holds the link and audio entities for the page or pages
 * on screen and declares the lifecycle and touch hooks that subclasses implement.
 * prepareChangePageMedia records a read, empties the lists, refills them from DownloadDao, and
 * then posts a message. handleMessage then calls changePageMedia on the handler's thread. In
 * landscape, lastPageNo and nowPageNo are merged, left page first. Each link then gets its display
 * setting and is sorted into category lists by showType and eventType. Clearing also deletes
 * cached audio files, except the one last played.
 */
package com.bravano.vvportal.viewer.push.lcy.controller;

import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.download.tool.DownloadDao;
import com.bravano.vvportal.viewer.linkentity.LinkSetting;
import com.bravano.vvportal.viewer.push.common.ViewerState;
import com.bravano.vvportal.viewer.push.glrich.GLRichActivity;
import com.bravano.vvportal.viewer.push.glrich.GLRichRenderer;
import com.bravano.vvportal.viewer.push.lcy.entity.MediaBaseEntity;
import com.bravano.vvportal.viewer.push.lcy.entity.MediaLink;
import com.bravano.vvportal.viewer.push.lcy.model.MediaPlayerModel;
import com.bravano.vvportal.viewer.push.lcy.ui.PageLinkMusicBox;
import com.bravano.vvportal.viewer.push.lcy.util.ConstantsSelf;
import com.bravano.vvportal.viewer.util.CommonUtils;
import com.bravano.vvportal.worker.dbworker.WorkerDatabase;

import java.io.File;
import java.util.ArrayList;

public abstract class MediaManagerInterface implements Handler.Callback {
	
	public MediaBaseEntity currentPlayMeidaData;//正在播放音频的缓存等
	
	public ArrayList<MediaBaseEntity> orderAudioArray = null;// 框音频（eventType为2）
	public ArrayList<MediaBaseEntity> imageAudioArray = null;// 图片音频
	public ArrayList<MediaBaseEntity> linkAudioArray = null;// 链接标记的音频

	/**
	 * All these lists stay null until the first clearMediaData runs, so subclasses see null before
	 * the first prepareChangePageMedia.
	 */
	protected ArrayList<MediaBaseEntity> bookBgmAudioArray = null;// 书背景音乐
	protected ArrayList<MediaBaseEntity> pageBgmAudioArray = null;// 页背景音乐
	protected ArrayList<MediaBaseEntity> pageImageAudioList = null;// 图片音频
	protected ArrayList<MediaBaseEntity> pageAllLinkList = null;// 缓存页面所有link对象
	
	public int audioPlayMode = 0;
	/**
	 * 当前点击的音频出发点 框 图片 连接
	 */
	public int playAudioLinkIndex;

	/**
	 * The Handler binds to the Looper of the thread that constructs the manager, so
	 * changePageMedia runs there even when prepareChangePageMedia is called from another thread.
	 */
	private Handler mHandler=new Handler(this);// 在主线程触发页面媒体切换

	// 音频缓存目录
	private File cacheDir = MyApplication.instance.getCacheDir();
	

	public MediaManagerInterface() {
		
	}
	
	public abstract void init(GLRichActivity activity,
			GLRichRenderer glRichRenderer, RelativeLayout mainRootLayout,
			ImageButton ib_FlashControl, ImageButton NLLSImageButton,
			ImageButton ib_LINK, PageLinkMusicBox lm, ViewerState viewerState);

	/**
	 * This is a no-op by default, so subclasses override it only when they hold sources that need
	 * releasing.
	 */
	public void clearDataSource() {}

	public abstract boolean playMusicForClick(MotionEvent e);

	public abstract void changePageMedia();

	public abstract void pauseEmbedVideo();

	public abstract void showAnimAudioRect();

	public abstract void hideAnimAudioRect();

	public abstract void showLink();

	public abstract void onScreenChange(Configuration newConfig,
			GLRichRenderer glRichRenderer, RelativeLayout mainRootLayout,
			ImageButton ib_FlashControl, ImageButton NLLSImageButton,
			ImageButton ib_LINK, PageLinkMusicBox lm);
	
	/**
	 * 应用回到活动状态
	 */
	public abstract void onResume() ;

	/**
	 * 应用退出到后台
	 */
	public abstract void onPause();

	/**
	 * 应用结束前
	 */
	public abstract void onDestory();

	public abstract void screenOff();

	public abstract void screenOn();
	
	public abstract void playOneLink(MediaLink mLinkEntity) ;
	
public void changeAudioPlayMode(int mAudioPlayMode){
	this.audioPlayMode = mAudioPlayMode;
}
	
	/**
	 * 收到消息后切换页面媒体
	 */
	@Override
	public boolean handleMessage(Message msg) {
		// Returning false marks the message as not consumed, so the Handler's own handleMessage
		// also runs; a plain Handler does nothing there.
		changePageMedia();
		return false;
	}
	
	/**
	 * 准备本页媒体数据，完成后通知切换页面媒体
	 */
	public synchronized void prepareChangePageMedia() {
		// 插入新页阅读记录
		WorkerDatabase.insertReadRecord(ConstantsSelf.bookId, ConstantsSelf.nowPageNo);
		// 清空旧的配置
		clearMediaData();
		// 全新配置数据
		fillMediaData();
		
		//通知本次媒体操作可以开始了
		mHandler.sendEmptyMessage(0);
	}
	
	/**
	 * 加载所有需要用的资源和数据存在内存中
	 */
	private void fillMediaData() {
		/**填充所有link信息**/
		if (!ConstantsSelf.isLand) {
			// In portrait only nowPageNo is loaded, and an invalid page leaves both lists empty.
			if(checkValidPage(ConstantsSelf.nowPageNo)){
				getAllLinkInfoByPageNo(ConstantsSelf.nowPageNo, this.pageAllLinkList);
				getPageBgmByPageNo(ConstantsSelf.nowPageNo, this.pageBgmAudioArray);
			}
		} else {
			// Temporary lists keep the merged order fixed as left page (lastPageNo) entries first,
			// then right page (nowPageNo) entries.
			ArrayList<MediaBaseEntity> tmpLeftArr = new ArrayList<MediaBaseEntity>();
			ArrayList<MediaBaseEntity> tmpRightArr = new ArrayList<MediaBaseEntity>();
			ArrayList<MediaBaseEntity> tmpBgmLeftArr = new ArrayList<MediaBaseEntity>();
			ArrayList<MediaBaseEntity> tmpBgmRightArr = new ArrayList<MediaBaseEntity>();
			
			if(checkValidPage(ConstantsSelf.lastPageNo)){
				getAllLinkInfoByPageNo(ConstantsSelf.lastPageNo, tmpLeftArr);
				getPageBgmByPageNo(ConstantsSelf.lastPageNo, tmpBgmLeftArr);
			}
			
			// When both numbers name the same page, it is loaded once, so its links and music are
			// not duplicated.
			if (ConstantsSelf.lastPageNo != ConstantsSelf.nowPageNo) {
				if(checkValidPage(ConstantsSelf.nowPageNo)){
					getAllLinkInfoByPageNo(ConstantsSelf.nowPageNo, tmpRightArr);
					getPageBgmByPageNo(ConstantsSelf.nowPageNo, tmpBgmRightArr);
				}
			}

			this.pageAllLinkList.addAll(tmpLeftArr);
			this.pageAllLinkList.addAll(tmpRightArr);
			this.pageBgmAudioArray.addAll(tmpBgmLeftArr);
			this.pageBgmAudioArray.addAll(tmpBgmRightArr);
		}
		// the open book's background music
		this.bookBgmAudioArray.clear();
		// This list is cleared here rather than in clearMediaData, and it receives at most one
		// entity.
		getBookBgm(this.bookBgmAudioArray);

		/**关联link信息和形状信息**/
		for(MediaBaseEntity linkInfo:pageAllLinkList){
			// Each entity is changed in place, and getSettingByLink maps its showType to a shared
			// format.
			linkInfo.linkShowSeting = getSettingByLink(linkInfo);
		}
		
		
		/**取得分类数据**/
		getRectAudioLinkInfo(pageAllLinkList, orderAudioArray);
		// The three categories do not overlap. For example, showType 4 with eventType 3 goes only
		// to imageAudioArray, and eventType 2 goes only to orderAudioArray. Links matching none of
		// these rules appear only in pageAllLinkList.
		getImageAudioLinkInfo(pageAllLinkList, imageAudioArray);
		getLinkAudioLinkInfo(pageAllLinkList, linkAudioArray);
	}

	/**
	 * A page is valid only if it lies between 1 and pdfTotalpages, lies below bookFreePages in
	 * free-read mode, and has an image on disk. For example, with bookFreePages 5 in free-read
	 * mode, pages 1 to 4 can pass and page 5 is rejected.
	 */
	private boolean checkValidPage(int pageNo){
		boolean isValid = false;
		if (pageNo <= 0 || pageNo > ConstantsSelf.pdfTotalpages) {
			
		} else if (ConstantsSelf.isFreeRead && pageNo >= ConstantsSelf.bookFreePages) {
			
		} else if (CommonUtils.imageExists(ConstantsSelf.bookId, pageNo)) {
				isValid = true;
		}
		return isValid;
	}

	/**
	 * 清空媒体数据，删除缓存文件，仅保留最后一个播放过的音频
	 */
	private void clearMediaData() {
		// Existing lists are cleared in place rather than replaced, so any reference to them held
		// elsewhere sees the emptied list.
		if (orderAudioArray != null) {
			orderAudioArray.clear();
		} else {
			orderAudioArray = new ArrayList<MediaBaseEntity>();
		}

		if (pageImageAudioList != null) {
			pageImageAudioList.clear();
		} else {
			pageImageAudioList = new ArrayList<MediaBaseEntity>();
		}

		if (imageAudioArray != null) {
			imageAudioArray.clear();
		} else {
			imageAudioArray = new ArrayList<MediaBaseEntity>();
		}

		if (pageBgmAudioArray != null) {
			pageBgmAudioArray.clear();
		} else {
			pageBgmAudioArray = new ArrayList<MediaBaseEntity>();
		}
		if (linkAudioArray != null) {
			linkAudioArray.clear();
		} else {
			linkAudioArray = new ArrayList<MediaBaseEntity>();
		}

		if (pageAllLinkList != null) {
			pageAllLinkList.clear();
		} else {
			pageAllLinkList = new ArrayList<MediaBaseEntity>();
		}
		// The book list is only created here, never cleared; fillMediaData clears it.
		if (this.bookBgmAudioArray == null) {
			this.bookBgmAudioArray = new ArrayList<MediaBaseEntity>();
		}
		String nowAudioCachePath = MediaPlayerModel.getInstance().lastAudioCachePath;
		File[] fs = cacheDir.listFiles();
		for (File file : fs) {
			
			// With no last-played path, every file in the cache directory is deleted.
			if (nowAudioCachePath == null) {// 没有cache媒体，删光
				
			} else {
				// The file is kept only when its absolute path exactly equals the stored string.
				if (file.getAbsolutePath().equals(nowAudioCachePath)) {// 最后播放过的媒体，不删
					continue;
				}
			}
			if(file.exists()){
				// The file is renamed with a "_delete" suffix before the renamed file is
				// deleted.
				File deleteFile = new File(file.getAbsolutePath()+"_delete");
				file.renameTo(deleteFile);
				deleteFile.delete();
			}
		}
	}
	

	/**
	 * The mapping is showType 1 to 1, 2 to 2, 4 to 3, and any other value to 0, which is then
	 * passed to ConstantsSelf.getLinkFormat.
	 */
	private LinkSetting getSettingByLink(MediaBaseEntity mMediaEntiry) {
		int linkFormat = 0;
		if(mMediaEntiry.showType == 1){
			linkFormat = 1;
		}else if(mMediaEntiry.showType == 2){
			linkFormat = 2;
		}else if(mMediaEntiry.showType == 4){
			linkFormat = 3;
		}
		return ConstantsSelf.getLinkFormat(linkFormat);
	}

	/**
	 * The DAO returns at most one book entity, and a null result leaves the list untouched.
	 */
	private void getBookBgm(ArrayList<MediaBaseEntity> bgmArray) {
		MediaBaseEntity nowPageBgmEntity = DownloadDao.getInstance()
				.selectBookBgm(ConstantsSelf.bookId);
		if (nowPageBgmEntity != null) {
			bgmArray.add(nowPageBgmEntity);
		}
	}
	
	/**
	 * A page with no background music adds nothing, so the list may stay empty.
	 */
	private void getPageBgmByPageNo(int pageNo,
			ArrayList<MediaBaseEntity> bgmArray) {
		MediaBaseEntity nowPageBgmEntity = DownloadDao.getInstance()
				.selectPageBgm(ConstantsSelf.bookId, pageNo);
		if (nowPageBgmEntity != null) {
			bgmArray.add(nowPageBgmEntity);
		}	
	}

	private void getAllLinkInfoByPageNo(int pageNo, ArrayList<MediaBaseEntity> baseArray){
		// Page numbers of 0 or below are skipped, even though callers already check them through
		// checkValidPage.
		if (pageNo > 0) {
			ArrayList<MediaBaseEntity> pageAllLink = DownloadDao.getInstance()
					.selectBookLinkData(ConstantsSelf.bookId, pageNo);
			// 位置数据按百万分之一存储，换算为比例
			for (MediaBaseEntity linkInfo : pageAllLink) {
				// The entity from the DAO is changed in place. For example, a stored positionX of
				// 250000 becomes 0.25.
				linkInfo.positionX = linkInfo.positionX / 1E06F;
				linkInfo.positionY = linkInfo.positionY / 1E06F;
				linkInfo.positionW = linkInfo.positionW / 1E06F;
				linkInfo.positionH = linkInfo.positionH / 1E06F;
				baseArray.add(linkInfo);
			}
		}
	}
	
	private void getRectAudioLinkInfo(ArrayList<MediaBaseEntity> allLinkArray,
			ArrayList<MediaBaseEntity> rectLinkArray) {
		for (MediaBaseEntity linkInfo : allLinkArray) {
			if (linkInfo.eventType == 2) {// 点击播放
				rectLinkArray.add(linkInfo);
			}
		}
	}
	
	private void getImageAudioLinkInfo(ArrayList<MediaBaseEntity> allLinkArray,
			ArrayList<MediaBaseEntity> imageLinkArray) {
		for (MediaBaseEntity linkInfo : allLinkArray) {
			if (linkInfo.showType == 4 && linkInfo.eventType == 3) {// 触摸播放
				imageLinkArray.add(linkInfo);
			}
		}
	}
	
	private void getLinkAudioLinkInfo(ArrayList<MediaBaseEntity> allLinkArray,
			ArrayList<MediaBaseEntity> rectLinkArray) {
		for (MediaBaseEntity linkInfo : allLinkArray) {
			if (linkInfo.showType == 1 && linkInfo.eventType == 3) {// 触摸播放并且显示
				rectLinkArray.add(linkInfo);
			}
		}
	}
}
