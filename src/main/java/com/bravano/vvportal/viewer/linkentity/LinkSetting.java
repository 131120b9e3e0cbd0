/*
 * Serializable settings record keyed by a book id and a link type, holding a display code, border
 * and fill colours as strings, border and fill opacities, and a blink value. It can be built in
 * one step through the nine-argument constructor, or built empty and then filled through setters.
 */
package com.bravano.vvportal.viewer.linkentity;

import java.io.Serializable;

/**
 * Every field is a primitive or a String, so the whole object takes part in Java serialization
 * with no custom handling.
 */
public class LinkSetting implements Serializable{

    private int linkSettingId;
    private int linkBookId;
    private int linkType;
    private int linkDisplay;
    /**
     * Colours stay as raw strings; no format is parsed or checked here, and either may be null.
     */
    private String linkBorderColor;
    private String linkFillColor;
    /**
     * Opacities are plain ints with no clamping, so any range convention is left to the code that
     * reads them.
     */
    private int linkBorderOpacity;
    private int linkFillOpacity;
    private int linkBlink;

    /**
     * Arguments are assigned in declaration order; since most are adjacent ints, swapping two at a
     * call site still compiles and stores them in the wrong fields.
     */
    public LinkSetting(int linkSettingId, int linkBookId, int linkType, int linkDisplay, String linkBorderColor, String linkFillColor, int linkBorderOpacity, int linkFillOpacity, int linkBlink) {
        this.linkSettingId = linkSettingId;
        this.linkBookId = linkBookId;
        this.linkType = linkType;
        this.linkDisplay = linkDisplay;
        this.linkBorderColor = linkBorderColor;
        this.linkFillColor = linkFillColor;
        this.linkBorderOpacity = linkBorderOpacity;
        this.linkFillOpacity = linkFillOpacity;
        this.linkBlink = linkBlink;
    }

    /**
     * Leaves every int at 0 and both colour strings null until setters run.
     */
    public LinkSetting() {
    }

    public int getLinkSettingId() {
        return linkSettingId;
    }

    public void setLinkSettingId(int linkSettingId) {
        this.linkSettingId = linkSettingId;
    }

    public int getLinkBookId() {
        return linkBookId;
    }

    public void setLinkBookId(int linkBookId) {
        this.linkBookId = linkBookId;
    }

    public int getLinkType() {
        return linkType;
    }

    public void setLinkType(int linkType) {
        this.linkType = linkType;
    }

    public int getLinkDisplay() {
        return linkDisplay;
    }

    public void setLinkDisplay(int linkDisplay) {
        this.linkDisplay = linkDisplay;
    }

    public String getLinkBorderColor() {
        return linkBorderColor;
    }

    public void setLinkBorderColor(String linkBorderColor) {
        this.linkBorderColor = linkBorderColor;
    }

    public String getLinkFillColor() {
        return linkFillColor;
    }

    public void setLinkFillColor(String linkFillColor) {
        this.linkFillColor = linkFillColor;
    }

    public int getLinkBorderOpacity() {
        return linkBorderOpacity;
    }

    public void setLinkBorderOpacity(int linkBorderOpacity) {
        this.linkBorderOpacity = linkBorderOpacity;
    }

    public int getLinkFillOpacity() {
        return linkFillOpacity;
    }

    public void setLinkFillOpacity(int linkFillOpacity) {
        this.linkFillOpacity = linkFillOpacity;
    }

    public int getLinkBlink() {
        return linkBlink;
    }

    public void setLinkBlink(int linkBlink) {
        this.linkBlink = linkBlink;
    }
}
