/*
 * Holds the logged-in user: login id, a separate database id and display name, all as plain
 * strings.
 */
package com.belvirio.swing_module.system.model;

/**
 * 로그인 사용자 정보
 */
public class UserInfoModel {
    private String userId;
    /**
     * Distinct from userId; neither is derived from the other here.
     */
    private String userDbId;
    private String userName;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserDbId() {
        return userDbId;
    }

    public void setUserDbId(String userDbId) {
        this.userDbId = userDbId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
