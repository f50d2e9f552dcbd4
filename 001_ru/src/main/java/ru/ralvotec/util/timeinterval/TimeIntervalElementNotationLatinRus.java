/*
 * Reads input with single upper-case Latin letters but writes output as Russian unit words whose
 * form depends on the count. Separator, day length and week length are the same as in the plain
 * Latin notation, so text typed for one parses under the other.
 */
package ru.ralvotec.util.timeinterval;

import ru.ralvotec.util.StringUtils;
import ru.ralvotec.util.timeinterval.TimeInterval.ActionType;
import ru.ralvotec.util.timeinterval.TimeInterval.IntervalElementType;

/**
 * Класс нотации для IntervalElement
 * 
 */
public class TimeIntervalElementNotationLatinRus implements TimeIntervalElementNotation {

	public TimeIntervalElementNotationLatinRus() {
	}

	@Override
	public String getNotationForElementType( double mantissa, IntervalElementType elementType, ActionType actionType) {
		// Parsing ignores the mantissa. For output it is cut to a long and StringUtils picks one
		// of three word forms, each with a leading space, so TimeInterval.toString gives text like
		// 3 часа. These words hold no Latin unit letter, so generated text does not parse back
		// through this notation.
		switch (elementType) {
		case sec: return actionType == ActionType.parsing?"S":StringUtils.getNumberSubscriptionCase((long)mantissa, " секунда", " секунды", " секунд");
		case min: return actionType == ActionType.parsing?"M":StringUtils.getNumberSubscriptionCase((long)mantissa, " минута", " минуты", " минут");
		case hour: return actionType == ActionType.parsing?"H":StringUtils.getNumberSubscriptionCase((long)mantissa, " час", " часа", " часов");
		case day: return actionType == ActionType.parsing?"D":StringUtils.getNumberSubscriptionCase((long)mantissa, " день", " дня", " дней");
		case week: return actionType == ActionType.parsing?"W":StringUtils.getNumberSubscriptionCase((long)mantissa, " неделя", " недели", " недель");

		default:
			throw new TimeIntervalParseErrorException("Неизвестный тип элемента интервала");
		}

	}

	@Override
	public String getNonationDividor() {
		return " ";
	}

	/**
	 * The help text shows lower-case letters, but input is upper-cased before matching, so either
	 * case is accepted.
	 */
	public String getNonationUserHelp() {
		return "Вы должны указать время ('X') и единицу измерения, например Xw, Xd, Xh или Xm используется для представления недель (w), "
				+ "дней (d), часов (h) и минут (m) соответственно. "
				+ " При этом 1 день равен "+String.valueOf(hoursInDay())+" часов, 1 неделя равна "+String.valueOf(dayInWeek())+" дням!";
	}

	@Override
	public Integer dayInWeek() {
		// Calendar week: seven days of hoursInDay() hours each.
		return 7;
	}

	@Override
	public Integer hoursInDay() {
		return 24;
	}

}
