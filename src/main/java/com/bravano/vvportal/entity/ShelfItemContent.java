/*
 * Base of both kinds of shelf content. It holds the fields they share, so a row can show the name,
 * cover and price without knowing which kind it has; subclasses pass these up through this
 * constructor.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;

/**
 * What a shelf row shows: a book (MyBook) or a series (MySeriesWithPayedBook).
 */
public class ShelfItemContent implements Serializable {

    public int id;
    public String name;
    public String cover;
    public int charge;
    public double currentPrice;
    public double originalPrice;

    public ShelfItemContent(int id, String name, String cover, int charge, double currentPrice, double originalPrice) {
        this.id = id;
        this.name = name;
        this.cover = cover;
        this.charge = charge;
        this.currentPrice = currentPrice;
        this.originalPrice = originalPrice;
    }
}
