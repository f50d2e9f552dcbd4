/*
 * Reads and writes a remembered dialog position and size as four integer entries per dialog key,
 * through the inherited getInteger and setInteger. One node is created lazily by get and reused.
 * getPositionAndSize assembles a value object from the entries, setPositionAndSize writes one
 * back, and the value object tells callers whether a full position or a full size is present.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.preferences;

import java.util.Objects;

/**
 * Position and size of the Stimate dialogs, per dialog key, stored for the current stimate
 * configuration. Loaded once at module start (StimateCommonModule).
 */
public class StimateDialogsPreferencesNode extends PerStimateConfigPreferences {
	private static final String NODE_NAME = "stimate.dialogs";
	/**
	 * Suffixes appended to a dialog key: for key "grid" the entries are grid.x, grid.y, grid.width
	 * and grid.height.
	 */
	private static final String X = ".x";
	private static final String Y = ".y";
	private static final String WIDTH = ".width";
	private static final String HEIGHT = ".height";

	/**
	 * Created on the first call to get; the constructor is private, so get is the only way to
	 * obtain the node.
	 */
	private static StimateDialogsPreferencesNode instance;

	private StimateDialogsPreferencesNode() {
		super(NODE_NAME, 1);
	}

	public static StimateDialogsPreferencesNode get() {
		if (instance == null)
			instance = new StimateDialogsPreferencesNode();
		return instance;
	}

	/**
	 * @return the stored values for the dialog, or null when nothing is stored for it
	 */
	public PositionAndSizePreferences getPositionAndSize(String key) {
		PositionAndSizePreferences result = new PositionAndSizePreferences();
		result.setX(getInteger(key + X));
		result.setY(getInteger(key + Y));
		result.setWidth(getInteger(key + WIDTH));
		result.setHeight(getInteger(key + HEIGHT));
		// Only an entry with all four values missing counts as unstored; if just x is stored, the
		// result has x set and the rest null, so hasPosition and hasSizes both answer false.
		if (result.getX() == null && result.getY() == null && result.getWidth() == null && result.getHeight() == null)
			return null;
		return result;
	}

	/**
	 * Writes all four entries in turn, passing null fields to setInteger as they are; a null
	 * positionAndSize throws NullPointerException.
	 */
	public void setPositionAndSize(String key, PositionAndSizePreferences positionAndSize) {
		setInteger(key + X, positionAndSize.getX());
		setInteger(key + Y, positionAndSize.getY());
		setInteger(key + WIDTH, positionAndSize.getWidth());
		setInteger(key + HEIGHT, positionAndSize.getHeight());
	}

	public static class PositionAndSizePreferences {
		private Integer x;
		private Integer y;
		private Integer width;
		private Integer height;

		public Integer getX() {
			return x;
		}

		public void setX(Integer x) {
			this.x = x;
		}

		public Integer getY() {
			return y;
		}

		public void setY(Integer y) {
			this.y = y;
		}

		public Integer getWidth() {
			return width;
		}

		public void setWidth(Integer width) {
			this.width = width;
		}

		public Integer getHeight() {
			return height;
		}

		public void setHeight(Integer height) {
			this.height = height;
		}

		public boolean hasPosition() {
			return x != null && y != null;
		}

		public boolean hasSizes() {
			return width != null && height != null;
		}

		/**
		 * Field-by-field comparison in which two nulls match; hashCode hashes the same four
		 * fields, keeping the two consistent.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!(obj instanceof PositionAndSizePreferences))
				return false;
			PositionAndSizePreferences other = (PositionAndSizePreferences) obj;
			return Objects.equals(x, other.x) && Objects.equals(y, other.y) && Objects.equals(width, other.width)
					&& Objects.equals(height, other.height);
		}

		@Override
		public int hashCode() {
			return Objects.hash(x, y, width, height);
		}
	}
}
