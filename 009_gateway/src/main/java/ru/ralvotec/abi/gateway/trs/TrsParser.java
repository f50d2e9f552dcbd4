/*
 * Parses a .trs data set from a byte stream into a TrsRecordSet. parse calls readHeader,
 * readColumns and readRecords in that fixed order, because each step relies on fields set by the
 * one before. The header's start position bounds the column section, and its record count drives
 * the record loop. Each record is a null bitmap followed by values only for the columns whose bit
 * is set, each read according to its column's data type.
 */
package ru.ralvotec.abi.gateway.trs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import ru.ralvotec.abi.gateway.protocol.stiml.io.StimateInputStream;

/**
 * Парсер файлов формата .trs (набор данных Вист.Свод)
 * 
 * Производит логическое чтение файла в обьект {@linkplain TrsRecordSet}
 */
public class TrsParser {

	private TrsHeader header;// Заголовок, только после чтения заголовка можно читать остальное
	private List<TrsColumn> columns;// Столбцы
	private StimateInputStream stream;// вспомогательный обьект для чтения
	private byte rbuf[] = new byte[64]; // буфер

	public TrsRecordSet parse(InputStream rawStream) throws IOException {
		stream = new StimateInputStream(rawStream);
		TrsRecordSet result = new TrsRecordSet();
		readHeader();

		result.setColumns(readColumns());
		result.setRecords(readRecords());

		return result;
	}

	private TrsHeader readHeader() throws IOException {
		header = new TrsHeader();
		header.setRecordsCount(stream.readInt());
		header.setColumnsCount(stream.readInt());
		header.setStartPosition(stream.readInt());
		header.setEndPosition(stream.readInt());
		header.setReserved(stream.readInt());
		return header;
	}

	private List<TrsColumn> readColumns() throws IOException {
		columns = new ArrayList<>();
		// Descriptors are read until the stream reaches the header's start position. Each takes 36
		// bytes (32 name, 1 skipped, 1 type, 2 size), so the number of columns follows from that
		// offset rather than from the header's column count.
		while (stream.getPosition() < header.getStartPosition()) {
			TrsColumn column = new TrsColumn();

			// Имя
			stream.readBytes(rbuf, 0, 32);
			// Byte 0 is the name length and the bytes from index 1 hold cp1251 text; a zero or
			// negative length gives an empty name.
			int textLength = rbuf[0];
			String columnName = textLength > 0 ? new String(rbuf, 1, textLength, "cp1251") : "";
			column.setName(columnName);

			// служебный байт, пропускаем
			stream.readByte();

			// Тип
			byte type = stream.readByte();
			// The type byte is an ordinal into TrsColumnDataTypes; a value outside the enum throws
			// ArrayIndexOutOfBoundsException.
			column.setDataType(TrsColumnDataTypes.values()[type]);

			// Размер
			short size = stream.readShort();
			column.setSize((int) size);

			columns.add(column);
		}

		return columns;
	}

	private List<TrsRecord> readRecords() throws IOException {

		List<TrsRecord> records;

		// Fails if the column descriptors did not end exactly at the start position given in the
		// header.
		if (stream.getPosition() != header.getStartPosition()) {
			throw new IllegalStateException("Реальная позиция в потоке, которой начинается чтение записей ["
					+ stream.getPosition() + "] не совпадает с позицией из заголовка ["
					+ header.getStartPosition() + "]");
		}

		records = new LinkedList<TrsRecord>();

		int nullBytesCount = TrsUtils.getNullBytesCount(columns.size());
		byte[] nullBytes = new byte[nullBytesCount];

		for (int r = 0; r < header.getRecordsCount(); r++) {
			TrsRecord record = new TrsRecord();
			
			// The bitmap buffer is reused for every record and fully overwritten here.
			stream.readBytes(nullBytes, 0, nullBytesCount);			
			
			List<TrsRecordValue> values = new LinkedList<>();
			for (int c = 0; c < columns.size(); c++) {
				TrsColumn column = columns.get(c);
				TrsRecordValue value = new TrsRecordValue();
				values.add(value);
				
				// Columns without their bit keep an empty value and consume no bytes from the
				// stream.
				boolean clomunHasData = columnHasData(nullBytes, c);

				if(clomunHasData) {
					switch(column.getDataType()) {
					case ftString:
						String str = stream.readAnsiString();
						value.setString(str);
						break;
					case ftInteger:
						value.setNumber(stream.readInt());
						break;
					case ftShortint:
						value.setNumber(stream.readShort());
						break;
					case ftLongWord:
						value.setNumber(stream.readLong());
						break;
					case ftExtended:
						value.setNumber(stream.readDouble());
						break;
					case ftBlob:
					case ftTypedBinary:						
						// Binary values carry a leading int length followed by that many bytes.
						int size = stream.readInt();
						
						byte[] data = readBinary(size);
						value.setBinary(data);				
						break;
					default:
						throw new IllegalStateException(
								String.format("Не поддерживаемый тип значения [%s]", column.getDataType()));
					}
				}				
			}
			record.setValues(values);

			records.add(record);
		}

		return records;
	}

	private byte[] readBinary(int size) throws IOException {
		if (size < 0) {
			throw new IllegalStateException(
					String.format("Некорректный размер двоичного значения [%d]", size));
		}
		// Copies in chunks of at most 8192 bytes, so a large declared size does not allocate its
		// full array before the data arrives; size 20000 reads 8192, 8192, then 3616. Size 0 skips
		// the loop and returns an empty array.
		int chunkSize = Math.min(size, 8192);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = size;
		while (remaining > 0) {
			int len = Math.min(remaining, chunk.length);
			stream.readBytes(chunk, 0, len);
			out.write(chunk, 0, len);
			remaining -= len;
		}
		return out.toByteArray();
	}

	private boolean columnHasData(byte[] nullBytes, int idx) {
		int byteNo = idx / 8;
		int bitNo = idx % 8;
		
		// Bits are taken least significant first: column 10 is bit 2 of byte 1.
		return ((nullBytes[byteNo] >> bitNo) & 1) != 0;
	}	
	
}
