/*
 * Keeps the one process-wide record of which media entity's audio list is playing and at which
 * index. setAudioLinkParam must come before startPlayAudio or nextUrlPlaying, whose log lines read
 * mediaModelObj. Each track is played by starting MediaPlayerService with the entity and index.
 * audioUrlPlayEnd advances the index, and once it leaves the list
 * MediaManager.audioLinkPlayFinished is called. Pause and progress or volume changes go out as
 * local broadcasts instead of touching the player.
 */
package com.bravano.vvportal.viewer.push.lcy.model;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.LogTool;
import com.bravano.vvportal.viewer.push.lcy.controller.MediaManager;
import com.bravano.vvportal.viewer.push.lcy.entity.MediaBaseEntity;

/**
 * 音频播放器
 * 播放对象
 */
public class MediaPlayerModel {
	//音频播放对象
	public MediaPlayer audioPlayer;
	//播放对象
	public MediaBaseEntity mediaModelObj;
	//播放的下标值
	public int urlIndex;
	//音量
	private float volume = 1.0f;
	/**
	 * nextUrlPlaying removes its messages with what 0 before switching tracks.
	 */
	public Handler audioHandler;
	//最后一次缓存的路径
	public String lastAudioCachePath;


	//这里定义为单例
	private volatile static MediaPlayerModel instance = null;
	private MediaPlayerModel(){}

	/**
	 * Double-checked locking; volatile makes the constructed instance visible to other threads
	 * before they skip the lock.
	 */
	public static MediaPlayerModel getInstance() {
		if (instance == null) {
			synchronized (MediaPlayerModel.class) {
				 if (instance == null) {
					 instance = new MediaPlayerModel();
				 }
			}
		}
		
		return instance;
	}
	
	/**
	 * 音频播放
	 * 设置参数
	 * @param mediaObj
	 */
    public void setAudioLinkParam(MediaBaseEntity mediaObj) {

    	this.mediaModelObj = mediaObj;
    	this.urlIndex = 0;
    }

	/**
	 * 音频播放
	 * 开始播放
	 */
	public void startPlayAudio(){
		//从头开始
    	urlIndex = 0;
    	LogTool.logMedia(">>>开始播放 fun startPlayAudio() objId=" + mediaModelObj.objId + " urlIndex= " + urlIndex);
    	//播放
    	playAudioWithUrlIndex(urlIndex);
	}

	/**
	 * 音频播放
	 * 播放下一首
	 */
	public void nextUrlPlaying() {
		//暂停当前播放器
        if (isAudioPlaying()) {
        	LogTool.logMedia(">>> pause and Next");
        	if (audioHandler != null) {
				//移除计时
				audioHandler.removeMessages(0);
			}
        	if (audioPlayer != null) {
				//暂停播放
				audioPlayer.pause();
				//重置
				audioPlayer.reset();
			}
        }
    	// Wraps past the end: with three URLs, index 2 goes to 3 and back to 0, so a manual next
    	// never ends the list.
    	urlIndex ++;
    	//用户点击下一个
    	if (mediaModelObj != null && mediaModelObj.eventAudioUrlArray != null && urlIndex >= mediaModelObj.eventAudioUrlArray.size()) {
    		//从头开始播放
    		urlIndex = 0;
		}
    	LogTool.logMedia(">>>用户下一首 fun nextUrlPlaying() objId=" + mediaModelObj.objId + " urlIndex= " + urlIndex);
    	//播放
    	playAudioWithUrlIndex(urlIndex);
	}

	public void pauseAudioPlay(){
		Intent i =new Intent("audioPlayPause");
		BroadcastTool.sendLocalBroadcast(i);
	}

	/**
	 * 音频播放
	 * urlIndex开始播放
	 */
	private void playAudioWithUrlIndex(int urlIdx) {
		this.urlIndex = urlIdx;

		//下标有效时通过服务播放，否则视为播放完成
		if (mediaModelObj != null && mediaModelObj.eventAudioUrlArray != null && urlIndex > -1 && urlIndex < mediaModelObj.eventAudioUrlArray.size()) {
			//方向右播放动画
			MediaManager.getInstance().showAnimAudioRect();
			//开始播放
			startMediaPlayerServer();
			
		}
		else {
			//播放完成
			//对象中链接播放完成
			LogTool.logMedia(">>>完成 fun playAudioWithUrlIndex() objId=" + mediaModelObj.objId + " urlIndex= " + urlIndex);
			MediaManager.getInstance().audioLinkPlayFinished(mediaModelObj);
		}
	}

	/**
	 * 音频播放
	 *  是否播放中
	 */
	public boolean isAudioPlaying(){
		boolean isPlaying = false;
		if (audioPlayer != null) {
			isPlaying = audioPlayer.isPlaying();
		}
		return isPlaying;
	}

	/**
	 * 音频播放
	 * 更改播放进度、声音
	 * @param currentTime
	 * @param volume
	 */
	public void changeProgressAndVolumePlay(int currentTime,float volume){
		// The values travel only in the broadcast extras audioCurrentTime and audioVolume.
		Intent intent = new Intent("audichangeprogressvolumeplay");
		intent.putExtra("audioCurrentTime", currentTime);
		intent.putExtra("audioVolume", volume);
		BroadcastTool.sendLocalBroadcast(intent);
	}

	/**
	 * 音频播放
	 * 播放失败
	 */
	public void audioPlayError(){
		MediaManager.getInstance().changeAudioPlayMode(0);
	}

	/**
	 * 音频播放
	 * 播放完成
	 * @param objId
	 */
	public void audioUrlPlayEnd(int objId){
		// End events for any other objId are ignored; for the current one, index 2 of a three-item
		// list becomes 3 and ends the list.
		if (mediaModelObj.objId == objId) {
			urlIndex ++;
			LogTool.logMedia(">>>url播放完成 fun audioUrlPlayEnd() objId" + objId + "  urlIndex= " + urlIndex);
			//开始播放
			playAudioWithUrlIndex(urlIndex);
		}
		
	}

	/**
	 * 音频播放
	 * 音频播放
	 */
	private void startMediaPlayerServer(){
		// A null entity is reported as a failure through changeAudioPlayMode(0) instead of
		// starting the service.
		if (mediaModelObj != null) {
		Intent i = new Intent(MyApplication.instance, MediaPlayerService.class);
		i.putExtra("audioEntiry", mediaModelObj);
		i.putExtra("audioUrlIndex", urlIndex);
		MyApplication.instance.startService(i);
		}else {
			//播放失败
			audioPlayError();
		}
	}

}
