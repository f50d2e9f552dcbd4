package ru.ralvotec.abi.gateway.protocol.stiml;

import java.io.IOException;
import java.io.OutputStream;

import ru.ralvotec.abi.gateway.protocol.stiml.io.StimateOutputStream;

/**
 * Writes ABL program text in the form read by {@link StimlAblParser}: the line count, then for
 * each line its number (from 0) and its text.
 */
public class StimlAblWriter {

	private final StimateOutputStream out;

	public StimlAblWriter(OutputStream out) {
		this.out = new StimateOutputStream(out);
	}

	public void write(String text) throws IOException {
		final String[] lines = text == null || text.isEmpty() ? new String[0] : text.split("\r?\n", -1);
		out.writeInt(lines.length);
		for (int i = 0; i < lines.length; i++) {
			out.writeInt(i);
			out.writeAnsiString(lines[i]);
		}
		out.flush();
	}
}
