/*
 * Fluent builder for an action list that includes the standard Stimate actions. Each named method
 * registers an action with a fixed id, hint, and usually an icon and hotkey on one shared
 * ActionsBuilder, then returns self() so calls can be chained. The generic action, hint, hotkey
 * and icon methods delegate straight to that ActionsBuilder. build produces the ActionsList and
 * keeps the read-mode and selection toggles permanently enabled when they are present. These ids
 * are the ones that StimateMenuBuilder refers to.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.ui.builders;

import com.google.gwt.resources.client.ImageResource;

import ru.ralvotec.abi.common.gwt.client.resources.CommonResources;
import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionCommand;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsBuilder;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsList;
import ru.ralvotec.abi.common.gwt.client.ui.builders.BaseBuilder;
import ru.ralvotec.abi.modules.defaults.gwt.client.resources.DefaultResources;

public class StimateActionsBuilder<T extends StimateActionsBuilder<T>> extends BaseBuilder<T, ActionsList> {
    /**
     * Created once per builder instance and shared by every method below and by build.
     */
    protected ActionsBuilder actionsBuilder = UI.actions();

    public T save(Runnable command) {
        actionsBuilder
                .action("save", command)
                .hint("Сохранить").icon(DefaultResources.INSTANCE.iconSave())
                .hotkey("Ctrl+S");
        return self();
    }

    public T delete(Runnable command) {
        actionsBuilder.action("delete", command)
                .hint("Удалить").icon(DefaultResources.INSTANCE.remove())
                .hotkey("Ctrl+Del");
        return self();
    }

    public T create(Runnable command) {
        actionsBuilder.action("create", command)
                .hint("Новая запись").icon(CommonResources.$.actionCreate())
                .hotkey("Insert");
        return self();
    }

    public T rejectChanges(Runnable command) {
        actionsBuilder.action("rejectChanges", command)
                .hint("Отменить изменения").icon(DefaultResources.INSTANCE.iconCancel());
        return self();
    }

    public T changeReadMode(ActionCommand command) {
        // Toggle actions take an ActionCommand instead of a Runnable, and they get checked states
        // with no icon or hotkey.
        actionsBuilder.action("changeReadMode", command)
                .hint("Режим просмотра").checkedStates();
        return self();
    }

    public T saveSelection(ActionCommand command) {
        actionsBuilder.action("saveSelection", command)
                .hint("Сохранять отметку").checkedStates();
        return self();
    }

    public T copyToClipboard(ActionCommand command) {
        // This is the only preset hotkey that is allowed to propagate beyond the action.
        actionsBuilder.action("copyToClipboard", command).hotkey("Ctrl+C")
                .allowHotKeyEventPropagation().hint("Копировать в буфер");
        return self();
    }

    public T pasteFromClipboard(ActionCommand command) {
        // No hotkey is registered here; the shortcut appears only in the hint text.
        actionsBuilder.action("pasteFromClipboard", command).hint("Вставить из буфера [Crtl+V]");
        return self();
    }

    /**
     * For custom actions not covered by the presets. Follow-up hint, hotkey or icon calls go to
     * the same ActionsBuilder.
     */
    public T action(String id, Runnable command) {
        actionsBuilder.action(id, command);
        return self();
    }

    public T action(String id, String title, Runnable command) {
        actionsBuilder.action(id, title, command);
        return self();
    }

    public T hint(String hint) {
        actionsBuilder.hint(hint);
        return self();
    }

    public T hotkey(String hotkey) {
        actionsBuilder.hotkey(hotkey);
        return self();
    }

    public T icon(ImageResource icon) {
        actionsBuilder.icon(icon);
        return self();
    }

    /**
     * get returns null for an id that was never added, so only toggles that were actually
     * registered are made permanent. For example, a list built with save and changeReadMode marks
     * only changeReadMode.
     */
    @Override
    public ActionsList build() {
        //Делаем частые действия постоянно включеными
        ActionsList actionsList = actionsBuilder.buildActionsList();
        if (actionsList.get("changeReadMode") != null)
            actionsList.setPermanentEnabled("changeReadMode");
        if (actionsList.get("saveSelection") != null)
            actionsList.setPermanentEnabled("saveSelection");
        return actionsList;
    }
}
