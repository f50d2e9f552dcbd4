/*
 * Mutable settings for one popup hint. The defaults are Info type, the top-right corner, empty
 * text, a null title, not closable and an autohide delay of 0. HintsBuilder fills it and passes it
 * to HintsUIService.
 */
package ru.ralvotec.workspace.notifications.client;

import ru.ralvotec.workspace.notifications.model.NotificationType;

/**
 * Всплывающая подсказка: вид, заголовок, текст, положение, возможность закрыть и время до скрытия (мс).
 */
public class Hint {

    private NotificationType type = NotificationType.Info;

    private String title;

    private String text = "";

    private HintPosition position = HintPosition.TopRight;

    private boolean closable;

    /**
     * A delay in milliseconds. It is 0 here by default, while HintsBuilder sets it to 2500 before
     * any caller can change it.
     */
    private int autohideDelay;

    public NotificationType getType() {
        return type;
    }

    public void setType(NotificationType type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public HintPosition getPosition() {
        return position;
    }

    public void setPosition(HintPosition position) {
        this.position = position;
    }

    public boolean isClosable() {
        return closable;
    }

    public void setClosable(boolean closable) {
        this.closable = closable;
    }

    public int getAutohideDelay() {
        return autohideDelay;
    }

    public void setAutohideDelay(int autohideDelay) {
        this.autohideDelay = autohideDelay;
    }
}
