package ru.ralvotec.abi.common.gwt.client.widgets.grid;

public interface NotSelectableColumnConfig {
	// маркировочный интерфейс, для колонок, выбор в которых можно блокировать
}
