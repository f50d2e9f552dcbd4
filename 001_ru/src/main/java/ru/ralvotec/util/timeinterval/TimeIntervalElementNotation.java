package ru.ralvotec.util.timeinterval;

/**
 * Класс нотации для IntervalElement
 * если делать нотацию для английских текстовых нотаций то реализовать  класс и .. так и все, но рулить этот класс
 *
 */
public interface TimeIntervalElementNotation {
	
	/**
	 * Сколько часов в сутках
	 * @return
	 */
	Integer hoursInDay();
	
	/**
	 * Сколько дней в неделе
	 * @return
	 */
	Integer dayInWeek();
	
	/**
	 * Получение нотации для типа
	 * @param elementType - тип
	 * @param actionType -  действия (см ActionType)
	 * @param mantissa - мантисса - нужна для падежа
	 * @return
	 */
	String getNotationForElementType( double mantissa, TimeInterval.IntervalElementType elementType, TimeInterval.ActionType actionType);
	
	/**
	 * Получение сепаратора между элементами (например пробел)
	 * @return
	 */
	String getNonationDividor();
	
	/**
	 * Получение строки описания формата и другой помощи для пользователей
	 * @return
	 */
	String getNonationUserHelp();
	
}
