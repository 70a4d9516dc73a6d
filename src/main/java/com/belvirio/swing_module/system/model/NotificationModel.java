/*
 * Plain data holder for one entry of the notification list: title and text, its id and type, the
 * object it refers to, a link URL, a read flag and a registration time. Every field starts as null
 * or false and is set one by one through setters, with no checks or conversion.
 */
package com.belvirio.swing_module.system.model;

/**
 * 알림 목록의 한 항목
 */
public class NotificationModel {
    private String title;
    private String content;
    private String notifyId;
    private String notifyType;
    /**
     * Together with notifyObjectId, names the object this notification points to.
     */
    private String notifyObjectType;
    private String notifyObjectId;
    /**
     * Address this entry links to.
     */
    private String notifyLinkUrl;
    /**
     * false until set.
     */
    private boolean read;
    /**
     * Kept as the raw text given; nothing here parses or checks its format.
     */
    private String registrationDateTime;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getNotifyId() {
        return notifyId;
    }

    public void setNotifyId(String notifyId) {
        this.notifyId = notifyId;
    }

    public String getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    public String getNotifyObjectType() {
        return notifyObjectType;
    }

    public void setNotifyObjectType(String notifyObjectType) {
        this.notifyObjectType = notifyObjectType;
    }

    public String getNotifyObjectId() {
        return notifyObjectId;
    }

    public void setNotifyObjectId(String notifyObjectId) {
        this.notifyObjectId = notifyObjectId;
    }

    public String getNotifyLinkUrl() {
        return notifyLinkUrl;
    }

    public void setNotifyLinkUrl(String notifyLinkUrl) {
        this.notifyLinkUrl = notifyLinkUrl;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public String getRegistrationDateTime() {
        return registrationDateTime;
    }

    public void setRegistrationDateTime(String registrationDateTime) {
        this.registrationDateTime = registrationDateTime;
    }
}
