/*
 * Shows a fixed-size dialog whose content is a PeriodEndClosingView, rebuilt each time
 * setContexValue runs. The object type, range and end-of-month date are read from their suppliers
 * at that moment. The cell context and cell value passed in are not used. The setDateCaller given
 * at construction is handed to every new view.
 */
package ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.widgets;

import com.google.gwt.cell.client.Cell;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;

import java.util.Date;
import java.util.function.Supplier;

import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.CustomStimateFieldDialog;
import ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.view.PeriodEndClosingView;
import ru.ralvotec.abi.modules.stimate.salary.payroll.gwt.client.view.RangesView;

public class PeriodEndClosingDialog extends CustomStimateFieldDialog {
	private PeriodEndClosingView periodEndClosingView;
	private final VerticalLayoutContainer container = new VerticalLayoutContainer();

	/**
	 * Suppliers let each opening use the values current at that time, not the ones known when the
	 * dialog was built.
	 */
	private final Supplier<String> objTypeProvider;
	private final Supplier<String> rangeProvider;
	private final Supplier<Date> endMonthDateProvider;
	private final RangesView.SetDateAsyncCaller setDateCaller;

	public PeriodEndClosingDialog(Supplier<String> objTypeProvider,
								  Supplier<String> rangeProvider,
								  Supplier<Date> endMonthDateProvider,
								  RangesView.SetDateAsyncCaller setDateCaller) {
		super(false);
		setWidth(800);
		setHeight(500);
		setHeadingText("Закрытие периода");
		this.objTypeProvider = objTypeProvider;
		this.rangeProvider = rangeProvider;
		this.setDateCaller = setDateCaller;
		this.endMonthDateProvider = endMonthDateProvider;
		setWidget(container);
	}

	@Override
	public void setContexValue(Cell.Context cellContext, RecordValue cellValue) {
		periodEndClosingView = new PeriodEndClosingView(
				objTypeProvider.get(),
				rangeProvider.get(),
				endMonthDateProvider.get(),
				setDateCaller
		);

		// Clearing the container first leaves only the newest view in it, even when the dialog is
		// filled more than once.
		container.clear();
		container.add(periodEndClosingView, new VerticalLayoutContainer.VerticalLayoutData(1, 1));
	}
}
