/*
 * User record used both for the signed-in account, which is stored as JSON after login, and for
 * other users' profiles. Serializable lets it travel in intent extras. The other-user endpoint
 * also fills the nested userInfo and list fields.
 */
package com.zenbetix.friend.entity;

import java.io.Serializable;
import java.util.List;

/**
 *@包名：com.zenbetix.friend.entity
 *@类名：LoginInfo
 * 登录用户 / 其他用户的资料，字段名即接口的 JSON 键；gender "0" 男，"1" 女
 */
public class LoginInfo implements Serializable {
    /**
     * Also the prefix of the per-user unread-count keys used by JPushReceiver and
     * ConversationListFragment.
     */
    private String user_id;
    private String user_name;
    private String user_img;
    private String city;
    private String province;
    private String gender;
    private String signature;
    /** 环信账号 */
    private String hx_userName;
    /**
     * Passed with hx_userName to the chat client's login in LoginActivity.loginIM.
     */
    private String hx_password;
    /** 他人主页接口：第一项带用户资料 */
    private LoginInfo userInfo;
    /** 他人主页接口：第二项带动态列表 */
    private List<HomeInfo> list;

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public String getUser_img() {
        return user_img;
    }

    public void setUser_img(String user_img) {
        this.user_img = user_img;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getHx_userName() {
        return hx_userName;
    }

    public void setHx_userName(String hx_userName) {
        this.hx_userName = hx_userName;
    }

    public String getHx_password() {
        return hx_password;
    }

    public void setHx_password(String hx_password) {
        this.hx_password = hx_password;
    }

    public LoginInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(LoginInfo userInfo) {
        this.userInfo = userInfo;
    }

    public List<HomeInfo> getList() {
        return list;
    }

    public void setList(List<HomeInfo> list) {
        this.list = list;
    }
}
