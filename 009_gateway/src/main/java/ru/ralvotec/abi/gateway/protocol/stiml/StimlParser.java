/*
 * Turns a byte stream into a Node tree: parse checks the leading signature against
 * StimlWriter.SIGNATURE and then reads the root node, while readNode reads each node's fields in a
 * fixed order and recurses into its children. Running out of bytes anywhere is reported as a
 * StimlParserException with the stream position.
 */
package ru.ralvotec.abi.gateway.protocol.stiml;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import ru.ralvotec.abi.gateway.protocol.stiml.io.StimateInputStream;

/**
 * Reads a {@link Node} tree written by {@link StimlWriter} (the layout is described there).
 * Bytes that do not follow the layout raise {@link StimlParserException}.
 */
public class StimlParser {

	/**
	 * Deeper trees are taken for damaged data.
	 */
	private static final int MAX_DEPTH = 1000;

	public Node parse(InputStream source) throws IOException {
		final StimateInputStream in = new StimateInputStream(source);
		try {
			final int signature = in.readInt();
			if (signature != StimlWriter.SIGNATURE) {
				throw new StimlParserException(String.format("Данные не являются документом STIML (сигнатура 0x%08X)", signature));
			}
			return readNode(in, 0);
		} catch (EOFException e) {
			throw new StimlParserException("Документ STIML обрезан: позиция " + in.getPosition(), e);
		}
	}

	private Node readNode(StimateInputStream in, int depth) throws IOException {
		// The root is depth 0, so up to 1001 levels are accepted; the check runs before this
		// node's bytes are read.
		if (depth > MAX_DEPTH) {
			throw new StimlParserException("Слишком глубокая вложенность узлов STIML: позиция " + in.getPosition());
		}
		final int flags = in.readInt();
		// The flags pick the charset for every string of this node, so they must be read before
		// the name.
		final Charset charset = StimlWriter.charsetOf(flags);
		final Node node = new Node(in.readString(charset));
		node.setFlags(flags);
		node.setTag(in.readInt());
		node.setValue(in.readDouble());
		node.setContent(in.readString(charset));

		final int attributeCount = checkCount(in.readInt(), in);
		for (int i = 0; i < attributeCount; i++) {
			final String attribute = in.readString(charset);
			node.addRawAttribute(attribute, in.readLong());
		}

		final int dataLength = in.readInt();
		// A length of -1 marks a node without data and leaves its data unset, 0 gives an empty
		// array, and any other negative value is rejected.
		if (dataLength >= 0) {
			node.setData(in.readBytes(dataLength));
		} else if (dataLength != -1) {
			throw new StimlParserException("Неверная длина данных узла STIML: " + dataLength);
		}

		final int childCount = checkCount(in.readInt(), in);
		for (int i = 0; i < childCount; i++) {
			// Children are read depth-first in written order, each one level deeper than its
			// parent.
			node.addNode(readNode(in, depth + 1));
		}
		return node;
	}

	private static int checkCount(int count, StimateInputStream in) {
		// Rejects negative counts; zero is allowed and yields no attributes or children.
		if (count < 0) {
			throw new StimlParserException("Неверное количество элементов узла STIML: " + count + ", позиция " + in.getPosition());
		}
		return count;
	}
}
