package ru.ralvotec.abi.modules.stimate.security.services.pfr;

import ru.ralvotec.abi.modules.stimate.security.services.pfr.dto.PfrToken;

/**
 * Сервис работы с токенами аутентификации ПФР
 */
public interface StimatePfrTokenService {

	/**
	 * Создает PfrToken из JSON-строки
	 * 
	 * @param tokenStr сообщение ответа сервиса аутентификации
	 * @return токен аутентификации
	 * @throws NullPointerException в случае если tokenStr is null
	 */
	PfrToken getTokenFromStr(String tokenStr);

	/**
	 * Истек ли токен
	 * 
	 * @param token токен для проверки
	 * @return true - истек
	 * @throws NullPointerException в случае если token is null или token.expires is null
	 */
	boolean isTokeExpire(PfrToken token);

	/**
	 * Запрос на обновление токена авторизации
	 *
	 * @param refreshToken токен используемый для получения нового токена авторизации
	 * @return тело ответа с новым токеном
	 * @throws IllegalArgumentException в случае, если refreshToken is null или пуст
	 */
	String refreshToken(String refreshToken);
}
