/*
 * Shows a wiki page inside a borderless frame that fills its container. The location is computed
 * when the widget is attached. Absolute http or https paths are used as they are. Any other path
 * is appended to "wiki" under the configured external wiki base URL, or under the host page's base
 * URL when none is configured.
 */
package ru.ralvotec.abi.modules.wiki.gwt.client;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.sencha.gxt.widget.core.client.Composite;

import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.ui.builders.VerticalContainerBuilder;
import ru.ralvotec.abi.workspace.gwt.client.AppProperties;
import ru.ralvotec.common.gwt.client.widgets.FrameExt;

class WikiSinglePageView extends Composite {
    private FrameExt frame;
    private String startPagePath;

    private String externalWikiBaseUrl;

    WikiSinglePageView(String startPagePath) {
        // Uses the same key as WikiConfigurationProperties.EXTERNAL_WIKI_BASE_URL, read here from
        // the client-side application properties.
        externalWikiBaseUrl = AppProperties.get("workspace.wiki.external-wiki-base-url");
        // A null path is rejected here because getWikiLocation calls startsWith on it.
        Preconditions.checkNotNull(startPagePath);
        this.startPagePath = startPagePath;

        frame = new FrameExt();
        frame.getElement().getStyle().setBorderWidth(0, Style.Unit.PX);

        VerticalContainerBuilder verticalLayoutBuilder = UI.containers().vertical();
        verticalLayoutBuilder.add(frame, 1, 1);
        initWidget(verticalLayoutBuilder.build());
    }

    @Override
    protected void onLoad() {
        super.onLoad();
        // This runs on every attach, so re-attaching the view reloads the start page.
        frame.replaceLocation(getWikiLocation(startPagePath));
    }

    private String getWikiLocation(String path) {
        if (!(path.startsWith("http://") || path.startsWith("https://"))) {
            if (Strings.isNullOrEmpty(externalWikiBaseUrl)) {
                return GWT.getHostPageBaseURL() + "wiki" + (path != null ? path : "");
            } else {
                if (!externalWikiBaseUrl.endsWith("/")) {
                    // The slash is added to the field itself, so later calls reuse the normalised
                    // value.
                    externalWikiBaseUrl = externalWikiBaseUrl + "/";
                }
                return externalWikiBaseUrl  + "wiki" + (path != null ? path : "");
            }
        }

        return path;
    }
}
