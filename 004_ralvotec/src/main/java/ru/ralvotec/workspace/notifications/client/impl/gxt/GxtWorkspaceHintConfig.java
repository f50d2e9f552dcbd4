/*
 * Carries a hint into GXT's Info config. It maps the hint's position onto a GXT screen corner and
 * sends content rendering to the shared appearance.
 */
package ru.ralvotec.workspace.notifications.client.impl.gxt;

import com.google.gwt.safehtml.shared.SafeHtml;
import com.sencha.gxt.widget.core.client.info.Info;
import com.sencha.gxt.widget.core.client.info.InfoConfig;

import ru.ralvotec.workspace.notifications.client.Hint;

class GxtWorkspaceHintConfig extends InfoConfig {

    private final Hint hint;
    private GxtWorkspaceHintAppearance appearance;

    GxtWorkspaceHintConfig(GxtWorkspaceHintAppearance appearance, Hint hint) {
        super();

        this.appearance = appearance;
        this.hint = hint;

        // TOP_RIGHT is the default for any position value the switch does not match; a null
        // position throws NullPointerException in the switch.
        InfoPosition infoPosition = InfoPosition.TOP_RIGHT;
        switch (hint.getPosition()) {
            case TopRight:
                infoPosition = InfoPosition.TOP_RIGHT;
                break;

            case TopLetf:
                infoPosition = InfoPosition.TOP_LEFT;
                break;

            case BottomLetf:
                infoPosition = InfoPosition.BOTTOM_LEFT;
                break;

            case BottomRight:
                infoPosition = InfoPosition.BOTTOM_RIGHT;
                break;
        }
        setPosition(infoPosition);
    }

    /**
     * @return the hint
     */
    public Hint getHint() {
        return hint;
    }

    /**
     * Content comes from the appearance, so title and text go through its markup and sanitizing
     * rather than the base config's rendering.
     */
    @Override
    protected SafeHtml render(Info info) {
        return appearance.render(info, hint);
    }

}
