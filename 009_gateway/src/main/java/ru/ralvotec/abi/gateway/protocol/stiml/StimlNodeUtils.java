package ru.ralvotec.abi.gateway.protocol.stiml;

/**
 * Helpers for walking a {@link Node} tree.
 */
public final class StimlNodeUtils {

	private StimlNodeUtils() {
	}

	/**
	 * First child of the parent with the given name, ignoring case; null when the parent is null
	 * or has no such child.
	 */
	public static Node findChild(Node parent, String name) {
		if (parent == null || name == null) {
			return null;
		}
		return parent.getFirstNode(name);
	}
}
