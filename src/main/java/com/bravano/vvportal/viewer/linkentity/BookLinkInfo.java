/*
 * Plain mutable holder for one active area on a book page. It records which book and page the area
 * belongs to, its rectangle, how it is shown and what happens when it is activated. It also holds
 * font settings for the shown text and the response text, and an audio entry number. There is no
 * constructor and no logic: each field has a getter and setter pair and starts at 0 or null. The
 * setters store values unchecked, so code reading these objects must cope with type codes outside
 * those listed in the field comments.
 */
package com.bravano.vvportal.viewer.linkentity;

public class BookLinkInfo {
    /**
     * 页链接ID
     */
    private int linkId;
    /**
     * 电子书ID
     */
    private int linkBookId;
    /**
     * 链接所在书页
     */
    private int linkPage;
    /**
     * 链接X坐标
     */
    private int linkPositionX;
    /**
     * 链接Y坐标
     */
    private int linkPositionY;
    /**
     * 链接宽度
     */
    private int linkPositionW;
    /**
     * 链接高度
     */
    private int linkPositionH;
    /**
     * 链接热区类型：1、图片 2、文字
     */
    private int linkShowType;
    /**
     * 链接响应类型： 1、页面跳转 2、图片显示 HREF链接 4、文字显示
     */
    private int linkEventType;
    /**
     * 链接热区图片路径 || 文本内容
     */
    private String linkShowValue;
    /**
     * 链接响应图片路径 || 要跳转页（int）||  HREF路径（String）|| 文字显示
     */
    private String linkEventValue;
    /**
     * 链接热区文字颜色
     */
    private String linkShowFontColor;
    /**
     * 链接热区文字大小
     */
    private int linkShowFontSize;
    /**
     * 链接响应 文字显示颜色
     */
    private String linkEventFontColor;
    /**
     * 链接响应 文字显示大小
     */
    private int linkEventFontSize;
    /**
     * 音频响应的媒体文件id
     */
    private int linkAudioOrder;

    public int getLinkId() {
        return linkId;
    }

    public void setLinkId(int linkId) {
        this.linkId = linkId;
    }

    public int getLinkBookId() {
        return linkBookId;
    }

    public void setLinkBookId(int linkBookId) {
        this.linkBookId = linkBookId;
    }

    public int getLinkPage() {
        return linkPage;
    }

    public void setLinkPage(int linkPage) {
        this.linkPage = linkPage;
    }

    /**
     * X and Y give one corner and W and H the extent. An area with X 100 and W 50 spans 100 to 150
     * horizontally, in whatever units the values were stored in.
     */
    public int getLinkPositionX() {
        return linkPositionX;
    }

    public void setLinkPositionX(int linkPositionX) {
        this.linkPositionX = linkPositionX;
    }

    public int getLinkPositionY() {
        return linkPositionY;
    }

    public void setLinkPositionY(int linkPositionY) {
        this.linkPositionY = linkPositionY;
    }

    public int getLinkPositionW() {
        return linkPositionW;
    }

    public void setLinkPositionW(int linkPositionW) {
        this.linkPositionW = linkPositionW;
    }

    public int getLinkPositionH() {
        return linkPositionH;
    }

    public void setLinkPositionH(int linkPositionH) {
        this.linkPositionH = linkPositionH;
    }

    public int getLinkShowType() {
        return linkShowType;
    }

    public void setLinkShowType(int linkShowType) {
        this.linkShowType = linkShowType;
    }

    /**
     * The event type decides how linkEventValue is read, so the two fields must be set together.
     */
    public int getLinkEventType() {
        return linkEventType;
    }

    public void setLinkEventType(int linkEventType) {
        this.linkEventType = linkEventType;
    }

    public String getLinkShowValue() {
        return linkShowValue;
    }

    public void setLinkShowValue(String linkShowValue) {
        this.linkShowValue = linkShowValue;
    }

    /**
     * The value is always a String, even when it names a target page. A page such as "12" must be
     * parsed to an int before use.
     */
    public String getLinkEventValue() {
        return linkEventValue;
    }

    public void setLinkEventValue(String linkEventValue) {
        this.linkEventValue = linkEventValue;
    }

    /**
     * The colour is kept as a String, and its format is not checked here.
     */
    public String getLinkShowFontColor() {
        return linkShowFontColor;
    }

    public void setLinkShowFontColor(String linkShowFontColor) {
        this.linkShowFontColor = linkShowFontColor;
    }

    public int getLinkShowFontSize() {
        return linkShowFontSize;
    }

    public void setLinkShowFontSize(int linkShowFontSize) {
        this.linkShowFontSize = linkShowFontSize;
    }

    public String getLinkEventFontColor() {
        return linkEventFontColor;
    }

    public void setLinkEventFontColor(String linkEventFontColor) {
        this.linkEventFontColor = linkEventFontColor;
    }

    public int getLinkEventFontSize() {
        return linkEventFontSize;
    }

    public void setLinkEventFontSize(int linkEventFontSize) {
        this.linkEventFontSize = linkEventFontSize;
    }

    /**
     * Holds an int order number for the audio response; it reads 0 when never set.
     */
    public int getLinkAudioOrder() {
        return linkAudioOrder;
    }

    public void setLinkAudioOrder(int linkAudioOrder) {
        this.linkAudioOrder = linkAudioOrder;
    }
}
