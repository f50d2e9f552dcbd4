/*
 * Plain bean filled field by field, as NotificationsBuilder does, with status New and an empty
 * HashMap of properties by default. The id, the receipt time and, when missing, the creation time
 * are set by NotificationsBuilder.show. The named-property helpers work on whatever map the
 * properties field currently holds.
 */
package ru.ralvotec.workspace.notifications.model;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Уведомление пользователя: заголовок, текст (допускается простая HTML-разметка), действие по щелчку на
 * тексте, состояние прочтения, время создания и получения, группа источника и его свойства.
 */
public class Notification {

    /**
     * NotificationsBuilder sets this to a base-36 time plus a random suffix.
     */
    private String id;

    private String title;

    private String content;

    private String action;

    private NotificationStatus status = NotificationStatus.New;

    private Date created;

    /**
     * The receipt time. NotificationsBuilder.show sets it to the moment of showing, which may
     * differ from the created date.
     */
    private Date recieved;

    private String group;

    /**
     * A HashMap, so property order is not kept.
     */
    private Map<String, String> properties = new HashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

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

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public NotificationStatus getStatus() {
        return status;
    }

    public void setStatus(NotificationStatus status) {
        this.status = status;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Date getRecieved() {
        return recieved;
    }

    public void setRecieved(Date recieved) {
        this.recieved = recieved;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    /**
     * Returns null both for a missing name and when setProperties installed null.
     */
    public String getProperty(String name) {
        return properties != null ? properties.get(name) : null;
    }

    /**
     * Writes into the current map, so a repeated name overwrites its earlier value.
     */
    public void setProperty(String name, String value) {
        properties.put(name, value);
    }
}
