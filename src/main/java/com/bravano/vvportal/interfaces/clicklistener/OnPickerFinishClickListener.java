/*
 * Three callbacks, one for each picker, and each one receives the picked value as a string: a
 * date, a gender or a province.
 */
package com.bravano.vvportal.interfaces.clicklistener;

public interface OnPickerFinishClickListener {
    void onDatePickerFinishClick(String date);
    void onGenderPickerFinishClick(String gender);
    void onProvincePickerFinishClick(String province);
}
