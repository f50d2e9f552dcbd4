package ru.ralvotec.abi.modules.stimate.common.gwt.client.utils;

import com.sencha.gxt.core.client.GXT;

public class CryptoUtils {

	/**
	 * @return true, если браузер один из {Chrome, Firefox}
	 */
	public static final boolean isBrowserAllowCryptoPlugins() {
		// Gecko covers Firefox.
		return GXT.isChrome() || GXT.isGecko();
	}

	/** Необходимо для того, чтобы конвертировать строку с национальным набором символов
	 *  в кодировке utf-16 (внутреннее представление кодировки в Java) в utf-8 и далее
	 *  закодировать полученную строку в Base64. Javascript позволяет использовать вис.
	 *  функции escape и encodeURIComponent для конвертации, а функцию btoa - для 
	 *  кодирования в Base64.
	 */
	public static native String convertEncodingAndBase64Encode(String input) /*-{
            // (!!) Symbols should be in ASCII from 0 to 255.
            // (!!) Or else the result will be demaged!
            var extractAllBytes = function(string) {
                var result = [];
                for (var i = 0, l = string.length; i < l; i++)
                result[i] = string.charCodeAt(i);
            
                return result;
            };
            
            var encode = function(string) {
                var characters = [];
                var string_bytes = extractAllBytes(string);
            
                string_bytes.forEach(function (b) {
                    var character = String.fromCharCode(b);
                    characters.push(character);
                });
                var abi64 = btoa(characters.join(''));
                return abi64;
            };
            
            // Code point to UTF-16
            function fromCharCode_UTF16(codePoint) {
                if (codePoint >= 0x10000) {
                    var highSurrogate = Math.floor((codePoint - 0x10000) / 0x400) + 0xD800,
                        lowSurrogate = (codePoint - 0x10000) % 0x400 + 0xDC00;
                    return String.fromCharCode(highSurrogate, lowSurrogate);
                }
                return String.fromCharCode(codePoint);
            }
            
            var toUTF8 = function(string) {
                return unescape(encodeURIComponent(string));
            }
            
            var convertUTF16to32and8 = function(utf16_string) {
                var utf32_string = '';
                for (var i = 0, l = utf16_string.length; i < l; i++) {
                    var codePoint = utf16_string.codePointAt(i);
                    utf32_string += fromCharCode_UTF16(codePoint);
                    if (codePoint >= 0x10000) i++;
                }
            
                return utf32_string;
            };
            
            var utf32 = convertUTF16to32and8(input);
            var utf8 = toUTF8(utf32);
            var abi64 = encode(utf8);
            console.log(utf8);
            
            return abi64;
}-*/;
	

}
