package ru.ralvotec.abi.workspace.gwt.client;

import com.google.gwt.user.client.ui.Widget;

import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.common.gwt.shared.future.MaskStrategy;

/**
 * Стратегия вызова блокировки/разблокировки всего рабочего пространства
 */
public class WorkspaceFutureMaskStrategy implements MaskStrategy {

    @Override
    public void mask() {
        Application.getWorkspace().mask();
    }

    @Override
    public void mask(String message) {
        Application.getWorkspace().mask(message);
    }

    @Override
    public void mask(Object target) {
        // The target must be a Widget; as in the two-argument overload, a null target means the
        // whole workspace is masked.
        mask(target, "Подождите, пожалуйста ...");
    }

    @Override
    public void mask(Object target, String message) {
        // A null target means the whole workspace is masked.
        if (target == null) {
            mask(message);
        } else {
            Mask.mask((Widget) target, message);
        }
    }

    @Override
    public void unmask() {
        Application.getWorkspace().unmask();
    }

    @Override
    public void unmask(Object target) {
        // Mirrors mask(Object, String): null unmasks the workspace, so calls with a null target
        // must be paired across the mask and unmask methods.
        if (target == null) {
            unmask();
        } else {
            Mask.unmask((Widget) target);
        }
    }
}
