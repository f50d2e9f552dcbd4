package ru.ralvotec.crypto.impl.decryptor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.ZalteVio.JCP.tools.Array;
import ru.ralvotec.crypto.Decryptor;
import ru.ralvotec.crypto.impl.PrivateKeyUsingContextJCPImpl;

/**
 * Класс для дешифрации данных с использованием КриптоПро JCP
 * 
 * Дешифрование пока не реализовано
 */
public class ZalteVioJCPDecryptor extends PrivateKeyUsingContextJCPImpl implements Decryptor
{
	/**
	 * Алгоритм шифра (режим)
	 */
    private static final String CIPHER_ALG="GOST28147/CFB/NoPadding";

    /**
     * Дешифрует byte[]
     * TODO написать реализацию, пока всегда возвращает null
     * @param cryptedData предполагается получить ранее зашифрованный массив данных 
     */
    @Override
	public byte[] decrypt(byte[] cryptedData) {
    	// проверяем открыты ли провайдер и ключ
    	checkOpenedCryptoContext();
    	// The context check runs before the return, so an unopened provider or key fails here with
    	// an exception rather than with a result.
    	return null;
    }

	@Override
	public void decrypt(File cryptedDataFile, File dataFile) throws IOException {
		// The whole encrypted file is read into memory. If the context check in decrypt(byte[])
		// throws, dataFile is never written.
		Array.writeFile(dataFile,  decrypt (Array.readFile(cryptedDataFile)));
	}
	
	@Override
	public void decrypt(String cryptedDataFilePath, String dataFilePath) throws IOException {	
		// This works like the File overload but takes paths. A failed context check leaves
		// dataFilePath untouched.
		Array.writeFile(dataFilePath,  decrypt (Array.readFile(cryptedDataFilePath)));
	}

	@Override
	public OutputStream decryptXML(InputStream xmlStream) {
		// TODO написать реализацию
		return null;
	}
	
	@Override
	public OutputStream decryptXML(String xmlString) {
		// TODO написать реализацию
		return null;
	}

	@Override
	public String decryptStringXML(InputStream xmlStream) {
		// TODO написать реализацию
		return null;
	}
	
	@Override
	public String decryptStringXML(String xmlString) {
		// TODO написать реализацию
		return null;
	}

}
