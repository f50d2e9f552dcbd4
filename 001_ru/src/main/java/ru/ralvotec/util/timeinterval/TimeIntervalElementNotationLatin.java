/*
 * Gives TimeInterval a one-letter Latin unit for each element type, a space as separator, 24-hour
 * days and 7-day weeks, and uses the same letters for parsing and for output.
 */
package ru.ralvotec.util.timeinterval;

import ru.ralvotec.util.timeinterval.TimeInterval.ActionType;
import ru.ralvotec.util.timeinterval.TimeInterval.IntervalElementType;

/**
 * Класс нотации для IntervalElement
 * 
 */
public class TimeIntervalElementNotationLatin implements TimeIntervalElementNotation {

	@Override
	public String getNotationForElementType( double mantissa, IntervalElementType elementType, ActionType actionType) {
		// Count and action type are ignored, so output reads like 2w 3d and parses back, because
		// TimeInterval upper-cases both the input token and this letter before matching.
		switch (elementType) {
		case sec: return "s";
		case min: return "m";
		case hour:return "h";
		case day: return "d";
		case week: return "w";
		default:
			throw new TimeIntervalParseErrorException("Неизвестный тип элемента интервала");
		}

	}

	@Override
	public String getNonationDividor() {
		return " ";
	}

	@Override
	public String getNonationUserHelp() {
		// The help text is built from hoursInDay and dayInWeek, so it follows any change to them.
		return "Вы должны указать время ('X') и единицу измерения, например Xw, Xd, Xh или Xm используется для представления недель (w), "
				+ "дней (d), часов (h) и минут (m) соответственно. "
				+ " При этом 1 день равен "+String.valueOf(hoursInDay())+" часов, 1 неделя равна "+String.valueOf(dayInWeek())+" дням!";
	}

	@Override
	public Integer dayInWeek() {
		return 7;
	}

	@Override
	public Integer hoursInDay() {
		return 24;
	}
}
