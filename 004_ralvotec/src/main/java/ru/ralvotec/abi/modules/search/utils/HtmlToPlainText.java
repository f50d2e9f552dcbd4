/*
 * Turns a jsoup element tree into plain text for indexing. A depth-first traversal appends each
 * non-blank text node in trimmed form. It adds a line break on br and after each block element
 * closes, and the final text is trimmed.
 */
package ru.ralvotec.abi.modules.search.utils;

import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeTraversor;
import org.jsoup.select.NodeVisitor;

/**
 * Текст HTML-документа для индексации: текст узлов подряд, блочные элементы и переводы строк разделяются
 * переводом строки, лишние пробелы схлопываются.
 */
public class HtmlToPlainText {

    public String getPlainText(Element element) {
        TextCollector collector = new TextCollector();
        NodeTraversor.traverse(collector, element);
        return collector.toString().trim();
    }

    private static final class TextCollector implements NodeVisitor {

        private final StringBuilder text = new StringBuilder();

        @Override
        public void head(Node node, int depth) {
            if (node instanceof TextNode) {
                String value = ((TextNode) node).text();
                if (!value.trim().isEmpty()) {
                    // A space is added only after a non-space character, so "a" then "b" gives "a
                    // b", while text after a line break starts directly.
                    if (text.length() > 0 && !Character.isWhitespace(text.charAt(text.length() - 1))) {
                        text.append(' ');
                    }
                    text.append(value.trim());
                }
            } else if (node instanceof Element && "br".equals(((Element) node).tagName())) {
                newLine();
            }
        }

        @Override
        public void tail(Node node, int depth) {
            if (node instanceof Element && ((Element) node).isBlock()) {
                newLine();
            }
        }

        private void newLine() {
            // Skips repeated breaks, so nested blocks such as div in div give one line break, and
            // no break comes before the first text.
            if (text.length() > 0 && text.charAt(text.length() - 1) != '\n') {
                text.append('\n');
            }
        }

        @Override
        public String toString() {
            return text.toString();
        }
    }
}
