/*
 * Runs StimateReportsTabPanel without a server: an anonymous subclass generates pages locally.
 * loadMultipageContent builds pageNumber pages and passes them to the callback wrapped in a
 * StimateAsyncResponse, loadPageContent returns a page whose content shows its id, and loadDetail
 * does nothing. An integer field and button set pageNumber and call load again.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.sandbox;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sencha.gxt.widget.core.client.Composite;
import com.sencha.gxt.widget.core.client.button.ButtonBar;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.event.SelectEvent;
import com.sencha.gxt.widget.core.client.form.IntegerField;
import com.sencha.gxt.widget.core.client.form.validator.EmptyValidator;
import com.sencha.gxt.widget.core.client.form.validator.MinNumberValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.gateway.common.model.Page;
import ru.ralvotec.abi.gateway.common.model.ReportMultiPage;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.modules.stimate.reports.gwt.client.views.StimateReportsTabPanel;

public class TestMultiPageView extends Composite {

    /**
     * Number of pages generated on each load; it changes only through the button, and only when
     * the field is valid.
     */
    private int pageNumber = 20;

    public TestMultiPageView(){
        VerticalLayoutContainer container = new VerticalLayoutContainer();
        initWidget(container);


        StimateReportsTabPanel multiPageView = new StimateReportsTabPanel() {

            @Override
            public void loadPageContent(String id, String pageId, BaseAsyncCallback<Page> callback) {
                Page page = new Page(String.valueOf(pageId), pageId);
                page.setContent("<html><body><div>"+ pageId +"</div></body></html>");

                // The callback is called at once, within this method, instead of after a server
                // round trip.
                callback.onSuccess(page);
            }

            @Override
            public void loadMultipageContent(BaseAsyncCallback<?> callback) {

                ReportMultiPage multiPage = new ReportMultiPage();

                List<Page> pages = new ArrayList<Page>();
                // Titles add up: page 0 gets " 0", page 1 " 01" and page 2 " 012", so with 20
                // pages the last titles are long.
                String title = " ";
                for (int i = 0; i< pageNumber; i++){
                    Page page = new Page(i+"", "");
                    title += i;
                    page.setTitle(title);
                    pages.add(page);
                }

                // Only the last page gets content in advance. It needs at least one page; with
                // pageNumber 0, get(-1) would throw, which the minimum validator of 1 prevents.
                pages.get(pages.size()-1).setContent("<html><body><div>" + pages.get(pages.size()-1).getViewIdent() + "</div></body></html>");

                multiPage.setPages(pages.toArray(new Page[0]));

                ((AsyncCallback) callback).onSuccess(new StimateAsyncResponse(multiPage, "sdfsdfdf"));

            }

            @Override
            public void loadDetail(String module, String token, Map<String, String> params) {

            }
        };

        final IntegerField intField = new IntegerField();
        intField.addValidator(new MinNumberValidator(1));
        intField.addValidator(new EmptyValidator<Integer>());
        intField.setValue(pageNumber);

        ButtonBar buttonBar = new ButtonBar();
        buttonBar.add(intField);
        buttonBar.add(new TextButton("задать и сгенерировать", new SelectEvent.SelectHandler() {
            @Override
            public void onSelect(SelectEvent event) {
                // An invalid value leaves the previous pageNumber in place, but the view is still
                // reloaded.
                if (intField.isValid())
                    pageNumber = intField.getValue();

                multiPageView.load();
            }

        }));

        container.add(buttonBar, new VerticalLayoutContainer.VerticalLayoutData(1, -1));
        container.add(multiPageView, new VerticalLayoutContainer.VerticalLayoutData(1, 1));

        // First load runs with the default of 20 pages.
        multiPageView.load();
    }

}
