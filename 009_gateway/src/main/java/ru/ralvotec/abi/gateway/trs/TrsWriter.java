/*
 * Writes a column list and records in the .trs layout that TrsParser reads. Records are encoded
 * first into an in-memory buffer so their total size is known. Then the header, the 36-byte column
 * descriptors and the buffered records go to the output in that order. One instance writes only
 * once.
 */
package ru.ralvotec.abi.gateway.trs;

import com.google.common.base.Strings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.ralvotec.abi.gateway.protocol.stiml.io.StimateOutputStream;

/**
 * Реализует возможность записи обьектного предстовления набора данных в
 * промежуточный поток. Результатом работы класса являет поток(файл)
 * отформатированный в соответствии со спецификацией.
 * </p>
 */
public class TrsWriter {

	private final byte writeBuffer[] = new byte[32];

	private final StimateOutputStream stream;
	/**
	 * Collects encoded records before the header is written, since the header needs their byte
	 * count.
	 */
	private final ByteArrayOutputStream recordBytes;
	private final StimateOutputStream recordsStream;
	private final List<TrsColumn> columns;

	private List<TrsRecord> records;

	/**
	 *
	 * @param out
	 *            Выходной поток (в него будет записан результат)
	 * @param columns
	 *            Описание колонок, в даным формате файла обязан совпадать с
	 *            записями, которые будут передавться в методах {@see write}
	 */
	public TrsWriter(OutputStream out, List<TrsColumn> columns) {
		// A read-only view over the caller's list, not a copy, so later changes the caller makes
		// still show.
		this.columns = Collections.unmodifiableList(columns);
		this.stream = new StimateOutputStream(out);
		this.recordBytes = new ByteArrayOutputStream();
		this.recordsStream = new StimateOutputStream(recordBytes);
	}


	public void write(List<TrsRecord> records) throws IOException {
		// The records field doubles as a used flag: a second call throws.
		if (this.records != null) {
			throw new IllegalStateException(
					"Данный экземпляр писателя не может быть использован повторно. Создайте новый экземпляр");
		}

		this.records = records;
		wrireRecords();
		writeHeader();
		writeColumns();
		appendRecords();
	}

	private void wrireRecords() throws IOException {
		for (int r = 0; r < records.size(); r++) {
			TrsRecord record = records.get(r);
			writeNullBytes(record);
			writeRecord(record);
		}
	}

	/**
	 * Sets one bit per present value, least significant bit first, mirroring the parser's
	 * columnHasData; value 10 sets bit 2 of byte 1. Null values leave their bit clear and write
	 * nothing in writeRecord.
	 */
	private void writeNullBytes(TrsRecord record) throws IOException {
		byte[] nullBytes = new byte[TrsUtils.getNullBytesCount(columns.size())];
		
		for(int i = 0; i < record.getValues().size(); i++) {
			TrsRecordValue value = record.getValues().get(i);
			if(value != null && !value.isNull()) {
				int byteNo = i / 8;
				int bitNo = i % 8;
				
				nullBytes[byteNo] |= 1 << bitNo;
			}
		}
		
		recordsStream.writeBytes(nullBytes, 0, nullBytes.length);
	}
	
	private void writeRecord(TrsRecord record) throws IOException {
		for(int i = 0; i < record.getValues().size(); i++) {
			TrsRecordValue value = record.getValues().get(i);
			
			if(value != null && !value.isNull()) {
				// The column is looked up by the value's position, so values and columns must line
				// up by index.
				TrsColumn column = columns.get(i);
				switch(column.getDataType()) {
				case ftString:
					recordsStream.writeAnsiString(value.getString());
					break;
				case ftInteger:
					recordsStream.writeInt(value.getNumber().intValue());
					break;
				case ftShortint:
					recordsStream.writeShort(value.getNumber().shortValue());
					break;
				case ftLongWord:
					recordsStream.writeLong(value.getNumber().longValue());
					break;
				case ftExtended:
					recordsStream.writeDouble(value.getNumber().doubleValue());
					break;
				case ftBlob:
				case ftTypedBinary:
					// Length prefix then bytes, the form that the parser's binary branch reads.
					recordsStream.writeInt(value.getBinary().length);
					recordsStream.writeBytes(value.getBinary(), 0, value.getBinary().length );
					break;
				default:
					throw new IllegalStateException(
						String.format("Не поддерживаемый тип значения [%s]", column.getDataType()));
				}
			}			
		}
	}	
	
	
	private void writeHeader() throws IOException {
		stream.writeInt(records.size());
		stream.writeInt(columns.size());
		// The start position is 20 header bytes (five ints) plus 36 per column: 3 columns give
		// 128. The end position is the offset of the last record byte: with 50 record bytes it is
		// 177.
		stream.writeInt(20 + columns.size() * 36);
		stream.writeInt(20 + columns.size() * 36 + recordBytes.size() - 1);
		// The parser stores this field as reserved without checking it.
		stream.writeInt(TrsHeader.SIGNATURE);
	}

	private void writeColumns() throws IOException {
		for (int i = 0; i < columns.size(); i++) {
			TrsColumn column = columns.get(i);
			// обнуляем заранее
			Arrays.fill(writeBuffer, (byte) 0);

			if (!Strings.isNullOrEmpty(column.getName())) {
				// The length is capped at 31 so the length byte plus the text fit the 32-byte
				// slot.
				writeBuffer[0] = (byte) Math.min(column.getName().length(), 31);
				// записываем текск
				System.arraycopy(column.getName().getBytes("cp1251"), 0, writeBuffer, 1, writeBuffer[0]);
			}

			stream.writeBytes(writeBuffer, 0, writeBuffer.length);
			// Filler byte that the parser skips.
			stream.writeByte((byte) 236);
			stream.writeByte((byte) column.getDataType().ordinal());
			stream.writeShort((short) column.getSize());
		}

	}

	private void appendRecords() throws IOException {
		// Records go last, right after the descriptors, which is where the header's start position
		// points.
		stream.writeBytes(recordBytes.toByteArray(), 0, recordBytes.size());
	}
}
