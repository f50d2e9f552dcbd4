/*
 * Declares decryption of byte arrays, of files given by path or File, and of XML given as a stream
 * or string. Results come back as bytes, a stream or a string. EncryptFactory.makeDecryptor opens
 * the private-key context before handing out an instance.
 */
package ru.ralvotec.crypto;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Decryptor extends Crypto, PrivateKeyUsingContext {
	public byte[] decrypt(byte[] objForDecrypt);
	public void decrypt(String inputFilePath, String outFilePath) throws IOException;
	public void decrypt(File inputFile, File outFile) throws IOException;
	public OutputStream decryptXML(InputStream inXML);
	public OutputStream decryptXML(String inXML);
	public String decryptStringXML(InputStream inXML);
	public String decryptStringXML(String inXML);
}
