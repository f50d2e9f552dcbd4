/*
 * Adds PKCS5, ISO 10126 and ANSI X9.23 padding around a GostCipher that does the block encryption
 * itself. Every engine call is forwarded to that cipher, and padding is only handled when the
 * cipher reports block mode and one of those three padding names was chosen. When encrypting, data
 * passes straight through and the padding block is built and encrypted at the final step. When
 * decrypting, the last 8 ciphertext bytes are always held back in a buffer, so that at the final
 * step that block can be decrypted, its padding checked and the padding removed. The buffer and
 * its length are shared state that resetInit clears after every final step and after any Error or
 * RuntimeException.
 */
package ru.ZalteVio.Crypto.Cipher;

import java.io.NotSerializableException;
import java.io.ObjectStreamException;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Random;
import java.util.ResourceBundle;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

import ru.ZalteVio.JCP.tools.JCPLogger;

public class Padding5Cipher extends CipherSpi {

    /**
     * The padding code assumes an 8-byte block: padding lengths, the held-back block and the
     * restBuffer size all use this value.
     */
    public final static int STEP_LENGTH = 8;	//Количество обрабатываемых за один шаг данных
    public final static int MODE_NOT_SET = 0;
    public final static int MODE_NO_PADDING = 1;
    public final static int MODE_PKCS5_PADDING = 2;
    /**
     * Padding is handled by this class only when paddingMode is MODE_PKCS5_PADDING or higher,
     * which covers this value, the ISO value and the ANSI value.
     */
    public final static int MODE_ISO_PADDING = 3;
    public final static int MODE_ANSI_PADDING = 4;

    private final GostCipher gostCipher;
    /**
     * Shares the message bundle of GostCipher, so the error texts here use the same keys
     * ("InvTextLen", "CryptErr").
     */
    public static final ResourceBundle resource = GostCipher.resource;

    private int paddingMode = MODE_NOT_SET;
    /**
     * While decrypting, this holds the ciphertext bytes not yet passed to gostCipher (up to one
     * block). While encrypting, it is reused as scratch space for the padding bytes.
     */
    private byte[] buffer = new byte[STEP_LENGTH];
    private int bufferLength = 0;

    /**
     * Holds the operation mode read from gostCipher by setOpmode. It is tested as bit flags with
     * Cipher.ENCRYPT_MODE and Cipher.DECRYPT_MODE.
     */
    private int mode = 0;
    private boolean blockMode = false;

    /**
     * Конструктор для получения кодера с паддингом
     */
    protected Padding5Cipher(GostCipher gostCipher)
    {
        this.gostCipher = gostCipher;
    }

    public void engineSetMode(String mode)
                        throws NoSuchAlgorithmException{

        gostCipher.engineSetMode(mode);
    }

    public void engineSetPadding(String padding)
                        throws NoSuchPaddingException {
        // For the three padding names handled here, gostCipher is switched to NoPadding so that
        // padding is not added twice. Any other name goes to gostCipher unchanged, and this
        // wrapper then only passes data through.
        if (padding.equalsIgnoreCase("PKCS5_PADDING") ||
            padding.equalsIgnoreCase("PKCS5Padding")) {
            gostCipher.engineSetPadding("NoPadding");
            this.paddingMode = MODE_PKCS5_PADDING;        
        } else if(padding.equalsIgnoreCase("ISO10126Padding")) {
        	gostCipher.engineSetPadding("NoPadding");
            this.paddingMode = MODE_ISO_PADDING;        
        } else if(padding.equalsIgnoreCase("ANSIX923Padding")) {
        	gostCipher.engineSetPadding("NoPadding");
            this.paddingMode = MODE_ANSI_PADDING;        
        }
        else { 
        	gostCipher.engineSetPadding(padding);
        	this.paddingMode = MODE_NO_PADDING;
        }
    }

    protected int engineGetBlockSize(){

        return gostCipher.engineGetBlockSize();
    }

    public int engineGetOutputSize(int inputLen) {
    	try{
    		int needLen = gostCipher.engineGetOutputSize(inputLen);
        	
    		// Decryption output covers the held-back bytes as well as the new input. Encryption
    		// output reserves one extra block for padding. For example, with 8 bytes held back and
    		// 16 new bytes, decryption asks gostCipher for the size of 24 bytes.
    		if(blockMode && (paddingMode >= MODE_PKCS5_PADDING)) {
        		if ((mode & Cipher.ENCRYPT_MODE) == 0)
        			needLen = gostCipher.engineGetOutputSize(inputLen + bufferLength);
        		else
        			needLen = gostCipher.engineGetOutputSize(inputLen + bufferLength) + STEP_LENGTH;
        	}
        	JCPLogger.exit();
    		return needLen;
    	}catch (Error err) {resetInit(); throw err;
    	}catch (RuntimeException ex) {resetInit(); throw ex;}
    }

    protected byte[] engineGetIV(){

        return gostCipher.engineGetIV();
    }

    protected AlgorithmParameters engineGetParameters(){

        return gostCipher.engineGetParameters();
    }

    public void engineInit(int opmode, Key key, SecureRandom sr)
            throws InvalidKeyException {

        // setOpmode must follow every init, because the padding branches depend on the mode and
        // block flag it copies from gostCipher.
        gostCipher.engineInit(opmode, key, sr);

        setOpmode();
    }

    public void engineInit(int opmode, Key key, AlgorithmParameterSpec params,
            SecureRandom sr)
            throws InvalidKeyException,
            InvalidAlgorithmParameterException{
        gostCipher.engineInit(opmode, key, params, sr);

        setOpmode();
    }

    public void engineInit(int opmode, Key key, AlgorithmParameters params,
            SecureRandom sr)
            throws InvalidKeyException,
            InvalidAlgorithmParameterException{
        gostCipher.engineInit(opmode, key, params, sr);

        setOpmode();
    }

    public byte[] engineUpdate(byte[] in, int off, int len) {
    	try{

        gostCipher.checkInited(Consts.CRYPT_DIRECTION, "NotInitCrypt");
        // When decrypting with padding, the length is reduced to what can be released now, leaving
        // the last block held back.
        int needLen = computeNeedLength(len);
        // A negative length from computeNeedLength can't be allocated, so it is reported as a
        // ProviderException instead.
        if (needLen < 0) {

            throw new ProviderException();
        }
        byte[] out = new byte[needLen];
        if (in != null && in.length < off + len) {
            IllegalArgumentException iae = new IllegalArgumentException();
            JCPLogger.thrown(iae);
            throw iae;
        }
        try {
            // With zero input the method returns an empty array, and the held-back buffer is left
            // unchanged.
            if (len != 0) {
                engineUpdate(in, off, len, out, 0);
            }
        } catch (ShortBufferException sbe) {

            ProviderException pe =
                        new ProviderException(sbe.toString());
            pe.initCause(sbe);
            throw pe;
        }

        return out;

        	} catch (Error err) {resetInit(); throw err;
		    } catch (RuntimeException ex) {resetInit(); throw ex;}
    }

    public int engineUpdate(byte[] in, int off, int len, byte[] out, int off2)
            throws ShortBufferException {
    	int engineUpdate = 0;
    	// Only decryption with padding needs the held-back block. Every other mode writes straight
    	// through gostCipher.
    	if(blockMode && (paddingMode >= MODE_PKCS5_PADDING) && ((mode & Cipher.DECRYPT_MODE) != 0)) {

	        	try {
		           	gostCipher.checkInited(Consts.CRYPT_DIRECTION, "NotInitCrypt");
		            // First tops the buffer up to a full block. For example, with 5 bytes held and
		            // len 10, 3 bytes are copied in and 7 remain.
		            if(bufferLength != STEP_LENGTH) {
			        	int maxDopLen = STEP_LENGTH - bufferLength < len ? STEP_LENGTH - bufferLength : len;
			        	System.arraycopy(in, off, buffer, bufferLength, maxDopLen);
			        	off += maxDopLen;
			        	bufferLength += maxDopLen;
			            len -= maxDopLen;        	
		            }
		            // All input fitted into the buffer, so nothing is decrypted yet and 0 bytes
		            // are reported.
		            if(len == 0) {
		            	return engineUpdate;
		            }

		            // With fewer than 8 new bytes, only the oldest len held bytes are decrypted,
		            // so the buffer still holds the newest 8 bytes afterwards.
		            if (len < STEP_LENGTH) {
		                engineUpdate = gostCipher.engineUpdate(buffer, 0, len, out, off2);
		                off2 += engineUpdate;

		                // Shifts the remaining held bytes to the front. For example, with len 3,
		                // buffer[3..8) moves to buffer[0..5) and the 3 new bytes fill
		                // buffer[5..8).
		                for(int i = 0; i < STEP_LENGTH - len; i++) {
		                	buffer[i] = buffer[i + len];
		                }
		                System.arraycopy(in, off, buffer, STEP_LENGTH - len, len);
		            } else {

		                // With 8 or more new bytes, the whole held block is decrypted, then every
		                // new byte except the last 8, and those last 8 become the new held block.
		                int written = 0;
			                written = gostCipher.engineUpdate(buffer, 0, STEP_LENGTH, out, off2);

			                off2 += written;
			                engineUpdate += written;
			                written = gostCipher.engineUpdate(in, off, len - STEP_LENGTH, out, off2);
			                off += len - STEP_LENGTH;
			                off2 += written;
			                engineUpdate += written;
			                System.arraycopy(in, off, buffer, 0, STEP_LENGTH);
		            }
	        	} catch (Error err) {resetInit(); throw err;
			    } catch (RuntimeException ex) {resetInit(); throw ex;
		    	}catch (ShortBufferException se) {resetInit(); throw se;}
				
			
    	}else engineUpdate = gostCipher.engineUpdate(in, off, len, out, off2);
    	return engineUpdate;
    }
    
    /**
     * Функция дополнения текста и расшифрования дополненого текста.
     * @param input   буфер ввода
	 * @param inputOffset   смещение относительно начала буфера ввода
	 * @param inputLen   длина данных кодирования
     * @return буфер вывода
     * @throws IllegalBlockSizeException длина данных не кратна размеру блока
     * @throws BadPaddingException Неправильное дополнение текста при расшифровании
     */
    public byte[] engineDoFinal(byte[] input, int inputOffset,
    						int inputLen)
    						throws IllegalBlockSizeException,
    							BadPaddingException
    {
    	byte[] engineDoFinal = null;
    	if(blockMode && (paddingMode >= MODE_PKCS5_PADDING)) {
	    	try {			
	    		JCPLogger.enter();
				gostCipher.checkInited(Consts.CRYPT_DIRECTION, "NotInitCrypt");
				// In padding mode, the final input only goes through engineUpdate. When
				// decrypting, this keeps the last block back for applyPadding to decrypt and
				// strip. When encrypting, applyPadding appends the encrypted padding.
				engineDoFinal = applyPadding(engineUpdate(input,inputOffset,inputLen));
				// Clears the held-back block so the next message starts with an empty buffer.
				resetInit();
	    		JCPLogger.exit();
	    	} catch (Error err) {resetInit(); throw err;
			} catch (RuntimeException ex) {resetInit(); throw ex;}
			
    	}else engineDoFinal = gostCipher.engineDoFinal(input,inputOffset,inputLen);
    	return engineDoFinal;
    }
      /**
     * Version of {@link CipherSpi#engineDoFinal(byte[], int, int, byte[], int)}
     *
     * @throws NullPointerException if {@code output == null}
     */
	public int engineDoFinal(byte[] input, int inputOffset,
                             int inputLen, byte[] output,
                             int outputOffset)
    		throws ShortBufferException,
    			IllegalBlockSizeException,
    			BadPaddingException
    {
    	try {
    		JCPLogger.enter();
    		// The result is built by the array-returning variant and only then copied into output.
    		byte[] engineDoFinal = engineDoFinal(input,inputOffset,inputLen);
    		if(output.length - outputOffset < engineDoFinal.length) {
    			ShortBufferException sbe = new ShortBufferException();
    			JCPLogger.enter();
    			JCPLogger.thrown(sbe);
    			throw sbe;
    		}
    		System.arraycopy(engineDoFinal,0,output,outputOffset,engineDoFinal.length);
    		resetInit();
    		JCPLogger.exit();
    		return engineDoFinal.length;
    	} catch (Error err) {resetInit(); throw err;
    	} catch (RuntimeException ex) {resetInit(); throw ex;
    	}
    }

    public byte[] engineWrap(Key key)
            throws IllegalBlockSizeException,
            InvalidKeyException{

        return gostCipher.engineWrap(key);
    }

    public Key engineUnwrap(byte[] wrappedKey,
            String wrappedKeyAlgorithm,
            int wrappedKeyType)
            throws InvalidKeyException,
            NoSuchAlgorithmException{

        return gostCipher.engineUnwrap(wrappedKey,
                	wrappedKeyAlgorithm,
                	wrappedKeyType);
    }


    /**
     * Установить вспомогательные данные текущего режима криптографического алгоритма
     */
    protected void setOpmode() {
    	// The mode and block flag are refreshed from gostCipher at each init.
    	this.mode = gostCipher.getMode();
    	this.blockMode = gostCipher.isBlockMode();
    	// If no padding was set, block mode defaults to PKCS5 and other modes get no padding. A
    	// padding mode chosen earlier stays in place across later inits.
    	if(paddingMode == MODE_NOT_SET)
    		paddingMode = blockMode ? MODE_PKCS5_PADDING : MODE_NO_PADDING;
    }

    /**
     * Сброс переменных необходимых для дополнения
     */
    protected void resetInit() {

    	// Zeroes the buffer so that no held-back ciphertext or padding bytes are left behind.
    	Arrays.fill(buffer,(byte)0);
    	bufferLength = 0;
    }
    
    /**
     * Вычисление требуемой длины буфера для расшифрования/шифрования.
     * @param len длина входных данных
     * @return требуемая длина буфера
     */
	protected int computeNeedLength(int len) {
		
		// When decrypting with a part-filled buffer, the released amount is len plus the held
		// bytes minus one full block. For example, with 0 held and len 20, the size for 12 bytes
		// is requested. With a full buffer, the count released equals len.
		int needLen= gostCipher.computeNeedLen(len);
		if(blockMode && (paddingMode >= MODE_PKCS5_PADDING) &&
				((mode & Cipher.DECRYPT_MODE) != 0)) {
			if(bufferLength != STEP_LENGTH) {
				needLen= gostCipher.computeNeedLen(len + bufferLength - STEP_LENGTH);
			}		
		}
		return needLen;
	}
	
	private byte[] applyPadding(byte []inBuff) 
            throws BadPaddingException{

		
		byte[] buff = inBuff;
		/*
		 * Шифрация: дополнить до кратной шагу длины, количество байт
		 * дополнения вычисляется по остатку от деления на длину шага,
		 * шифруется только дополнение.
		 * Расшифровка: расшифровать последний блок, проверить и отбросить дополнение
		 */
		if(blockMode && (this.paddingMode >= MODE_PKCS5_PADDING) ) {
	
			 if((this.mode & Cipher.ENCRYPT_MODE) != 0) {
				// The padding length comes from the byte count gostCipher has processed. For
				// example, a count of 13 gives mod 5 and 3 padding bytes. A count of 16 gives mod
				// 0 and a full block of 8.
				int mod = (int) gostCipher.getCount() % STEP_LENGTH;
				
				int count = mod == 0 ? STEP_LENGTH : STEP_LENGTH-mod;
				
				// The result holds the already-encrypted bytes, followed by room for the encrypted
				// padding.
				buff = new byte[inBuff.length + 
				                gostCipher.engineGetOutputSize(count)];
				System.arraycopy(inBuff,0,buff,
						0,inBuff.length);
		        // The padding is built in the shared buffer, since encryption holds nothing back
		        // there.
		        fillPadding(buffer,count);
		        int size; 
		        try {
		        	//No padding
			        size = gostCipher.engineUpdate(
			        		buffer, 0, count, buff, inBuff.length);
		        } catch (ShortBufferException sbe) {
		            ProviderException pe = new ProviderException(sbe.toString());
		            pe.initCause(sbe);
		            throw pe;
		        }

		        // The encrypted padding must fill exactly the room reserved for it, or the output
		        // length would be wrong.
		        if (size != (buff.length - inBuff.length)) {

		        	throw new ProviderException();
		        }
				
			} else {if(((this.mode & Cipher.DECRYPT_MODE) != 0)) {
				
				// A decrypt final step needs a full held-back block and an input count that is a
				// whole number of blocks; anything else cannot carry valid padding.
				if (bufferLength != STEP_LENGTH || gostCipher.getCount() % STEP_LENGTH != 0) {

		            throw new BadPaddingException(resource.getString("InvTextLen"));
		        }
		        int size;
		        // The final held block is decrypted into its own array so that its padding can be
		        // checked before any of it is output.
		        byte[] restBuffer = new byte[STEP_LENGTH];
		        try {
		        	//No padding
		            size = gostCipher.engineUpdate(buffer, 0,
		            		STEP_LENGTH, restBuffer, 0);
		        } catch (ShortBufferException sbe) {
		            ProviderException pe = new ProviderException(sbe.toString());
		            pe.initCause(sbe);
		            throw pe;
		        }
		        // A full 8-byte plaintext block is required, because the pad count is read from
		        // its last byte.
		        if (size != STEP_LENGTH) {

		            throw new ProviderException();
		        }
			    /*
			     * Если дополнения нет, то мы не знаем длину блока и не можем проверить
			    */
			    if(restBuffer.length == 0)
			    	throw new ProviderException();
			    // The byte is signed, so values of 0x80 and above become negative and fail the
			    // range check below.
			    int padCount = restBuffer[restBuffer.length - 1];

			    // Zero fails this check, since every padding mode adds at least one byte.
			    if(padCount > STEP_LENGTH || padCount < 1) {	
			    	throw new BadPaddingException(resource.getString("CryptErr"));
			    }
			    
			    // PKCS5 requires each of the padCount-1 bytes before the last byte to equal
			    // padCount. ANSI requires them to be zero. ISO padding is random, so for ISO only
			    // the last byte is checked.
			    if(paddingMode == MODE_PKCS5_PADDING) {
			    	for(int i = 0; i < padCount - 1; i++)
			    		if (restBuffer[STEP_LENGTH - padCount + i] != padCount)
			    			throw new BadPaddingException(resource.getString("CryptErr"));
			    }else if(paddingMode == MODE_ANSI_PADDING) {
			    	for(int i = 0; i < padCount - 1; i++)
			    		if (restBuffer[STEP_LENGTH - padCount + i] != 0x00)
			    			throw new BadPaddingException(resource.getString("CryptErr"));	  
			    }
			    
			    // Only the first 8 - padCount plaintext bytes are kept. For example, with padCount
			    // 3, 5 bytes follow the earlier output.
			    buff = new byte[inBuff.length + STEP_LENGTH - padCount];
			    System.arraycopy(inBuff,0,buff,0,inBuff.length);
			    System.arraycopy(restBuffer,0,buff,inBuff.length,STEP_LENGTH - padCount);
			}
		}
	}
	return buff;
    }
	/**
	 * Заполнение массива дополнением
	 * @param buffer массив для записи дополнением
	 * @param count длина дополнения
	 */
	private void fillPadding(byte[] buffer, int count) {

		
		// Writes the padding into the first count bytes of buffer, with count between 1 and 8 as
		// computed in applyPadding.
		if(paddingMode == MODE_PKCS5_PADDING) {
			/*
			 * заполнение первых  count байт числом count
			 */
			for( int i = 0; i < count; i++)
				buffer[i] = (byte)count;
		} else if (paddingMode == MODE_ISO_PADDING){
			/*
			 * заполнение первых count-1 байт случайным символом
			 * и последнего байта только числом count
			 */
			Random rand =  new Random();
			int i;
			// Uses java.util.Random for the filler bytes, and only the final byte carries the
			// length.
			for( i = 0; i < count-1; i++)
				buffer[i] = (byte)rand.nextInt();
			// After the loop, i equals count-1, so the length goes into the last padding byte.
			buffer[i] = (byte)count;
		} else  if (paddingMode == MODE_ANSI_PADDING){
			/*
			 * заполнение первых count-1 байт нулями
			 * и последнего байта только числом count
			 */
			int i;
			// ANSI X9.23 fills with zeros, which the decrypt check in applyPadding relies on.
			for( i = 0; i < count-1; i++)
				buffer[i] = (byte)0x00;
			buffer[i] = (byte)count;
		}
	}
    
    /**
     * Throws NotSerializableException whenever serialization calls this hook.
     */
    protected Object writeReplace()
		throws ObjectStreamException
    {
		throw new NotSerializableException();
    }

    /**
     * Deserialization through this hook also always fails with NotSerializableException.
     */
    protected Object readResolve()
	throws ObjectStreamException
    {
		throw new NotSerializableException();
    }

}
