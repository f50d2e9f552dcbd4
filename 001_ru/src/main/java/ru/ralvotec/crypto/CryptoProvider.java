/*
 * Lists the crypto providers, each with a fixed int code and a note. Codes map back to constants
 * through a table filled once when the class loads.
 */
package ru.ralvotec.crypto;

import java.util.HashMap;
import java.util.Map;

/**
 * Тип криптопровайдера
 *
 */
public enum CryptoProvider {
	/**
	 * Криптопровайдер не определен
	 */
	UnknownCryptoProvider(0){
		@Override
		public String note() {
			return "Неизвестный тип криптопровайдера";
		}},
		
	/**
	 * КриптоПро JCP
	 */
	ZalteVioJCP(1) {
		@Override
		public String note() {
			return "Крипто про JCP";
		}
	},
	
	/**
	 * КриптоПро CSP
	 */
	ZalteVioCSP(2){
		@Override
		public String note() {
			return "Крипто про CSP";
		}		
	};

	
	/**
	 * The static block fills this map from values(). The codes 0, 1 and 2 are distinct, so no
	 * entry replaces another.
	 */
	private static final Map<Integer,CryptoProvider> enumByValue = new HashMap<Integer,CryptoProvider>();
    static {
        for (CryptoProvider en : values()) {
            enumByValue.put(en.value, en);
        }
    }
    
    /**
	 * Возвращает назначение типа в виде строки
	 */
	public abstract String note();
    
    private int value;

    private CryptoProvider(int value) { this.value = value; }
    
    public int getValue() { return value; }
    
    /**
     * Returns null for a code that has no constant, such as 5.
     */
    public static CryptoProvider forValue(int value) {
        return enumByValue.get(value);
    }
    
    
    public static String noteForValue(Integer value){
		// A null value gives the note of UnknownCryptoProvider. The factories pass getValue() of
		// an existing constant, so the lookup finds an entry there.
		if(value == null)
			return UnknownCryptoProvider.note();
		else{
			return enumByValue.get(value).note();
		}
	}
}
