package ru.ralvotec.abi.data.shared;

public final class ModelViews {

	private ModelViews () {
		// does nothing
	}

	/**
	 * Marker types for selecting views. Details covers both Summary and Audit fields.
	 */
	public static interface Summary {
	}

	public static interface Details extends Summary, Audit {
	}

	public static interface Audit {
	}
}
