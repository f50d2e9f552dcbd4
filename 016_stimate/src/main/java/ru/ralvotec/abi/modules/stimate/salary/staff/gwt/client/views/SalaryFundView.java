/*
 * Three-pane detail view for standing salary accruals. A history list sits on the west, the
 * accruals of the selected history entry fill the centre under a summary label, and the properties
 * of the selected accrual sit on the east. Selection drives loading down the chain from history to
 * accrual grid to properties grid, so loading the history with a parent id is what fills the whole
 * view. The accrual grid reports back through a handler: after a load the label is rebuilt, after
 * a save the history is reloaded and the saved entry reselected, and after the last delete the
 * current history element is removed.
 */
package ru.ralvotec.abi.modules.stimate.salary.staff.gwt.client.views;

import com.google.common.base.Strings;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.Label;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.widget.core.client.container.BorderLayoutContainer;
import com.sencha.gxt.widget.core.client.container.MarginData;

import ru.ralvotec.abi.common.gwt.client.widgets.AbiContentPanel;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.common.gwt.client.widgets.container.AbiBorderLayoutContainer;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.DetailView;
import ru.ralvotec.abi.modules.stimate.salary.staff.gwt.client.widgets.HistoryGrid;
import ru.ralvotec.abi.modules.stimate.salary.staff.gwt.client.widgets.SalaryFundGrid;
import ru.ralvotec.abi.modules.stimate.salary.staff.gwt.client.widgets.SalaryFundPropertiesGrid;
import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;
import ru.ralvotec.abi.workspace.gwt.client.sanbox.annotations.TestView;

@TestView
public class SalaryFundView extends CompositeLayout implements DetailView {

    private static final String PROPERTY_GRID_LABEL = "Параметры постоянного начисления";
    private static final String INFO_LABEL_BASE_TEXT = "Постоянные начисления от ";
    private static final String NO_AMOUNT_TEXT = "отсутствуют";

    private final AbiBorderLayoutContainer container;
    private final HistoryGrid historyGrid;
    private final SalaryFundGrid salaryFundGrid;
    private final SalaryFundPropertiesGrid propertiesGrid;

    /**
     * Set only by markDirty and cleared only by the two loadData methods.
     */
    private boolean dirty;
    private boolean editable;

    /**
     * Created in placeSalaryFundGrid, so updateInfoLabelText depends on the constructor having
     * placed the widgets first.
     */
    private Label infoLabel;

    /**
     * Fills the view with fixed identifiers so it can be shown on its own. The load is deferred so
     * that it runs after construction has finished and the widget tree is in place.
     */
    public SalaryFundView() {
        this(192 + "", 2710 + "");
        Scheduler.get().scheduleDeferred(() -> historyGrid.load("133"));
    }

    public SalaryFundView(String sectionId, String historyObjType) {
        container = new AbiBorderLayoutContainer(true);
        historyGrid = new HistoryGrid(historyObjType);
        // The grid gets a method reference instead of a value, so it reads the history grid's
        // current rendering id at the moment it needs it.
        salaryFundGrid = new SalaryFundGrid(sectionId, historyGrid::getRenderingId,
                new SalaryFundGrid.SalaryFundGridhandler() {
                    @Override
                    public void afteLastDelete() {
                        SalaryFundView.this.historyGrid.deleteHistoryElement();
                    }

                    @Override
                    public void afterLoad(String amount) {
                        SalaryFundView.this.updateInfoLabelText(amount);
                    }

                    @Override
                    public void afterSave(String baseAmountId) {
                        historyGrid.reloadAndSelect(baseAmountId);
                    }
                });
        propertiesGrid = new SalaryFundPropertiesGrid();

        // A cleared history selection passes a null id and date down to the accrual grid.
        historyGrid.addSelectionChangedHandler(e -> {
            Record si = historyGrid.getSelectedItem();
            salaryFundGrid.load(si != null ? si.getRecordId() : null, si != null ? si.get("Date") : null);
        });
        salaryFundGrid.addSelectionChangedHandler(e -> {
            Record si = salaryFundGrid.getSelectedItem();
            propertiesGrid.load(si != null ? si.getRecordId() : null);
        });

        // The container is wrapped only after all of its regions have been set.
        placeHistoryGrid();
        placeSalaryFundGrid();
        placeSalaryFundPropertiesGrid();
        initWidget(container);
    }

    /**
     * Loads the history with a null parent and leaves the dirty flag unchanged.
     */
    @Override
    public void clearData() {
        historyGrid.load(null);
    }

    @Override
    public boolean isDirty() {
        return dirty;
    }

    @Override
    public boolean isEditable() {
        return editable;
    }

    @Override
    public void loadData(Record masterModel) {
        // A null master record gives a null parent, the same call that clearData makes.
        historyGrid.load(masterModel != null ? masterModel.getRecordId() : null);
        dirty = false;
    }

    public void loadData(String parentId) {
        historyGrid.load(parentId);
        dirty = false;
    }

    @Override
    public void markDirty() {
        dirty = true;
    }

    /**
     * Only stores the flag; no grid is switched into or out of edit mode here.
     */
    @Override
    public void setEditable(boolean editable) {
        if (this.editable != editable) {
            this.editable = editable;
        }
    }

    @Override
    public boolean supportLazyLoad() {
        return true;
    }

    public HistoryGrid getHistoryGrid() {
        return historyGrid;
    }

    private Label createLabel() {
        Label label = new Label();
        Style labelStyle = label.getElement().getStyle();
        labelStyle.setProperty("fontFamily", AbiCommonResources.CSS.fontFamily());
        labelStyle.setProperty("fontSize", AbiCommonResources.CSS.fontSizeMedium());
        labelStyle.setProperty("whiteSpace", "nowrap");
        return label;
    }

    /**
     * The history list is a fixed 120-pixel strip with no collapse, float or resize bar.
     */
    private void placeHistoryGrid() {
        BorderLayoutContainer.BorderLayoutData bld = new BorderLayoutContainer.BorderLayoutData(120);
        bld.setCollapsible(false);
        bld.setFloatable(false);
        bld.setSplit(false);
        container.setWestWidget(historyGrid, bld);
    }

    /**
     * The north region is a 20-pixel strip holding the summary label, and the grid fills the
     * centre with 5-pixel side margins.
     */
    private void placeSalaryFundGrid() {
        BorderLayoutContainer.BorderLayoutData bld = new BorderLayoutContainer.BorderLayoutData(20);
        bld.setCollapsible(false);
        bld.setFloatable(false);
        bld.setSplit(false);
        bld.setMargins(new Margins(2, 5, 2, 5));
        infoLabel = createLabel();
        infoLabel.setText(INFO_LABEL_BASE_TEXT);
        container.setNorthWidget(infoLabel, bld);
        container.setCenterWidget(salaryFundGrid, new MarginData(0, 5, 0, 5));
    }

    /**
     * The properties panel starts 250 pixels wide, and its split bar lets the user resize it
     * between 100 and 400.
     */
    private void placeSalaryFundPropertiesGrid() {
        BorderLayoutContainer.BorderLayoutData bld = new BorderLayoutContainer.BorderLayoutData(250);
        bld.setCollapsible(false);
        bld.setFloatable(false);
        bld.setSplit(true);
        bld.setMaxSize(400);
        bld.setMinSize(100);
        AbiContentPanel acp = new AbiContentPanel();
        acp.setWidget(propertiesGrid);
        acp.setHeadingText(PROPERTY_GRID_LABEL);
        container.setEastWidget(acp, bld);
    }

    /**
     * Example: with a selected date string D and an amount of 5000, the label reads the base text,
     * then D, then (5000). A null or empty amount shows the no-amount word instead.
     */
    private void updateInfoLabelText(String amount) {
        infoLabel.setText(INFO_LABEL_BASE_TEXT + historyGrid.getDateStringFromSelectedItem() + " (" + (Strings.isNullOrEmpty(amount) ? NO_AMOUNT_TEXT : amount) + ")");
    }

}
