/*
 * Holds one member account's profile and login fields as public mutable values, set by one
 * constructor taking all fifteen in declaration order. It does not override equals or hashCode, so
 * two instances compare by identity only.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;

public class Member implements Serializable{

    public int id;
    public String nickname;
    public String account;
    public String mobile;
    public String email;
    public String logo;
    public double yue;
    public String province;
    public long birthday;
    public int gender;
    public int loginStatus;
    public long loginTime;
    public int type;
    public int preview;
    public String openId;

    /**
     * Each value is stored as given, with no null or range checks. yue is a double and birthday is
     * a long, and both are kept exactly as passed.
     */
    public Member( int id, String nickname, String account, String mobile, String email, String logo, double yue, String province, long birthday, int gender, int loginStatus, long loginTime, int type, int preview, String openId) {
        this.id = id;
        this.nickname = nickname;
        this.account = account;
        this.mobile = mobile;
        this.email = email;
        this.logo = logo;
        this.yue = yue;
        this.province = province;
        this.birthday = birthday;
        this.gender = gender;
        this.loginStatus = loginStatus;
        this.loginTime = loginTime;
        this.type = type;
        this.preview = preview;
        this.openId = openId;
    }

    /**
     * Every field is printed, including mobile, email and openId. String fields appear in single
     * quotes, and null ones print as null.
     */
    @Override
    public String toString() {
        return "Member{" +
                "id=" + id +
                ", nickname='" + nickname + '\'' +
                ", account='" + account + '\'' +
                ", mobile='" + mobile + '\'' +
                ", email='" + email + '\'' +
                ", logo='" + logo + '\'' +
                ", yue=" + yue +
                ", province='" + province + '\'' +
                ", birthday=" + birthday +
                ", gender=" + gender +
                ", loginStatus=" + loginStatus +
                ", loginTime=" + loginTime +
                ", type=" + type +
                ", preview=" + preview +
                ", openId='" + openId + '\'' +
                '}';
    }
}
