/*
 * Shows, in a one-column GXT grid, the link items fetched through KindPaymentRpc for one master
 * record. The constructor calls createGrid, which builds both the grid and the TreeStore it reads;
 * loadData and clearData then fill or empty that store. masterRecordCode is shared by loadData,
 * its asynchronous callback and clearData, so a reply is applied only if its code is still the
 * current one. Each cell draws an optional image before the escaped name, and a view config adds a
 * per-row colour style.
 */
package ru.ralvotec.abi.modules.stimate.salary.kindpayment.gwt.client.widgets;

import com.google.gwt.cell.client.AbstractCell;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.ui.AbstractImagePrototype;
import com.sencha.gxt.core.client.IdentityValueProvider;
import com.sencha.gxt.core.client.ValueProvider;
import com.sencha.gxt.data.shared.ModelKeyProvider;
import com.sencha.gxt.data.shared.TreeStore;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.grid.ColumnConfig;
import com.sencha.gxt.widget.core.client.grid.ColumnModel;
import com.sencha.gxt.widget.core.client.grid.GridViewConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.ralvotec.abi.common.gwt.client.util.ImageUtils;
import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.common.gwt.client.util.StyleUtils;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.AbiCellSelectionModel;
import ru.ralvotec.abi.common.gwt.client.widgets.grid.AbiGrid;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.salary.model.LinkItem;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ClientAsyncCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.DetailView;
import ru.ralvotec.abi.modules.stimate.salary.kindpayment.gwt.client.rpc.KindPaymentRpc;

public class KindPaymentLinkGrid extends VerticalLayoutContainer implements DetailView {

	private AbiGrid<LinkItem> grid;
	private TreeStore<LinkItem> store;

	/**
	 * Code of the record whose links were last requested, or null after clearData; the RPC
	 * callback compares against it to drop late replies.
	 */
	private String masterRecordCode;

	public KindPaymentLinkGrid() {
		super();
		// createGrid must set both grid and store before any other method uses them; the grid
		// fills the full width and height of this container.
		add(grid = createGrid(), new VerticalLayoutContainer.VerticalLayoutData(1.0, 1.0));
	}

	private Element getImage(ImageResource imageRes) {
		AbstractImagePrototype img = AbstractImagePrototype.create(imageRes);
		return img.createElement();
	}

	private AbiGrid<LinkItem> createGrid() {
		// Rows are keyed by getCode(); loadData adds every item at root level, so the tree stays
		// flat.
		store = new TreeStore<>((ModelKeyProvider<LinkItem>) item -> item.getCode());

		// Name column
		ColumnConfig<LinkItem, LinkItem> nameColumnConfig = new ColumnConfig<LinkItem, LinkItem>(new IdentityValueProvider<>("name"));
		nameColumnConfig.setHeader("Вид оплаты");
		nameColumnConfig.setMenuDisabled(true);
		nameColumnConfig.setSortable(false);
		nameColumnConfig.setCell(new AbstractCell<LinkItem>() {
			@Override
			public void render(com.google.gwt.cell.client.Cell.Context context, LinkItem value, SafeHtmlBuilder sb) {
				// Add image element
				if (value.getImage() != null) {
					Element img = getImage(ImageUtils.getExternalImageResource(value.getImage()));
					img.getStyle().setFloat(Style.Float.LEFT);
					sb.appendHtmlConstant(img.getString());
				} else {
					// Without an image an empty span keeps the same two-span structure in every
					// cell.
					sb.appendHtmlConstant("<span></span>");
				}

				// add displayed text element
				sb.appendHtmlConstant("<span>");
				// String.valueOf renders a null name as the text "null" instead of failing;
				// appendEscaped keeps the name from being read as markup.
				sb.appendEscaped(String.valueOf(value.getName()));
				sb.appendHtmlConstant("</span>");
			}
		});

		List<ColumnConfig<LinkItem, ?>> columns = new ArrayList<>();
		columns.add(nameColumnConfig);

		grid = new AbiGrid<LinkItem>(store, new ColumnModel<>(columns));
		grid.setSelectionModel(new AbiCellSelectionModel<LinkItem>());
		// Must come after setSelectionModel, because getGridSelectionModel casts whatever model
		// the grid holds at that moment.
		getGridSelectionModel().setSelectionMode(com.sencha.gxt.core.client.Style.SelectionMode.SINGLE);

		// Grid view settings
		grid.getView().setAutoFill(true);
		grid.getView().setForceFit(true);
		grid.getView().setAutoExpandColumn(nameColumnConfig);
		grid.getView().setSortingEnabled(false);

		grid.getView().setViewConfig(new GridViewConfig<LinkItem>() {
			@Override
			public String getRowStyle(LinkItem model, int rowIndex) {
				return " ";
			}

			@Override
			public String getColStyle(LinkItem model, ValueProvider<? super LinkItem, ?> valueProvider, int rowIndex,
					int colIndex) {
				// Rows with a color get the class name returned by StyleUtils.injectColorStyle
				// plus a trailing space; rows without one get no column style.
				if (model.getColor() != null) {
					return StyleUtils.injectColorStyle(model.getColor()) + " ";
				}
				return null;
			}

		});

		return grid;
	}

	private AbiCellSelectionModel<LinkItem> getGridSelectionModel() {
		return (AbiCellSelectionModel<LinkItem>) grid.getSelectionModel();
	}

	@Override
	public void setEditable(boolean isEditable) {
	}

	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	public void loadData(Record masterRecord) {
		// A null record, or one without a Code, does nothing: no mask is shown, and the current
		// rows and code stay as they are.
		if (masterRecord != null && masterRecord.getId("Code") != null) {
			Mask.mask(this, "Загрузка...");
			masterRecordCode = masterRecord.getId("Code");
			final String requestCode = masterRecordCode;
			KindPaymentRpc.Async.getKindPaymentLinks(masterRecordCode, new ClientAsyncCallback<LinkItem[]>(this) {
				@Override
				protected void success(LinkItem[] result) {
					// Example: requests for A and then B; if A's reply arrives last, requestCode A
					// differs from masterRecordCode B, so the reply is dropped. After clearData
					// the code is null and every pending reply is dropped.
					if (!requestCode.equals(masterRecordCode)) {
						return;
					}
					store.clear();
					// A null or empty result leaves the store empty after the clear.
					if (result != null && result.length > 0) {
						store.add(Arrays.asList(result));
					}
				}
			});
		}
	}

	@Override
	public void clearData() {
		masterRecordCode = null;
		store.clear();
	}


}
