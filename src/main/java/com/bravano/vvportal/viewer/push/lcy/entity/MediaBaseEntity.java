/*
 * Serializable description of one media hotspot on a page: what it plays or opens, how its label
 * or image is shown, and its frame. MediaPlayerModel passes it whole as an Intent extra.
 */
package com.bravano.vvportal.viewer.push.lcy.entity;

import com.bravano.vvportal.viewer.linkentity.LinkSetting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class MediaBaseEntity implements Serializable{

	public int objId;//唯一的id
	public int pageNo;
	public int eventType;//0:远程地址，1：本地文件文件
	public String eventFilePath;
	public int eventAudioOrder;
	public String eventValue;

	public int showType; //0: 显示文字，1：显示图片
	public String showFilePath; //显示图片路径
	public String showValue;//当showType为0时，显示的文本信息，当showType为1时，无意义
	public String showFontColor;
	public int showFontSize;					//show字体大小 0,1,2,3
	public String eventFontColor;							//event字体颜色
	public int eventFontSize;								//event字体大小 0,1,2,3
	
	public float positionX;
	public float positionY;
	public float positionW;
	public float positionH;
	
    /**
     * Audio list that MediaPlayerModel walks by urlIndex.
     */
    public ArrayList<HashMap> eventAudioUrlArray;
	
	public LinkSetting linkShowSeting;
	
	public String mediaDecryptKey;

}
