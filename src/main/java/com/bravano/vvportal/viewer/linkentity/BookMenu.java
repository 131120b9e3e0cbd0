/*
 * Plain mutable holder for one table-of-contents entry: its id, book, nesting level, target page,
 * order among siblings and title. Fields start at 0 or null and are set through getter and setter
 * pairs without checks.
 */
package com.bravano.vvportal.viewer.linkentity;

public class BookMenu {

    /**
     * 数据库ID
     */
    private int menuId;
    /**
     * 电子书ID
     */
    private int menuBookId;
    /**
     * 目录层级
     */
    private int meunLevel;
    /**
     * 查阅页
     */
    private int menuPage;
    /**
     * 同级目录顺序（显示顺序）
     */
    private int menuOrder;
    /**
     * 目录显示标题
     */
    private String menuValue;

    //menuId
    public int getMenuId() {
        return menuId;
    }

    public void setMenuId(int menuId) {
        this.menuId = menuId;
    }

    //menuBookId
    public int getMenuBookId() {
        return menuBookId;
    }

    public void setMenuBookId(int menuBookId) {
        this.menuBookId = menuBookId;
    }

    //meunLevel
    public int getMeunLevel() {
        // The field and its accessors are spelled meunLevel, so callers must use getMeunLevel and
        // setMeunLevel.
        return meunLevel;
    }

    public void setMeunLevel(int meunLevel) {
        this.meunLevel = meunLevel;
    }

    //menuPage
    public int getMenuPage() {
        return menuPage;
    }

    public void setMenuPage(int menuPage) {
        this.menuPage = menuPage;
    }

    //menuOrder
    public int getMenuOrder() {
        // menuOrder ranks entries only among those at the same meunLevel, so it is read together
        // with the level.
        return menuOrder;
    }

    public void setMenuOrder(int menuOrder) {
        this.menuOrder = menuOrder;
    }

    //menuValue
    public String getMenuValue() {
        return menuValue;
    }

    public void setMenuValue(String menuValue) {
        this.menuValue = menuValue;
    }
}
