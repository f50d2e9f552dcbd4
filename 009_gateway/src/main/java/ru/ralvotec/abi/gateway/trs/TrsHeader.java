package ru.ralvotec.abi.gateway.trs;

/**
 * Заголовок файла .trs: пять целых чисел перед описанием столбцов
 */
public class TrsHeader {

	/**
	 * Значение последнего (резервного) поля заголовка, которое записывает {@link TrsWriter}
	 */
	public static final int SIGNATURE = 0x53525454;

	private int recordsCount;
	private int columnsCount;
	// позиция, с которой начинаются записи (сразу за описанием столбцов)
	private int startPosition;
	private int endPosition;
	private int reserved;

	public int getRecordsCount() {
		return recordsCount;
	}

	public void setRecordsCount(int recordsCount) {
		this.recordsCount = recordsCount;
	}

	public int getColumnsCount() {
		return columnsCount;
	}

	public void setColumnsCount(int columnsCount) {
		this.columnsCount = columnsCount;
	}

	public int getStartPosition() {
		return startPosition;
	}

	public void setStartPosition(int startPosition) {
		this.startPosition = startPosition;
	}

	public int getEndPosition() {
		return endPosition;
	}

	public void setEndPosition(int endPosition) {
		this.endPosition = endPosition;
	}

	public int getReserved() {
		return reserved;
	}

	public void setReserved(int reserved) {
		this.reserved = reserved;
	}
}
