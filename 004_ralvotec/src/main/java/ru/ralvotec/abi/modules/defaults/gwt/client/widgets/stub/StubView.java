/*
 * Placeholder view for a navigation item that has no content of its own. It renders the item's
 * children as an HTML list, each as a link to its navigation token or as plain text, with that
 * child's further items listed beneath it. When there are no children, it renders a fixed message
 * instead. Markup is built with SafeHtmlBuilder: fixed tags are appended as constants, while class
 * names, titles and URLs are escaped. The stylesheet is injected in the constructor before the
 * content is rendered.
 */
package ru.ralvotec.abi.modules.defaults.gwt.client.widgets.stub;

import com.google.common.collect.FluentIterable;
import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.AbstractImagePrototype;
import com.sencha.gxt.core.client.resources.StyleInjectorHelper;
import com.sencha.gxt.widget.core.client.Composite;
import com.sencha.gxt.widget.core.client.container.HtmlLayoutContainer;

import java.util.List;

import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;
import ru.ralvotec.abi.workspace.gwt.client.navigation.NavigationItem;
import ru.ralvotec.common.shared.util.Lists;

public class StubView extends Composite {

    /**
     * Class names that the rendered markup refers to.
     */
    public interface StubViewStyle extends CssResource {

        String list();

        String link();

        String text();

    }

    public interface StubViewResources extends ClientBundle, AbiCommonResources {

        @Source("StubView.css")
        StubViewStyle style();

    }

    /**
     * GWT.create supplies the bundle implementation. The style is read once per view.
     */
    private final StubViewStyle style = ((StubViewResources) GWT.create(StubViewResources.class)).style();


    public StubView(final NavigationItem navigationItem) {
        // Injection comes before rendering, so the classes in the markup are defined when it is
        // shown.
        StyleInjectorHelper.ensureInjected(style, true);
        this.initWidget(new HtmlLayoutContainer(render(navigationItem)));
    }

    private SafeHtml createAnchor(final NavigationItem ni) {
        // The href is the current page URL with only its hash replaced by the item's token
        // fragment.
        SafeHtmlBuilder hb = new SafeHtmlBuilder()
                .appendHtmlConstant("<a class='").appendEscaped(style.link())
                .appendHtmlConstant("' href='")
                .appendEscaped(Window.Location.createUrlBuilder().setHash(ni.getToken().toFragment()).buildString())
                .appendHtmlConstant("'>");

        // Any icon goes inside the anchor, ahead of the title.
        tryAddIcon(ni, hb);
        hb.appendEscaped(ni.getTitle());

        hb.appendHtmlConstant("</a>");

        return hb.toSafeHtml();
    }

    private SafeHtml createAnchorOrText(final NavigationItem ni) {
        // An item without a token is rendered as a non-clickable span.
        return (ni.getToken() != null) ? createAnchor(ni) : createText(ni);
    }

    private SafeHtml createText(final NavigationItem ni) {
        SafeHtmlBuilder hb = new SafeHtmlBuilder()
                .appendHtmlConstant("<span class='").appendEscaped(style.text())
                .appendHtmlConstant("'>");

        tryAddIcon(ni, hb);
        hb.appendEscaped(ni.getTitle());

        hb.appendHtmlConstant("</span>");

        return hb.toSafeHtml();
    }

    private SafeHtml render(final NavigationItem navigationItem) {
        SafeHtmlBuilder htmlBuilder = new SafeHtmlBuilder();

        // Both a null and an empty child list give the message instead of a list.
        if (Lists.isNullOrEmpty(navigationItem.getChilds())) {
            htmlBuilder
                    .appendHtmlConstant("<span class='").appendEscaped(style.text()).appendHtmlConstant("'>")
                    .appendEscaped("У данного элемента нет визуального представления.")
                    .appendHtmlConstant("</span>");
        } else {
            htmlBuilder
                    .appendHtmlConstant("<ul class='").appendEscaped(style.list()).appendHtmlConstant("'>");
            FluentIterable.from(navigationItem.getChilds()).forEach(ni -> {
                htmlBuilder.appendHtmlConstant("<li>");

                htmlBuilder.append(createAnchorOrText(ni));

                // Everything getAllChilds returns is appended flat, one after another, inside a
                // single div, with no nested list.
                List<NavigationItem> allChilds = ni.getAllChilds();
                if (!Lists.isNullOrEmpty(allChilds)) {
                    htmlBuilder.appendHtmlConstant("<div>");
                    FluentIterable.from(allChilds).forEach(nic -> htmlBuilder.append(createAnchorOrText(nic)));
                    htmlBuilder.appendHtmlConstant("</div>");
                }

                htmlBuilder.appendHtmlConstant("</li>");
            });
            htmlBuilder.appendHtmlConstant("</ul>");
        }

        return htmlBuilder.toSafeHtml();
    }

    private void tryAddIcon(final NavigationItem ni, final SafeHtmlBuilder hb) {
        if (ni.getIcon() != null) {
            // The image prototype's element markup is appended as constant HTML without escaping.
            hb.appendHtmlConstant(AbstractImagePrototype.create(ni.getIcon()).createElement().getString());
        }
    }

}
