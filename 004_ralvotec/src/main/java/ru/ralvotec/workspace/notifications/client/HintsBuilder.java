/*
 * Fluent builder that fills one Hint and hands it to the HintsUIService looked up in
 * ServicesRegistry. Each setter changes the shared Hint and returns the builder, so calls chain.
 * NotificationsBuilder uses it for non-modal notifications.
 */
package ru.ralvotec.workspace.notifications.client;

import ru.ralvotec.abi.workspace.gwt.client.ServicesRegistry;
import ru.ralvotec.abi.workspace.gwt.client.Workspace;
import ru.ralvotec.workspace.notifications.model.NotificationType;

/**
 * Построитель всплывающей подсказки; по умолчанию - информационная, в правом верхнем углу, скрывается через
 * {@value #DEFAULT_AUTOHIDE_DELAY} мс. Подсказка показывается поверх рабочего места, переданного при создании.
 */
public class HintsBuilder {

    public static final int DEFAULT_AUTOHIDE_DELAY = 2500;

    private final Hint hint = new Hint();

    /**
     * Applies the 2500 ms default first, so a later autohideAfter call overrides it.
     */
    public HintsBuilder(Workspace workspace) {
        hint.setAutohideDelay(DEFAULT_AUTOHIDE_DELAY);
    }

    public HintsBuilder type(NotificationType type) {
        hint.setType(type);
        return this;
    }

    public HintsBuilder title(String title) {
        hint.setTitle(title);
        return this;
    }

    public HintsBuilder text(String text) {
        hint.setText(text);
        return this;
    }

    public HintsBuilder position(HintPosition position) {
        hint.setPosition(position);
        return this;
    }

    public HintsBuilder closable(boolean closable) {
        hint.setClosable(closable);
        return this;
    }

    public HintsBuilder autohideAfter(int delay) {
        hint.setAutohideDelay(delay);
        return this;
    }

    /**
     * Looks up the UI service only when showing. The same Hint object is passed each time, so
     * calling show again after more setters shows the changed hint.
     */
    public void show() {
        ServicesRegistry.get(HintsUIService.class).showHint(hint);
    }
}
