package ru.ralvotec.crypto;

/**
 * Тип защищенного хранилища
 * 
 *
 */
public enum KeyStoreType {
		/**
		 * неизвестный тип хранилища
		 */
		UnknownKeyStoreType,
		/**
		 * реестр
		 */
		HDImageStore,		
		/**
		 * дискета
		 */
		FloppyStore,		
		/**
		 * защищенное хранилище OCF
		 */
		OCFStore,		
		/**
		 * защищенное хранилище J6CF
		 */
		J6CFStore,
		/**
		 * защищенное хранилище Рутокен
		 */
		RutokenStore
	}
