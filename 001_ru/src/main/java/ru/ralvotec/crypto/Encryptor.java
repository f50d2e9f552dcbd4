/*
 * Declares encryption of byte arrays, files and XML for a certificate opened through
 * CertificateUsingContext. The byte and file methods pass JCA cipher exceptions up to the caller.
 * The XML methods declare none and return either an output stream or a string.
 */
package ru.ralvotec.crypto;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public interface Encryptor extends Crypto, CertificateUsingContext {
	public abstract byte[] encrypt(byte[] objForCrypt) throws
		NoSuchAlgorithmException, 
		InvalidKeyException,
		IllegalStateException,
		IllegalBlockSizeException, 
		BadPaddingException, 
		NoSuchPaddingException;


	/**
	 * The file variants add IOException to the cipher exceptions, for reading the input and
	 * writing the output.
	 */
	public abstract void encrypt(File inFile, File outFile) throws IOException,
		NoSuchAlgorithmException,
		InvalidKeyException,
		IllegalStateException,
		IllegalBlockSizeException, 
		BadPaddingException, 
		NoSuchPaddingException;


	public abstract void encrypt(String inFileName, String outFileName)	throws IOException,
		NoSuchAlgorithmException,
		InvalidKeyException, 
		IllegalStateException,
		IllegalBlockSizeException, 
		BadPaddingException, 
		NoSuchPaddingException;
	
	/**
	 * These XML methods declare no checked exceptions, so an implementation can only throw
	 * unchecked ones or report failure through its return value.
	 */
	public abstract OutputStream encryptXML(InputStream inXML);
	public abstract OutputStream encryptXML(String inXML);
	public String encryptStringXML(InputStream inXML);
	public abstract String encryptStringXML(String inXML);
}
