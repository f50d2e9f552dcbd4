/*
 * Chart description nested three deep: a type and series, each series holds a title and points,
 * and each point holds a label and a y value. All fields have getters only and no setters, and an
 * unfilled array stays null.
 */
package ru.ralvotec.abi.gateway.common.model;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;

/**
 * A chart of a cube report: its type and series of points.
 */
public class ChartMetadata extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	private SerieMetadata[] series;
	private ChartType type;

	public SerieMetadata[] getSeries() {
		return series;
	}

	public ChartType getType() {
		return type;
	}

	public static class SerieMetadata extends BaseStimateModel {
		private static final long serialVersionUID = 1L;

		private Point[] points;
		private String title;

		public Point[] getPoints() {
			return points;
		}

		public String getTitle() {
			return title;
		}
	}

	public static class Point extends BaseStimateModel {
		private static final long serialVersionUID = 1L;

		/**
		 * A double, so a point with no value reads as 0.0, not null.
		 */
		private double y;
		private String label;

		public double getY() {
			return y;
		}

		public String getLabel() {
			return label;
		}
	}
}
