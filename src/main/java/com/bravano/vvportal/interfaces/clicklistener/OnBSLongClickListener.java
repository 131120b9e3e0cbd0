/*
 * Sets, reads and hides a long-press flag, with the book id passed in alongside the flag when
 * setting it.
 */
package com.bravano.vvportal.interfaces.clicklistener;

public interface OnBSLongClickListener {

    // 设置长按标志
    void setLongClickFlag(boolean flag, int bid);

    // 获取长按标志
    boolean getLongClickFlag();

    // 隐藏长按标志
    void hideLongClickFlag();
}
