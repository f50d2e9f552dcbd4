/*
 * Fluent builders for stiml Node trees. node(name) starts a builder, and the setters write
 * straight into its Node, while child builders are kept until build. build then builds each child
 * and attaches it through addNodes, which sets the child's parent.
 */
package ru.ralvotec.abi.gateway.protocol.stiml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public final class NodeBuilders {
  public static final class NodeBuilder {
    private final Node node;

    private final List<NodeBuilder> nodes = new ArrayList<>();

    private NodeBuilder(String name) {
      node = new Node(name);
    }

    /**
     * Call this once per builder, because each call adds the built children to the same Node
     * again.
     */
    public Node build() {
      node.addNodes(nodes.stream().map(NodeBuilder::build).collect(Collectors.toList()));
      return node;
    }

    public NodeBuilder attr(String name, String value) {
      node.addAttribute(name, value);
      return this;
    }

    /**
     * Stores the attribute string with its numeric value as given, and a "name=value" string is
     * also split into a parsed name and value.
     */
    public NodeBuilder rowAttr(String attribute, long value) {
      node.addRawAttribute(attribute, value);
      return this;
    }

    public NodeBuilder nodes(NodeBuilder... nodeBuilders) {
      this.nodes.addAll(Arrays.asList(nodeBuilders));
      return this;
    }

    public NodeBuilder content(String content) {
      node.setContent(content);
      return this;
    }

    public NodeBuilder data(byte[] data) {
      node.setData(data);
      return this;
    }

    public NodeBuilder tag(int tag) {
      node.setTag(tag);
      return this;
    }

    public NodeBuilder flags(int flags) {
      node.setFlags(flags);
      return this;
    }

    public NodeBuilder value(double value) {
      node.setValue(value);
      return this;
    }
  }

  public static NodeBuilder node(String name) {
    return new NodeBuilder(name);
  }
}
