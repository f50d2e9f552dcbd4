/*
 * Edits the working calendar for one month. A month picker sits on top, the month widget and an
 * hours grid sit side by side below it, and a day-types grid fills the rest. Choosing a month
 * sends "schedule"/"GetMonthCalendar" and keeps the reply in the metadata field. Both grids and
 * the month widget then redraw from that field. Saving a day's settings sends SetDayParams and
 * then loads the same month again.
 */
package ru.ralvotec.abi.modules.stimate.salary.timesheet.gwt.client.views;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sencha.gxt.widget.core.client.container.HorizontalLayoutContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.ParamMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RecordValueFiltered;
import ru.ralvotec.abi.gateway.salary.model.TimesheetCalendarMetadata;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.StimateFieldProperty;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.PropertyGridHelper;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.MonthDatePicker;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.BaseStimatePropertiesGrid;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.SimpleStimatePropertiesGrid;
import ru.ralvotec.abi.modules.stimate.salary.timesheet.gwt.client.rpc.TimesheetRpc;
import ru.ralvotec.abi.modules.stimate.salary.timesheet.gwt.client.widgets.TimesheetMonth;

public class TimesheetCalendarView extends CompositeLayout {
  /**
   * Command module name used by both the month load and the day save.
   */
  private static final String MODULE = "schedule";

  private final VerticalLayoutContainer container = new VerticalLayoutContainer();
  private final HorizontalLayoutContainer horizontalContainer = new HorizontalLayoutContainer();
  private final MonthDatePicker monthDatePicker = new MonthDatePicker();
  /**
   * These fields are initialised in declaration order before the constructor runs, so the grids
   * exist before metadata has any value.
   */
  private final SimpleStimatePropertiesGrid<StimateFieldProperty> hoursGrid = createHoursGrid();
  private final SimpleStimatePropertiesGrid<StimateFieldProperty> daysGrid = createDaysGrid();
  private final TimesheetMonth timesheetMonth = createTimesheetMonth();

  /**
   * Null until the first load succeeds. While it is null, the grid loaders fill from empty arrays
   * instead of dereferencing it.
   */
  private TimesheetCalendarMetadata metadata;

  public TimesheetCalendarView() {
    // Each of the two widgets takes half the row's width and its full height.
    horizontalContainer.add(timesheetMonth, new HorizontalLayoutContainer.HorizontalLayoutData(0.5, 1));
    horizontalContainer.add(hoursGrid, new HorizontalLayoutContainer.HorizontalLayoutData(0.5, 1));

    // Height -1 lets the picker size itself. The month row is fixed at 300 pixels, and the days
    // grid takes the remaining height.
    container.add(monthDatePicker, new VerticalLayoutContainer.VerticalLayoutData(1, -1));
    container.add(horizontalContainer, new VerticalLayoutContainer.VerticalLayoutData(1, 300));
    container.add(daysGrid, new VerticalLayoutContainer.VerticalLayoutData(1, 1));

    initWidget(container);

    // Any change of month or year in the picker reloads the calendar for that month.
    monthDatePicker.addDatesValueChangeEventHandler((e) -> {
      load(e.getYear(), e.getMonth());
    });

    // Loads the picker's initial month so the view is filled as soon as it is built.
    load(monthDatePicker.getYear(), monthDatePicker.getMonth());
  }

  private SimpleStimatePropertiesGrid<StimateFieldProperty> createDaysGrid() {
    SimpleStimatePropertiesGrid<StimateFieldProperty> pg = new SimpleStimatePropertiesGrid<StimateFieldProperty>(PropertyGridHelper.createPropertyStore(),
        "Типы дней месяца", "Количество дней", "path") {

      @Override
      protected void loadPropertyStore(BaseStimatePropertiesGrid<StimateFieldProperty> propertiesGrid, AsyncCallback<Void> callback) {
        // Reads the shared metadata each time the grid reloads, so it always shows the latest
        // loaded month.
        PropertyGridHelper.fillProperyStore(propertiesGrid, metadata == null ? new ParamMetadata[0] : metadata.getDaysItems(), false);
        callback.onSuccess(null);
      }

      @Override
      protected void setPropertyValue(StimateFieldProperty fp, String id, String text, Integer checkState, Integer listIndex, boolean textChanged,
          AsyncCallback<RecordValueFiltered> callback) {

      }

    };
    pg.setBorders(true);
    return pg;
  }

  private SimpleStimatePropertiesGrid<StimateFieldProperty> createHoursGrid() {
    SimpleStimatePropertiesGrid<StimateFieldProperty> pg = new SimpleStimatePropertiesGrid<StimateFieldProperty>(PropertyGridHelper.createPropertyStore(), null, null, "path") {

      @Override
      protected void loadPropertyStore(BaseStimatePropertiesGrid<StimateFieldProperty> propertiesGrid, AsyncCallback<Void> callback) {
        // Same loading scheme as the days grid, but it reads the hours items instead.
        PropertyGridHelper.fillProperyStore(propertiesGrid, metadata == null ? new ParamMetadata[0] : metadata.getHoursItems(), false);
        callback.onSuccess(null);
      }

      @Override
      protected void setPropertyValue(StimateFieldProperty fp, String id, String text, Integer checkState, Integer listIndex, boolean textChanged,
          AsyncCallback<RecordValueFiltered> callback) {

      }

    };
    pg.setBorders(true);
    return pg;
  }

  private TimesheetMonth createTimesheetMonth() {
    return new TimesheetMonth(new TimesheetMonth.TimesheetMonthHandler() {

      @Override
      public void saveDaySettings(TimesheetCalendarMetadata.TimesheetCalendarDay ds) {


        // Masks the whole view while the save is in flight.
        Mask.mask(TimesheetCalendarView.this, "Сохранение параметров...");
        StimateCommonRpc.Async.sendCommand(
            new RpcRequest(MODULE, "SetDayParams")
                .addParameter("Year", monthDatePicker.getYear())
                .addParameter("Month", monthDatePicker.getMonth())
                .addParameter("Day", ds.getDay())
                .addParameter("Mask", ds.getMask())
                .addParameter("Name", ds.getName())
                .addParameter("Annual", ds.isAnnual() ? 1 : 0), new BaseAsyncCallback<Void>(TimesheetCalendarView.this) {

                  @Override
                  protected void onAny(Void result, Throwable caught) {
                    // onAny runs after both success and failure, so the month is reloaded either
                    // way and the view shows what the server now holds.
                    load(monthDatePicker.getYear(), monthDatePicker.getMonth());
                  }

                });
      }
    });
  }

  /**
   * Masks the view and asks for the month calendar. The view is unmasked in updateData on success,
   * or in failure when the request fails.
   */
  private void load(String year, String month) {
    mask("Загрузка");

    TimesheetRpc.Async.getTimesheetCalendarMetadata(
        new RpcRequest(MODULE, "GetMonthCalendar")
            .addParameter("Year", year)
            .addParameter("Month", month),
        new BaseAsyncCallback<TimesheetCalendarMetadata>() {

          @Override
          protected void failure(Throwable caught) {
            // Lets the base callback handle the error first, then unmasks. Otherwise the
            // "Загрузка" mask would stay on after a failed request.
            super.failure(caught);
            unmask();
          }

          @Override
          protected void success(final TimesheetCalendarMetadata result) {
            // Must be stored before updateData, because the grid loaders and prepareDays read this
            // field rather than the result.
            metadata = result;
            updateData();
          }
        });

  }

  /**
   * Assumes metadata is already set; it is called only from updateData after a successful load.
   */
  private void prepareDays(){
    // The year and month are taken from the picker, not the reply, so the widget draws whatever
    // month the picker shows.
    timesheetMonth.update(metadata.getDays(), metadata.getWeekCount(), monthDatePicker.getYear(), monthDatePicker.getMonth());
  }

  /**
   * Redraws both grids and the month widget from metadata, then removes the mask set in load.
   */
  private void updateData() {

    hoursGrid.reload();
    daysGrid.reload();
    prepareDays();

    unmask();
  }

}
