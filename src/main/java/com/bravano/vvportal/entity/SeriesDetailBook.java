/*
 * Serializable holder of one book listed inside a SeriesDetail, with its prices, cover, intro,
 * author, charge and valid flag.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;

/**
 * One book listed in a series detail.
 */
public class SeriesDetailBook implements Serializable {

    public int id;
    public String name;
    /**
     * The constructor order here is curPrice then oriPrice, the reverse of SeriesDetail's, so
     * check the argument order when building both.
     */
    public double curPrice;
    public double oriPrice;
    public String cover;
    public String intro;
    public String author;
    public int charge;
    public int valid;

    public SeriesDetailBook(int id, String name, double curPrice, double oriPrice, String cover, String intro, String author, int charge, int valid) {
        this.id = id;
        this.name = name;
        this.curPrice = curPrice;
        this.oriPrice = oriPrice;
        this.cover = cover;
        this.intro = intro;
        this.author = author;
        this.charge = charge;
        this.valid = valid;
    }
}
