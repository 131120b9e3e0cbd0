/*
 * Holds a top-level category with its name, count, ordering values and list of CategoryChild
 * entries as public fields. equals and hashCode use all six fields, and childList equality depends
 * on CategoryChild.equals.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class Category implements Serializable {

    public int id;
    public String name;
    public int count;
    public ArrayList<CategoryChild> childList;
    public int order;
    public int openCount;

    /**
     * childList is kept as the caller's own list object, not a copy, so later changes to that list
     * change this object's equality and hash.
     */
    public Category(int id, String name, int count, ArrayList<CategoryChild> childList, int order, int openCount) {
        this.id = id;
        this.name = name;
        this.count = count;
        this.childList = childList;
        this.order = order;
        this.openCount = openCount;
    }

    @Override
    public String toString() {
        return "Category{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", count=" + count +
                ", childList=" + childList +
                ", order=" + order +
                ", openCount=" + openCount +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Category category = (Category) o;

        // childList is compared through ArrayList.equals, element by element in order. The same
        // children in a different order make two categories unequal, and a null list equals only
        // another null list.
        return id == category.id &&
                count == category.count &&
                order == category.order &&
                openCount == category.openCount &&
                !(name != null ? !name.equals(category.name) : category.name != null) &&
                !(childList != null ? !childList.equals(category.childList) : category.childList != null);

    }

    @Override
    public int hashCode() {
        // hashCode mixes the same six fields that equals compares, so two equal categories always
        // produce the same hash.
        int result = id;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + count;
        result = 31 * result + (childList != null ? childList.hashCode() : 0);
        result = 31 * result + order;
        result = 31 * result + openCount;
        return result;
    }
}
