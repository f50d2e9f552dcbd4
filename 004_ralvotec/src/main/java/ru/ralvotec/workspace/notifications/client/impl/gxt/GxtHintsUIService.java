/*
 * Shows a hint as a GXT Info popup: each call builds a fresh appearance, wraps the hint in a
 * config that renders through it, sets the display time from the hint and shows a new container.
 */
package ru.ralvotec.workspace.notifications.client.impl.gxt;

import com.sencha.gxt.widget.core.client.info.InfoConfig;

import ru.ralvotec.abi.workspace.gwt.client.ioc.annotations.Service;
import ru.ralvotec.workspace.notifications.client.Hint;
import ru.ralvotec.workspace.notifications.client.HintsUIService;

@Service
public class GxtHintsUIService implements HintsUIService {

    @Override
    public void showHint(Hint hint) {
        // One appearance is shared by config and container, so the outer template and the inner
        // markup use the same style object.
        GxtWorkspaceHintAppearance appearance = new GxtWorkspaceHintAppearance();
        InfoConfig config = new GxtWorkspaceHintConfig(appearance, hint);
        config.setDisplay(hint.getAutohideDelay());
        GxtWorkspaceHintContainer info = new GxtWorkspaceHintContainer(appearance);
        info.show(config);
    }
}
