package ru.ralvotec.abi.common.gwt.client.ui.actions.states;

import com.google.gwt.resources.client.ImageResource;

import ru.ralvotec.abi.common.gwt.client.resources.ActionStatesResources;
import ru.ralvotec.abi.common.gwt.client.ui.actions.Action;

/**
 * Состояние действия
 *
 */
public class ActionState {

    /**
     * Идентификатор состояния "Не отмеченное"
     */
    public static final String UNCHECKED_ID = "UNCHEKED";

    /**
     * Идентификатор состояния "Отмеченное"
     */
    public static final String CHECKED_ID = "CHECKED";

    /**
     * Предопределнное состояние "Отмеченное"
     */
    public static final ActionState CHECKED = new ActionState(CHECKED_ID, ActionStatesResources.INSTANCE.checked());

    /**
     * Предопределнное состояние "Не отмеченное"
     */
    public static final ActionState UNCHECKED = new ActionState(UNCHECKED_ID, ActionStatesResources.INSTANCE.unchecked());

    ///////////////////////////////////////////////////////////////////////////

    /**
     * Идентификатор состояния
     */
    private final String id;

    /**
     * Заголовок действия
     */
    private final String title;

    /**
     * Подсказка действия
     */
    private final String hint;

    /**
     * Иконка действия
     */
    private final ImageResource icon;

    ///////////////////////////////////////////////////////////////////////////

    /**
     * Создание состояние действия
     *
     * @param id     the id
     */
    public ActionState(String id) {
        // A state with only an id: applyState leaves every property of the action unchanged.
        this(id, null, null, null);
    }

    /**
     * Создание состояние действия
     *
     * @param id     the id
     * @param icon   the icon
     */
    public ActionState(String id, ImageResource icon) {
        // An icon-only state: applyState replaces just the icon and keeps the action's title and
        // hint.
        this(id, null, null, icon);
    }

    /**
     * Создание состояния
     *
     * @param id    идентификатор
     * @param title заголовок
     * @param hint  подсказка
     * @param icon  иконка
     */
    public ActionState(String id, String title, String hint, ImageResource icon) {
        // Any argument may be null. A null field means "do not touch this property" when the state
        // is applied.
        this.id = id;
        this.title = title;
        this.hint = hint;
        this.icon = icon;
    }

    /**
     * Gets id.
     *
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * Gets icon.
     *
     * @return the icon
     */
    public ImageResource getIcon() {
        return icon;
    }

    /**
     * Gets заголовок.
     *
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Gets подсказка.
     *
     * @return the hint
     */
    public String getHint() {
        return hint;
    }

    /**
     * Применить состояние к заданному действию
     *
     * @param action действие
     */
    public void applyState(Action action) {
        // Null fields are skipped, so a state overrides only what it defines. Properties set by an
        // earlier state remain in place.
        if (icon != null) {
            action.setIcon(icon);
        }
        if (title != null) {
            action.setTitle(title);
        }
        if (hint != null) {
            action.setHint(hint);
        }
    }

}
