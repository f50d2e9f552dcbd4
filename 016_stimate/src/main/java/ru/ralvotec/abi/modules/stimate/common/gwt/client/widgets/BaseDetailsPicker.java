package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.widget.core.client.Composite;

import ru.ralvotec.abi.common.gwt.client.core.CustomWindowManager;
import ru.ralvotec.abi.gateway.core.model.ParamMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RecordValueFiltered;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.StimateFieldProperty;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.PropertyGridHelper;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.BaseStimatePropertiesGrid;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.SimpleStimatePropertiesGrid;

/**
 * Таблица дополнительных атрибутов.
 */
public abstract class BaseDetailsPicker extends Composite implements CustomWindowManager.IsWindowManagedWidget {

    /**
     * Metadata is loaded by the subclass, and the optional loadCallback runs only after the store
     * is filled and the grid has been notified.
     */
    protected final SimpleStimatePropertiesGrid<StimateFieldProperty> propertiesGrid = new SimpleStimatePropertiesGrid<StimateFieldProperty>(PropertyGridHelper.createPropertyStore(), null) {
        @Override
        protected void loadPropertyStore(final BaseStimatePropertiesGrid<StimateFieldProperty> propertiesGrid, final AsyncCallback<Void> callback) {
            BaseDetailsPicker.this.loadPropertyStore(new AsyncCallback<ParamMetadata[]>() {
                @Override
                public void onFailure(Throwable caught) {
                    callback.onFailure(caught);
                }

                @Override
                public void onSuccess(ParamMetadata[] result) {
                    PropertyGridHelper.fillProperyStore(propertiesGrid, result, true);
                    callback.onSuccess(null);

                    // The callback is kept after it runs, so a later reload without load() calls
                    // it again.
                    if (loadCallback != null) {
                        loadCallback.run();
                    }
                }
            });
        }

        @Override
        protected void setPropertyValue(StimateFieldProperty fp, String id, String text, Integer checkState, Integer listIndex, boolean textChanged, AsyncCallback<RecordValueFiltered> callback) {
            setParamProperty(fp, id, text, checkState, listIndex, textChanged, callback);
            // Set right after the subclass call is issued, not when it completes, so a failed save
            // still counts as a modification.
            BaseDetailsPicker.this.modified = true;
        }
    };

    protected boolean modified;
    private Runnable loadCallback;

    /**
     * Конструктор класса
     */
    public BaseDetailsPicker() {
        initWidget(propertiesGrid);
        setWidth(300);
        setHeight(200);
    }

    /**
     * Устанавливает активность объекта. Метод-заглушка.
     * @param b True - сделать активным, False - нет
     */
    public void setActive(boolean b) {
    }

    /**
     * Устанавливает Z-индекст для объекта для управления порядком его отображения.
     * @param zIndex Порядок отображения
     */
    public void setZIndex(int zIndex) {
        ((XElement) getElement().cast()).setZIndex(zIndex);
    }

    /**
     * Возвращает состояние редактирования значения в таблице.
     * @return True - если редактируется, False - в противном случае
     */
    public boolean isEditing() {
        return propertiesGrid.getGridEditing().isEditing();
    }

    /**
     * Возвращает признак того, что таблица была отредактирована.
     * @return Признак, что таблица была отредактирована
     */
    public boolean isModified() {
        return modified;
    }

    /**
     * Перезагружает таблицу параметров.
     * @param loadCallback Callback, вызываемый после загрузки данных
     */
    public void load(Runnable loadCallback) {
        // The callback must be stored before reload, because the load finishing reads this field.
        this.loadCallback = loadCallback;
        propertiesGrid.reload();
    }

    /**
     * Возвращает признак пустой панели
     * @return True - если таблица пуста, False - в противном случае
     */
    public boolean isEmpty() {
        // Counts every node in the tree store, so it is true before metadata loads or when none is
        // returned.
        return propertiesGrid.getTreeStore().getAllItemsCount() == 0;
    }

    /**
     * Загружает метаданные панели дополнительных атрибутов.
     * @param callback Callback для получения метаданных
     */
    protected abstract void loadPropertyStore(AsyncCallback<ParamMetadata[]> callback);

    /**
     * Сбрасывает признак изменения при показе таблицы.
     */
    @Override
    protected void onShow() {
        super.onShow();
        // Every show starts a fresh change-tracking period, so isModified covers only edits since
        // the last show.
        modified = false;
    }

    /**
     * Выполняет обновление данных панели при изменении хотя бы одного параметра.
     * @param fp {@link StimateFieldProperty}
     * @param id Строка, содержащая идентификатор
     * @param text Строка, содержаща текст
     */
    protected abstract void setParamProperty(StimateFieldProperty fp, String id, String text, Integer checkState, Integer listIndex, boolean textChanged, AsyncCallback<RecordValueFiltered> callback);
}
