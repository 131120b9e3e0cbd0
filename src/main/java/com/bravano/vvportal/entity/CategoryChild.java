/*
 * Holds a subcategory that points to its parent through parentId, along with its name, count and
 * ordering values. equals and hashCode use all six fields.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;

public class CategoryChild implements Serializable {

    public int id;
    public int parentId;
    public String name;
    public int count;
    public int openCount;
    public int order;

    /**
     * The parameter order (count, order, openCount) differs from the field declaration order
     * (count, openCount, order). Callers must pass order before openCount, or the two values end
     * up swapped.
     */
    public CategoryChild(int id, int parentId, String name, int count, int order, int openCount) {
        this.id = id;
        this.parentId = parentId;
        this.name = name;
        this.count = count;
        this.openCount = openCount;
        this.order = order;
    }

    @Override
    public String toString() {
        return "CategoryChild{" +
                "id=" + id +
                ", parentId=" + parentId +
                ", name='" + name + '\'' +
                ", count=" + count +
                ", openCount=" + openCount +
                ", order=" + order +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CategoryChild that = (CategoryChild) o;

        // Two children are equal only when all five ints match and their names are either both
        // null or equal strings.
        return id == that.id &&
                parentId == that.parentId &&
                count == that.count &&
                openCount == that.openCount &&
                order == that.order &&
                !(name != null ? !name.equals(that.name) : that.name != null);

    }

    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + parentId;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + count;
        result = 31 * result + openCount;
        result = 31 * result + order;
        return result;
    }
}
