package ru.ralvotec.abi.gateway.tarification;

import ru.ralvotec.abi.gateway.refbook.model.RefBookMetadata;

/*
 * 
 * Шлюз для доступа к метаданным тарификации.<br/>
 * 
 * Шлюз используется для получения метаданных таблиц справочника, по своей сути, 
 *  является прокси обекта ITarification системы Вист.Свод.<br/>
 * 
 */
public interface TarificationGateway {

	RefBookMetadata getTableMetadata(String sectionId);

}
