package ru.ralvotec.abi.gateway.protocol.stiml;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import ru.ralvotec.abi.gateway.protocol.stiml.io.StimateInputStream;
import ru.ralvotec.abi.gateway.protocol.stiml.io.StimateOutputStream;

/**
 * Writes a {@link Node} tree in the binary STIML form read by {@link StimlParser}.
 * <p>
 * Layout (numbers little-endian, strings as an int byte length, -1 for null, then the bytes):
 * <pre>
 * document = int SIGNATURE, node
 * node     = int flags, string name, int tag, double value, string content,
 *            int attributeCount, { string rawAttribute, long rawValue },
 *            int dataLength (-1 = no data), bytes data,
 *            int childCount, { node }
 * </pre>
 * Strings of a node flagged {@link Node#FLAG_UTF8} are UTF-8, all others cp1251.
 */
public class StimlWriter {

	/**
	 * "STML" read as a little-endian int.
	 */
	public static final int SIGNATURE = 0x4C4D5453;

	private final StimateOutputStream out;

	public StimlWriter(OutputStream out) {
		this.out = new StimateOutputStream(out);
	}

	public void write(Node node) throws IOException {
		out.writeInt(SIGNATURE);
		writeNode(node);
		out.flush();
	}

	private void writeNode(Node node) throws IOException {
		final Charset charset = charsetOf(node.getFlags());
		out.writeInt(node.getFlags());
		out.writeString(node.getName(), charset);
		out.writeInt(node.getTag());
		out.writeDouble(node.getValue());
		out.writeString(node.getContent(), charset);

		final List<Map.Entry<String, Long>> attributes = node.getRawAttributes();
		out.writeInt(attributes.size());
		for (Map.Entry<String, Long> attribute : attributes) {
			out.writeString(attribute.getKey(), charset);
			out.writeLong(attribute.getValue() != null ? attribute.getValue() : 0);
		}

		final byte[] data = node.getData();
		if (data == null) {
			out.writeInt(-1);
		} else {
			out.writeInt(data.length);
			out.writeBytes(data, 0, data.length);
		}

		final List<Node> children = node.getNodes();
		out.writeInt(children.size());
		for (Node child : children) {
			writeNode(child);
		}
	}

	static Charset charsetOf(int flags) {
		return (flags & Node.FLAG_UTF8) != 0 ? StandardCharsets.UTF_8 : StimateInputStream.ANSI_CHARSET;
	}
}
