package ru.ralvotec.abi.stimate.birt.oda.impl;

/**
 * Property names understood by the ODA connection, grouped by the component that reads them.
 */
public final class StimateRuntimePluginConstants
{
	public static final class Connection
	{
    	/**
    	 * Свойство, указывающее хост Сервиса шлюза
    	 */
	    public static final String PROP_HOST = "host";
    	/**
    	 * Свойство, указывающее порт Сервиса шлюза
    	 */
	    public static final String PROP_PORT = "port";
    	/**
    	 * Свойство, указывающее открываемое соединение
    	 */
	    public static final String PROP_CONNECTION = "connection";
	    /**
	     * Логин пользователя
	     */
        public static final String PROP_USER = "user";
    	/**
    	 * Наименование рабочего места
    	 */
        public static final String PROP_WORKPLACE = "workplace";
        /**
         * Пароль пользователя
         */
        public static final String PROP_PASSWORD = "password";

        /**
         * Holds only constants and is never instantiated.
         */
        private Connection() {
        }
	}

	private StimateRuntimePluginConstants() {
	}
}
