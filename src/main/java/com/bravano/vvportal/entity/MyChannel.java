/*
 * Plain serializable holder of one channel's fields and its series; all fields are public and set
 * once by the constructor, which stores both lists as given.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A channel (location 1 recommend, 2 discover) with its series; seriesChannelCovers is parallel to
 * mSeries.
 */
public class MyChannel implements Serializable {

    public int id;
    public String name;
    public int type;
    public int order;
    public String seriesId;
    public int location;
    /**
     * Every element must itself be Serializable for the channel to serialize, and the list is
     * shared with whoever built it.
     */
    public ArrayList<MySeries> mSeries;
    public ArrayList<String> seriesChannelCovers;

    public MyChannel(int id, String name, int type, int order, String seriesId, int location, ArrayList<MySeries> mSeries, ArrayList<String> seriesChannelCovers) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.order = order;
        this.seriesId = seriesId;
        this.location = location;
        this.mSeries = mSeries;
        this.seriesChannelCovers = seriesChannelCovers;
    }
}
