package ru.ralvotec.crypto.impl.encryptor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import ru.ZalteVio.JCP.tools.Array;
import ru.ralvotec.crypto.Encryptor;
import ru.ralvotec.crypto.impl.CertificateUsingContextJCPImpl;

/**
 * Класс для шифрования данных с использованием КриптоПро JCP
 * 
 * Шифрование пока не реализовано
 */
public class ZalteVioJCPEncryptor extends CertificateUsingContextJCPImpl implements Encryptor
{
	/**
	 * Длина вектора для гаммирования
	 */
	private static final int RND_LENGTH = 8;
    
	/**
	 * Алгоритм шифра (режим)
	 */
    private static final String CIPHER_ALG="GOST28147/CFB/NoPadding";
        
    /**
     * Шифрует byte[]
     * TODO написать реализацию, пока всегда возвращает null
     * @param data массив данных для шифрования
     */
    @Override
	public byte[] encrypt(byte[] data) throws NoSuchAlgorithmException, InvalidKeyException, IllegalStateException, IllegalBlockSizeException, BadPaddingException, NoSuchPaddingException {
		
    	// проверяем открыты ли провайдер и сертификат
    	checkCertCryptoContext();
    	// The context check runs first, so an unopened provider or certificate fails with an
    	// exception before any result is produced.
    	return null;
	}

	@Override
	public void encrypt(File dataFile, File encryptedFile) throws IOException, 
		NoSuchAlgorithmException, InvalidKeyException, IllegalStateException, 
		IllegalBlockSizeException, BadPaddingException, NoSuchPaddingException  {
		// The whole data file is read into memory. If the certificate context check in
		// encrypt(byte[]) throws, encryptedFile is never written.
		Array.writeFile(encryptedFile,  encrypt (Array.readFile(dataFile)));
	}
	
	@Override
	public void encrypt(String dataFilePath, String encryptedFilePath) 
			throws IOException, NoSuchAlgorithmException, InvalidKeyException, 
			IllegalStateException, IllegalBlockSizeException, BadPaddingException, 
			NoSuchPaddingException {		
		// This works like the File overload but takes paths. A failed context check leaves
		// encryptedFilePath untouched.
		Array.writeFile(encryptedFilePath,  encrypt (Array.readFile(dataFilePath)));
	}

	@Override
	public OutputStream encryptXML(InputStream xmlStream) {
		// TODO написать реализацию
		return null;
	}

	@Override
	public OutputStream encryptXML(String xmlString) {
		// TODO. написать реализацию
		return null;
	}

	@Override
	public String encryptStringXML(InputStream xmlStream) {
		// TODO. написать реализацию
		return null;
	}

	@Override
	public String encryptStringXML(String xmlString) {
		// TODO написать реализацию
		return null;
	}

}
