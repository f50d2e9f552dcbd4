/*
 * Round-trip checks of the STIML codec: a node tree through NodeConverters.toBytes and fromBytes,
 * rejection of foreign or truncated bytes, ABL text through StimlAblWriter and StimlAblParser, and
 * JSON through NodeConverters.fromJson. assertSameTree compares two trees field by field,
 * recursing into the children.
 */
package ru.ralvotec.abi.gateway.protocol.stiml;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class StimlCodecTest {

	@Test
	void treeWithEveryKindOfContentSurvivesWriteAndParse() throws IOException {
		Node root = new Node("Result");
		root.setFlags(Node.FLAG_RECORD | Node.FLAG_CLOSED);
		root.setTag(7);
		root.setValue(-3.25);
		root.setContent("Смета на 2026 год");
		// Three raw attributes: a name=value pair with raw value 0, a bare name with raw value 12
		// and an empty value with raw value -1. The raw attribute lists must compare equal after
		// parsing.
		root.addRawAttribute("ConfigName=demo.drx", 0);
		root.addRawAttribute("Бухгалтерия", 12);
		root.addRawAttribute("Empty=", -1);
		root.setData(new byte[] { 0, 1, (byte) 0xFF, 0x7F });

		Node items = new Node("Items");
		items.setFlags(Node.FLAG_ARRAY);
		Node item = new Node("item");
		item.addAttribute("Text", "Первый");
		// A zero-length data array here and no data on the next item must stay distinct, since
		// assertSameTree requires null for null and an equal array otherwise.
		item.setData(new byte[0]);
		items.addNode(item);
		items.addNode(new Node("item"));
		root.addNode(items);

		Node utf8 = new Node("Заметка");
		// Content and attribute value of this node mix CJK, Cyrillic and the euro and check-mark
		// signs, all expected back unchanged under FLAG_UTF8.
		utf8.setFlags(Node.FLAG_UTF8);
		utf8.setContent("漢字 и кириллица");
		utf8.addAttribute("Знак", "€ ✓");
		root.addNode(utf8);

		Node parsed = NodeConverters.fromBytes(NodeConverters.toBytes(root));

		assertSameTree(root, parsed);
		// Name lookups are expected to ignore case: configname finds ConfigName and items finds
		// Items. The raw value 12 comes back as a Long.
		assertEquals("demo.drx", parsed.getAttributeFirstValue("configname"));
		assertEquals(Long.valueOf(12), parsed.getAttributeFirstRawValue("Бухгалтерия"));
		assertEquals("€ ✓", parsed.getFirstNode("Заметка").getAttributeFirstValue("Знак"));
		assertEquals("Первый", parsed.getFirstNode("items").getNodes("item").get(0).getAttributeFirstValue("Text"));
	}

	@Test
	void foreignOrCutBytesAreRejectedAsStiml() {
		byte[] bytes = NodeConverters.toBytes(new Node("Result"));

		// JSON text and a valid stream cut three bytes short must both throw StimlParserException
		// rather than yield a node.
		assertThrows(StimlParserException.class, () -> new StimlParser().parse(new ByteArrayInputStream("{\"result\":1}".getBytes())));
		assertThrows(StimlParserException.class,
				() -> new StimlParser().parse(new ByteArrayInputStream(Arrays.copyOf(bytes, bytes.length - 3))));
	}

	@Test
	void ablProgramTextKeepsItsLines() throws IOException {
		// Holds one CRLF break, LF breaks, an empty line and Cyrillic text; only CRLF is expected
		// to change, so the first break reads back as a lone LF.
		String text = "program Test;\r\nbegin\n  Сообщение('Привет');\n\nend.";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new StimlAblWriter(out).write(text);

		assertEquals(text.replace("\r\n", "\n"), new StimlAblParser().parse(new ByteArrayInputStream(out.toByteArray())));
	}

	@Test
	void nestedObjectWithTextAndAnotherKeyStaysANode() {
		Node root = NodeConverters.fromJson("{\"Filter\":{\"text\":\"Банки\",\"mode\":\"2\"}}");

		// The text value must not become an attribute named Банки on the root; it stays on Filter
		// beside mode.
		assertNull(root.getAttributeFirstRawValue("Банки"));
		Node filter = root.getFirstNode("Filter");
		assertEquals("Банки", filter.getAttributeFirstValue("text"));
		assertEquals("2", filter.getAttributeFirstValue("mode"));
	}

	private static void assertSameTree(Node expected, Node actual) {
		assertEquals(expected.getName(), actual.getName());
		assertEquals(expected.getFlags(), actual.getFlags());
		assertEquals(expected.getTag(), actual.getTag());
		assertEquals(expected.getValue(), actual.getValue());
		assertEquals(expected.getContent(), actual.getContent());
		assertEquals(expected.getRawAttributes(), actual.getRawAttributes());
		if (expected.getData() == null) {
			assertNull(actual.getData());
		} else {
			assertArrayEquals(expected.getData(), actual.getData());
		}
		assertEquals(expected.getNodes().size(), actual.getNodes().size());
		for (int i = 0; i < expected.getNodes().size(); i++) {
			// The parser must set each child's parent to the parsed node holding it.
			assertEquals(actual, actual.getNodes().get(i).getParent());
			assertSameTree(expected.getNodes().get(i), actual.getNodes().get(i));
		}
	}
}
