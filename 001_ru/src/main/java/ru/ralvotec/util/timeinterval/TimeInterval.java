package ru.ralvotec.util.timeinterval;

import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

import ru.ralvotec.util.StringUtils;

/**
 * Преобразователь строки в интервал времени:
 * любое кол-во дней, часов, минут и секунд, в том числе дробное
 * в строке каждой единица времени отделена от другой каким-либо разделителем например пробелом :)
 * 
 * Знак '-' перед интервалом времени указывает что его нужно начинать вчитать не прибавлять!!!
 */

public class TimeInterval {

	/**
	 * Тип элемента интервала времение
	 */
	public enum IntervalElementType {
		/**
		 * В секундах
		 */
		sec,
		/**
		 * В минутах
		 */
		min,
		/**
		 * В часаx
		 */
		hour,
		/**
		 * В днях
		 */
		day,
		/**
		 * В неделях
		 */
		week;
	}

	/**
	 * Тип запрашиваемой нотации.
	 * Нужен когда например нотация для английского языка и 'd' будет и для "дней" и для "день"
	 * Но при парсинге лучше ввести 'D', а при формировании отчета 'день'
	 */
	public enum ActionType {
		/**
		 * нотация для вводимого текста
		 */
		parsing,
		/**
		 * нотация для отчета
		 */
		generating;
	}



	/**
	 * Элемент интервала времени, например '1d'
	 *
	 */
	private static class IntervalElement {
		private double value; 
		private IntervalElementType type;

		private TimeIntervalElementNotation notation;

		public IntervalElement(String element, TimeIntervalElementNotation notation) throws TimeIntervalParseErrorException, TimeIntervalNotationNotFound {
			this.notation = notation;

			// готовимся к перебору каждой используемой нотации поочереди
			for ( TimeInterval.IntervalElementType elType: TimeInterval.IntervalElementType.values()) {
				// какая нотация используется для различных типов
				String testNotation = this.notation.getNotationForElementType(0, elType, ActionType.parsing).toUpperCase().trim();
				// проверим присутствие нотации в блоке
				int notationIndex = element.indexOf(testNotation, 0);
				// A match at index 0 is skipped, so the unit letter must follow at least one
				// digit; "D5" is not accepted as five days.
				if ( notationIndex>0 ) {
					setType(elType);
					try {
						// Every unit, seconds too, may be fractional; "1.5M" is read as 90 seconds.
						setValue( Double.parseDouble(element.replace(testNotation, "")) );
						return;
					} catch (NumberFormatException e) {
						throw new TimeIntervalParseErrorException("Ошибка разбора строки ["+element+"] ошибка ["+e.getMessage()+"]");
					}
				}
			}
			// This is thrown when no unit letter is found; the constructor that builds elements
			// catches it and glues the next token on.
			throw new TimeIntervalNotationNotFound("В строке ["+element+"] не содержится нотация!");
		}

		@Override
		public String toString() {
			return String.valueOf(getValue()) + notation.getNotationForElementType( getValue(), this.type, ActionType.generating);
		}

		/**
		 * Тип элемента интервала
		 * @return
		 */
		public IntervalElementType getType() {
			return this.type;
		}

		/**
		 * Получение интервала в секундах (длительность интервала)
		 * @return
		 */
		public long getSecValue() {
			// Fractions are cut off by the cast at the end, for example 1.5 hours gives 1.5 * 3600
			// = 5400 seconds.
			switch ( getType() ) {
			case sec: return (long) value;
			case min: return (long) (value * 60d);
			case hour: return (long) (value * 60d * 60d);
			// Day and week lengths come from the notation, so the same text can give different
			// seconds under different notations.
			case day: return (long) (value * 60d * 60d *notation.hoursInDay());
			case week: return (long) (value * 60d * 60d *notation.hoursInDay()*notation.dayInWeek());
			default: throw new TimeIntervalParseErrorException("Неизвестный тип");

			}
		}

		public void setType(IntervalElementType type) {
			this.type = type;
		}

		public double getValue() {
			return value;
		}

		public void setValue( double value) {
			this.value = value;
		}
	}

	private TimeIntervalElementNotation notation;

	/**
	 * Получение текстовой помощи для пользователя
	 * @return
	 */
	public String getUserHelp() {
		return notation.getNonationUserHelp();
	}

	/**
	 * Интервал времени
	 */
	private long secValue = 0;

	/**
	 * Инициализация на основе секунд
	 * @param sec
	 * @param notation
	 */
	public TimeInterval(long sec, TimeIntervalElementNotation notation) {
		secValue = sec;
		this.notation = notation;
	}

	/**
	 * Инициализация на основе строкового представления
	 * @param interval - параметры
	 * @param notation - нотация Интервальных Элементов
	 * @throws TimeIntervalParseErrorException
	 */
	public TimeInterval(String interval, TimeIntervalElementNotation notation) throws TimeIntervalParseErrorException {

		secValue = 0;
		this.notation = notation;
		
		// The == test compares references, so only the interned literal "" takes this early
		// return.
		if ( interval==null || interval=="") return ;

		boolean isSetValue = false;
		String element = "";
		try {
			// создадим парсер исходной строки
			StringTokenizer intervalParser = new StringTokenizer(interval, this.notation.getNonationDividor());
			// идем поэлементно по блокам в строке
			while (intervalParser.hasMoreTokens()) 	{
				isSetValue = false;
				// Text carried over from earlier tokens that had no unit is joined with no
				// separator, so "1 5 H" is read as "15H".
				element = element+intervalParser.nextToken().trim().toUpperCase();
				try {
					IntervalElement token =  new IntervalElement( element, this.notation);
					// Elements only add to the total; no sign is read, so a negative total can
					// only come from subtraction.
					secValue = secValue + token.getSecValue();
					isSetValue = true;
					element = "";
				} catch (TimeIntervalNotationNotFound e) {
					// нотация еще не найдена - присоединяем следующий блок к текущему
				}
			}
		} catch (Exception e) {
			// Any failure, including a bad number, is wrapped into one parse error that names the
			// whole input string.
			throw new TimeIntervalParseErrorException("Ошибка преобразования строки ["+interval+"] в интервал времени! текст ошибки: "+e.getMessage());
		}
		// This fails when trailing text never found a unit, for example "2H 30" leaves "30"
		// pending.
		if ( element!="" && isSetValue==false ) 
			throw new TimeIntervalParseErrorException("Ошибка преобразования строки ["+interval+"] в интервал времени! Неудалось прочитать строку!");
		
	}

	/**
	 * Интервал времени в секундах
	 * @return
	 */
	public long toSec() {
		return secValue;
	}

	/**
	 * Текстовое преобразование интервала времени
	 * 3h 2m 3s etc
	 */
	public String toString() {
		// Hours, minutes and seconds here use a fixed 60-minute hour through TimeUnit, while days
		// use the notation's hoursInDay.
		int day = (int) (secValue/ ( notation.hoursInDay() *60*60 ));
		long hours = TimeUnit.SECONDS.toHours(secValue)-day*notation.hoursInDay();
		long minute = TimeUnit.SECONDS.toMinutes(secValue) - (TimeUnit.SECONDS.toHours(secValue)*60);
		long second =  TimeUnit.SECONDS.toSeconds(secValue) - (TimeUnit.SECONDS.toMinutes(secValue)*60); 
		int week = 0;

		// When dayInWeek is 0, weeks are not split out, so 10 days stay "10 days" and no division
		// by zero happens.
		if ( notation.dayInWeek()>0) {
			// With 7 days per week, 10 days become week = (10 - 3) / 7 = 1 and day = 3.
			week = (day-(day % notation.dayInWeek()))/ notation.dayInWeek();
			day = day % notation.dayInWeek();
		}

		// A zero interval, or one that has only negative parts, gives an empty string because
		// every part must be above zero.
		String result = week==0?"":String.valueOf(week)+
				notation.getNotationForElementType(week, IntervalElementType.week, ActionType.generating);
		if ( day>0 )  result = StringUtils.concat(result,
				String.valueOf(day)+
				notation.getNotationForElementType(day, IntervalElementType.day, ActionType.generating),
				notation.getNonationDividor());
		if ( hours>0 )  result = StringUtils.concat(result,
				String.valueOf(hours)+
				notation.getNotationForElementType(hours, IntervalElementType.hour, ActionType.generating),
				notation.getNonationDividor());
		if ( minute>0 )  result = StringUtils.concat(result,
				String.valueOf(minute)+
				notation.getNotationForElementType(minute, IntervalElementType.min, ActionType.generating),
				notation.getNonationDividor());
		if ( second>0 )  result = StringUtils.concat(result,
				String.valueOf(second)+
				notation.getNotationForElementType(second, IntervalElementType.sec, ActionType.generating),
				notation.getNonationDividor());
		return result; 
	}

	/**
	 * Сложение двух интервалов времени
	 * @param one
	 * @param two
	 * @param notation - нотация Интервальных Элементов
	 * @return
	 */
	public static TimeInterval addition(TimeInterval one, TimeInterval two, TimeIntervalElementNotation notation) {
		return new TimeInterval(one.toSec()+two.toSec(), notation);
	}
	
	public void add(TimeInterval summand) {
		this.secValue += summand.toSec();
	}

	/**
	 * Вычитание двух интервалов времени
	 * @param minuend - уменьшаемое
	 * @param subtrahend - вычитаемое
	 */
	public static TimeInterval subtraction(TimeInterval minuend, TimeInterval subtrahend, TimeIntervalElementNotation notation)
	{
		return new TimeInterval(minuend.toSec()-subtrahend.toSec(), notation);
	}
	
	public void subtract( TimeInterval subtrahend) {
		this.secValue -= subtrahend.toSec();
	}

}
