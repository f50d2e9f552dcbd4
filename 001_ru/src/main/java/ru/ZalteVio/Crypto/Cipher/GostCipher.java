/*
 * Provides a JCE CipherSpi for a cipher with 8-byte steps, keyed through SecretKeyInterface,
 * covering ECB, CBC, counter (CNT) and CFB modes plus key wrap and unwrap. engineSetMode records a
 * chaining mode bit, and each engineInit ORs in a direction bit, clones the key and its
 * parameters, and loads an IV from the spec or the key. engineUpdate then routes data by mode bit
 * to cryptCNT, encryptCFB/decryptCFB or blocCrypt. These pass whole 8-byte steps to SecretKeySpec
 * and handle partial steps locally through the shared feedback register, pendingLen,
 * block/bufferedLength and firstCall. A successful engineDoFinal restores key, parameters and IV
 * from backups so the next message starts fresh. Most failures call resetInit, which wipes all
 * state and the key.
 */
package ru.ZalteVio.Crypto.Cipher;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

import ru.ZalteVio.Crypto.Key.GostAgreeKey;
import ru.ZalteVio.Crypto.Key.GostSecretKey;
import ru.ZalteVio.Crypto.Starter;
import ru.ZalteVio.JCP.Key.SecretKeyInterface;
import ru.ZalteVio.JCP.Key.SecretKeySpec;
import ru.ZalteVio.JCP.params.CryptParamsInterface;
import ru.ZalteVio.JCP.params.GostCipherSpecImpl;
import ru.ZalteVio.JCP.tools.Array;
import ru.ZalteVio.JCP.tools.JCPLogger;

/**
 * All mode information lives in the single int mode: one chaining bit, set by engineSetMode or
 * defaulted by setOpmode, plus one direction bit added on each init. Routines test bits with mode
 * & FLAG rather than comparing whole values, so both kinds of bit can coexist.
 */
public class GostCipher extends javax.crypto.CipherSpi implements Consts
{

    /**
     * Путь к сообщению
     */
    public static final String BUNDLE_NAME = "ru.ZalteVio.Crypto.Cipher.resources.cipher";

    /**
     * Контейнер сообщений.
     */
    public static final java.util.ResourceBundle resource = java.util.ResourceBundle.getBundle(BUNDLE_NAME, java.util.Locale.getDefault());

    /**
     * Размер шага по гаммированию в байтах.
     */
    public static final int STEP_LENGTH = 8;

    /**
     * Размер шага по открытому тексту в целочисленных блоках.
     */
    public static final int STEP_SIZE = 2;

    /**
     * Режим работы.
     */
    private int mode = 0;

    /**
     * Флаг назначения режима.
     */
    private boolean modeSet = false;

    /**
     * Флаг установки вектора инициализации.
     */
    private boolean ivSet = false;

    /**
     * Флаг инициализации движка.
     */
    private boolean initialized = false;

    /**
     * Промежуточная структура для растановки данных на шаги.
     */
    private byte[] block = new byte[STEP_LENGTH];

    /**
     * Количество байт, накопленных в промежуточных структурах.
     */
    private int bufferedLength = 0;

    /*
     * Количество байт введенных/выведенных.
     */
    private long byteCount = 0;

    /**
     * Ключ шифрования.
     */
    private SecretKeyInterface key = null;

    /**
     * Копия ключа для восстановления после завершения операции.
     */
    private SecretKeyInterface keyBackup = null;

    /**
     * Криптографические параметры.
     */
    private CryptParamsInterface params = null;

    /**
     * Копия криптографических параметров для восстановления после завершения операции.
     */
    private CryptParamsInterface paramsBackup = null;

    /**
     * Регистр обратной связи.
     */
    private int feedback[] = new int[STEP_SIZE];

    /**
     * Количество байт ключевой гаммы, ожидающих наложения.
     */
    private int pendingLen = 0;

    /**
     * Вектор инициализации (IV).
     */
    private int iv[] = new int[STEP_SIZE];

    /**
     * Вектор инициализации, заданный явно при инициализации.
     */
    private int[] specIv = null;

    /**
     * Флаг первого вызова операции шифрования/дешифрования.
     */
    private boolean firstCall = true;

    /**
     * A new instance is uninitialised with modeSet false, so calling engineInit without
     * engineSetMode makes setOpmode fall back to CFB.
     */
    public GostCipher()
    {
        // Проверить право доступа приложения к методам переданного класса.
        Starter.check(GostCipher.class);
    }

    /**
     * Назначение режима шифрования.
     * <br>Параметры:
     * <br><code><b>mode</b></code> -- назначаемый режим;
     * <br>Поддерживаемые режимы: <code>ECB</code>, <code>CBC</code>, <code>CNT</code>,
     * <code>CFB</code>, <code>PRO_EXPORT</code>, <code>SIMPLE_EXPORT</code>.
     */
    public void engineSetMode(String mode) throws NoSuchAlgorithmException
    {
        // Every exit path below that throws resets the instance fully, so a failed call never
        // leaves a half-set mode behind.
        try
        {
            JCPLogger.enter();
            // Clearing first means the |= below cannot combine a new chaining bit with one left
            // from an earlier call; it ORs onto whatever MODE_NO holds after reset.
            reset();

            // Names are matched case-insensitively, so "cbc" and "CBC" select the same mode.
            if (mode.equalsIgnoreCase("ECB"))
            {
                this.mode |= MODE_ECB;
            }
            else if (mode.equalsIgnoreCase("CBC"))
            {
                this.mode |= MODE_CBC;
            }
            else if (mode.equalsIgnoreCase("CNT"))
            {
                this.mode |= MODE_CNT;
            }
            else if (mode.equalsIgnoreCase("CFB"))
            {
                this.mode |= MODE_CFB;
            }
            else if (mode.equalsIgnoreCase("PRO_EXPORT"))
            {
                this.mode |= MODE_PRO_EXPORT;
            }
            else if (mode.equalsIgnoreCase("SIMPLE_EXPORT"))
            {
                this.mode |= MODE_SIMPLE_EXPORT;
            }
            else
            {
                // An unknown name raises NoSuchAlgorithmException with the bundle's message; the
                // catch below then resets, leaving mode at MODE_NO and modeSet false.
                NoSuchAlgorithmException ex =
                    new NoSuchAlgorithmException(resource.getString("ModeNotSupp"));
                JCPLogger.error(ex.getMessage(), ex);
                throw ex;
            }

            // Setting modeSet stops setOpmode from replacing this choice with the CFB default at
            // init time.
            modeSet = true;

            JCPLogger.exit();
        }
        catch (Error ex)
        {
            // Errors and runtime exceptions are reset and rethrown unchanged, the same as the
            // checked case below.
            reset();
            throw ex;
        }
        catch (RuntimeException ex)
        {
            reset();
            throw ex;
        }
        catch (NoSuchAlgorithmException ex)
        {
            reset();
            throw ex;
        }
    }

    /**
     * Назначение схемы заполнения.
     * <br>Параметры:
     * <br><code><b>padding</b></code> -- название назначаемой схемы заполнения.
     */
    public void engineSetPadding(String padding) throws NoSuchPaddingException
    {
        // Only "NoPadding" or "No_Padding" (any case) pass, and nothing is stored. Block modes
        // therefore need a total length that is a multiple of 8 at doFinal.
        if (!padding.equalsIgnoreCase("NoPadding") && !padding.equalsIgnoreCase("No_Padding"))
        {
            NoSuchPaddingException ex =
                new NoSuchPaddingException(resource.getString("PaddingNotSupp"));
            JCPLogger.error(ex.getMessage(), ex);
            throw ex;
        }
    }

    /**
     * Прочитать размер блока.
     * <pre>engineGetBlockSize
     * [in] -: -
     * [out] возвращается: целое значение.
     * </pre>
     */
    protected int engineGetBlockSize()
    {
        // One step is 8 bytes, which is two ints in the feedback and iv arrays.
        return STEP_LENGTH;
    }

    /**
     * Получить размер выходного буфера для обновления и заполнения.
     * <br><code>engineGetOutputSize</code>
     * <br>[in] <code><b>inputLen</b></code> -- размер входных данных;
     * <br>[out] возвращается: размер (в байтах) выходной буфера для последующих вызовов.
     */
    public int engineGetOutputSize(int inputLen)
    {
        try
        {
            JCPLogger.enter();
            // Throws IllegalArgumentException unless engineInit has completed and mode shares a
            // bit with CRYPT_DIRECTION.
            checkInited(CRYPT_DIRECTION, "NotInitCrypt");

            int result;
            // Stream modes produce exactly as many bytes as they consume, so partial steps never
            // change the size.
            if (((mode & MODE_CNT) != 0) || ((mode & MODE_CFB) != 0))
            {
                result = inputLen;
            }
            else
            {
                // The size counts bytes already waiting in block. For example, bufferedLength 3
                // and inputLen 10 give count 1 and rest 5.
                int count = (bufferedLength + inputLen) / STEP_LENGTH;
                int rest = (bufferedLength + inputLen) % STEP_LENGTH;

                // Only encryption rounds a nonzero remainder up to a whole step. In the example
                // above, encryption reports 16 and decryption reports 8.
                if (((mode & MODE_ENCRYPT) != 0) && (rest != 0))
                {
                    result = (count + 1) * STEP_LENGTH;
                }
                else
                {
                    result = count * STEP_LENGTH;
                }
            }

            JCPLogger.exit();
            return result;
        }
        catch (Error ex)
        {
            // resetInit also clears the key, so after any failure here the caller must init again.
            resetInit();
            throw ex;
        }
        catch (RuntimeException ex)
        {
            resetInit();
            throw ex;
        }
    }

    /**
     * Получить вектор инициализации
     */
    public byte[] engineGetIV()
    {
        try
        {
            JCPLogger.enter();

            // The result stays null until init has loaded an IV; ECB never loads one.
            byte[] result = null;
            if (ivSet)
            {
                // Returns the 8 bytes of the current iv. In CNT mode, cryptCNT encrypts iv in
                // place on the first update, so the value differs from the loaded IV until
                // resetFinal restores it.
                result = Array.toByteArray(iv);
            }

            JCPLogger.exit();
            return result;
        }
        catch (Error ex)
        {
            resetInit();
            throw ex;
        }
        catch (RuntimeException ex)
        {
            resetInit();
            throw ex;
        }
    }

    /**
     * Получить параметры, использованные для шифрования/расшифровывания.
     * <pre>engineGetParameters
     * [in] -: -
     * [out] возвращается: всегда возвращается <code>null</code>.
     * </pre>
     */
    protected java.security.AlgorithmParameters engineGetParameters()
    {
        // No AlgorithmParameters object is ever built, so callers must keep the IV themselves, for
        // example through engineGetIV.
        return null;
    }

    /**
     * Инициализация с ключом и источником случайных величин.
     * <br>Параметры:
     * <br><code><b>opmode</b></code> -- режим: зашифрование/расшифровывание, по ключевой информации/установке (wrap/unwrap);
     * <br><code><b>key</b></code> -- ключ шифрования/расшифровывания или (соответственно) установки/выработки;
     * <br><code><b>random</b></code> -- источник случайных величин (не используется).
     */
    public void engineInit(int opmode, java.security.Key key, java.security.SecureRandom random)
        throws java.security.InvalidKeyException
    {
        try
        {
            JCPLogger.enter();
            // resetInit drops any previous key and stream state but keeps the chaining mode chosen
            // by engineSetMode.
            resetInit();

            // The direction bit must be set before loadIvFromKey, because that method picks its IV
            // source by direction.
            setOpmode(opmode);

            // From here on, the cipher works on the object returned by cloneSpec, and clearKey
            // later calls clear() on it.
            this.key = GostSecretKey.cloneSpec(key);

            try
            {
                // The second clone is the pristine copy that resetFinal reinstates after each
                // message.
                keyBackup = (SecretKeyInterface)this.key.clone();
            }
            catch (CloneNotSupportedException ex)
            {
                // A clone failure is reported as InvalidKeyException, keeping the original
                // exception as its cause.
                InvalidKeyException ike = new InvalidKeyException(ex.toString());
                ike.initCause(ex);
                throw ike;
            }

            // paramsBackup holds the same reference as params, not a copy, and resetFinal
            // reinstates it after resetInit or a message nulls or reuses params.
            params = (CryptParamsInterface)this.key.getParams();
            paramsBackup = params;

            // Если не используется ECB
            if ((mode & MODE_ECB) == 0)
            {
                // ECB uses no IV, so ivSet stays false and engineGetIV returns null.
                loadIvFromKey(key);
            }

            // initialized is set only after every step above has succeeded, so an exception leaves
            // the instance uninitialised.
            initialized = true;

            JCPLogger.exit();
        }
        catch (Error ex)
        {
            // Resetting here discards the cloned key and any partly loaded IV before rethrowing.
            resetInit();
            throw ex;
        }
        catch (RuntimeException ex)
        {
            resetInit();
            throw ex;
        }
        catch (InvalidKeyException ex)
        {
            resetInit();
            throw ex;
        }
    }

    /**
     * Инициализация с ключом, параметрами защиты и источником случайных величин.
     * <br>Параметры:
     * <br><code><b>opmode</b></code> -- режим: зашифрование/расшифровывание, по ключевой информации/установке (wrap/unwrap);
     * <br><code><b>key</b></code> -- ключ шифрования/расшифровывания или (соответственно) установки/выработки;
     * <br><code><b>params</b></code> -- набор параметров защиты и/или вектор инициализации. Если параметры - <code>null</code>,
     *     то набор параметров защиты берётся из ключа.
     * <br><code><b>random</b></code> -- источник случайных величин (не используется).
     */
    public void engineInit(int opmode, java.security.Key key, AlgorithmParameterSpec params, java.security.SecureRandom random)
        throws java.security.InvalidKeyException, InvalidAlgorithmParameterException
    {
        try
        {
            JCPLogger.enter();
            // Starts from a cleared state, as the three-argument overload does, so nothing from a
            // previous key or message carries over.
            resetInit();

            CryptParamsInterface gostparams = null;
            IvParameterSpec iv = null;

            // A null spec leaves both locals null, so parameters come from the key and the IV is
            // loaded by loadIvFromKey.
            if (params != null)
            {
                // The instanceof checks run in this order, so a spec matching an earlier type
                // never reaches a later branch.
                if (params instanceof CryptParamsInterface)
                {
                    gostparams = (CryptParamsInterface)params;
                }
                else if (params instanceof IvParameterSpec)
                {
                    iv = (IvParameterSpec)params;
                }
                else if (params instanceof GostCipherSpecImpl)
                {
                    // GostCipherSpecImpl supplies both parts. Either part may be null, and a null
                    // part falls back to the key-derived choice below.
                    gostparams = (CryptParamsInterface)((GostCipherSpecImpl)params).getCryptParameters();
                    iv = ((GostCipherSpecImpl)params).getIvParameters();
                }
                else
                {
                    // Any other spec type is rejected before the key is touched.
                    InvalidAlgorithmParameterException ex =
                        new InvalidAlgorithmParameterException(resource.getString("InvPar"));
                    JCPLogger.error(ex.getMessage(), ex);
                    throw ex;
                }
            }

            setOpmode(opmode);

            this.key = GostSecretKey.cloneSpec(key);

            try
            {
                keyBackup = (SecretKeyInterface)this.key.clone();
            }
            catch (CloneNotSupportedException ex)
            {
                InvalidKeyException ike = new InvalidKeyException(ex.toString());
                ike.initCause(ex);
                throw ike;
            }

            // With no explicit parameter set, the parameters stored with the key are used.
            if (gostparams == null)
            {
                this.params = (CryptParamsInterface)this.key.getParams();
            }
            else
            {
                this.params = gostparams;
            }

            // Whichever parameter set was chosen is kept for resetFinal to restore after each
            // doFinal.
            paramsBackup = this.params;

            if (iv != null)
            {
                // With ECB, a supplied IV is only logged as an error and then ignored; init
                // continues and ivSet stays false.
                if ((mode & MODE_ECB) != 0)
                {
                    JCPLogger.error("ECB mode cannot use IV");
                }
                else
                {
                    // Keeping the explicit IV as two ints lets resetFinal restore it, rather than
                    // the key's IV, at the end of each message.
                    specIv = Array.toIntArray(iv.getIV());
                    // The byte overload replaces the iv array with a fresh two-int conversion of
                    // the 8 supplied bytes.
                    setIv(iv.getIV());
                }
            }
            else
            {
                //Если не используется ECB
                if ((mode & MODE_ECB) == 0)
                {
                    // With no explicit IV, the IV comes from the key according to the direction
                    // rules in loadIvFromKey.
                    loadIvFromKey(key);
                }
            }

            initialized = true;

            JCPLogger.exit();
        }
        catch (Error ex)
        {
            resetInit();
            throw ex;
        }
        catch (RuntimeException ex)
        {
            resetInit();
            throw ex;
        }
        catch (InvalidKeyException ex)
        {
            resetInit();
            throw ex;
        }
        catch (InvalidAlgorithmParameterException ex)
        {
            resetInit();
            throw ex;
        }
    }

    /**
     * Chooses the IV by key type and direction. A GostAgreeKey used to wrap or unwrap takes its
     * UKM, which is also recorded so resetFinal reuses it. Other keys take this.key's IV when
     * wrapping and are refused when unwrapping. Encryption then loads this.key's IV, and
     * decryption always throws, so decryption in non-ECB modes needs an explicit IV from the spec.
     */
    private void loadIvFromKey(java.security.Key key)
    {
        // Clearing specIv ensures resetFinal does not restore an explicit IV left over from a
        // previous init.
        specIv = null;
        if (key instanceof GostAgreeKey)
        {
            if (((mode & MODE_WRAP) != 0) ||
                    ((mode & MODE_UNWRAP) != 0))
            {
                // The UKM bytes become both the working iv and the saved specIv.
                byte[] ukm = ((GostAgreeKey)key).getUkm();
                setIv(ukm);
                specIv = Array.toIntArray(ukm);
            }
        }
        else
        {
            // The IV is read from this.key, the clone made by init, not from the key argument.
            if ((mode & MODE_WRAP) != 0)
            {
                setIv(this.key.getIV());
            }
            else if ((mode & MODE_UNWRAP) != 0)
            {
                {
                    // Thrown as a runtime exception, so engineInit's RuntimeException handler
                    // resets and rethrows it.
                    RuntimeException ex = new IllegalArgumentException(resource.getString("NoIVUnwrap"));
                    JCPLogger.error(ex.getMessage(), ex);
                    throw ex;
                }
            }
        }

        // For encryption, this overrides any IV set above with the IV held by the cloned key.
        if ((mode & MODE_ENCRYPT) != 0)
        {
            setIv(this.key.getIV());
        }

        if ((mode & MODE_DECRYPT) != 0)
        {
            {
                // Decryption without an explicit IV always ends here with
                // IllegalArgumentException.
                IllegalArgumentException ex = new IllegalArgumentException(resource.getString("NoIVDecrypt"));
                JCPLogger.error(ex.getMessage(), ex);
                throw ex;
            }
        }

    }

    /**
     * Инициализация с объектом параметров алгоритма не поддерживается.
     */
    public void engineInit(int opmode, java.security.Key key, AlgorithmParameters params, java.security.SecureRandom random)
        throws java.security.InvalidKeyException, InvalidAlgorithmParameterException
    {
        // This overload always throws UnsupportedOperationException and never reads its arguments.
        UnsupportedOperationException ex = new UnsupportedOperationException();
        JCPLogger.thrown(ex);
        throw ex;
    }

    /**
     * Выработать фрагмент шифроданных и/или открытых данных в случае,
     * когда часть данных для шифрования осталась от предыдущих обработок.
     * В потоковых режимах зашифрование/расшифрование продолжается с шага,
     * следующего за последним шагом предыдущей гаммы.
     * <br>Параметры:
     * <br><code><b>inputBuffer</b></code> -- буфер исходных данных;
     * <br><code><b>inputOffset</b></code> -- смещение на первый считываемый из исходного буфера байт;
     * <br><code><b>inputLen</b></code> -- длина считываемого фрагмента из исходного буфера;
     * <br>Результат:
     * <br>- новоорганизуемый буфер с зашифрованным/расшифрованным содержимым.
     */
    public byte[] engineUpdate(byte[] inputBuffer, int inputOffset, int inputLen)
    {
        try
        {
            // Validates state before sizing, so an uninitialised cipher fails before any
            // allocation.
            checkInited(CRYPT_DIRECTION, "NotInitCrypt");

            // The array is sized exactly from the current bufferedLength. For example, ECB with 5
            // bytes buffered and inputLen 4 gives (5+4)/8*8 = 8.
            int needLen = computeNeedLen(inputLen);
            byte[] resultBytes = new byte[needLen];

            // Rejects a range that runs past the end of inputBuffer.
            if (inputBuffer != null)
            {
                if (inputBuffer.length < (inputLen + inputOffset))
                {
                    IllegalArgumentException ex = new IllegalArgumentException();
                    JCPLogger.thrown(ex);
                    throw ex;
                }
            }

            int needLen2 = 0;
            try
            {
                // With inputLen 0 the work is skipped, and needLen is 0 as well, since
                // bufferedLength is always below 8; an empty array is returned.
                if (inputLen != 0)
                    needLen2 = engineUpdate(inputBuffer, inputOffset, inputLen, resultBytes, 0);
            }
            catch (ShortBufferException ex)
            {
                // The output array was sized exactly, so a ShortBufferException here is reported
                // as ProviderException with its cause.
                ProviderException pex = new ProviderException(ex.toString());
                pex.initCause(ex);
                throw pex;
            }

            // The mode routines return computeNeedLen too, so any mismatch means the predicted and
            // produced lengths disagree.
            if (needLen2 != needLen)
                throw new ProviderException();

            return resultBytes;
        }
        catch (Error ex)
        {
            resetInit();
            throw ex;
        }
        catch (RuntimeException ex)
        {
            resetInit();
            throw ex;
        }
    }

    /**
     * Выработать фрагмент шифроданных и/или открытых данных в случае,
     * когда часть данных для шифрования осталась от предыдущих обработок.
     * В потоковых режимах зашифрование/расшифрование продолжается с шага,
     * следующего за последним шагом предыдущей гаммы.
     * <br>Параметры:
     * <br><code><b>inputBuffer</b></code> -- буфер исходных данных;
     * <br><code><b>inputOffset</b></code> -- смещение на первый считываемый из исходного буфера байт;
     * <br><code><b>inputLen</b></code> -- длина считываемого фрагмента из исходного буфера;
     * <br><code><b>outputBuffer</b></code> -- выходной буфер для зашифрованного/расшифрованного содержимого;
     * <br><code><b>outputOffset</b></code> -- смещение на байт выходного буфера, начиная с которого записываются сформированные данные;
     * <br>Результат:
     * <br>- число байт, сформированных в выходном буфере.
     */
    public int engineUpdate(byte[] inputBuffer, int inputOffset, int inputLen, byte[] outputBuffer, int outputOffset)
        throws javax.crypto.ShortBufferException
    {
        try
        {
            // Every exception thrown from here on passes through the catches below, which call
            // resetInit.
            checkInited(CRYPT_DIRECTION, "NotInitCrypt");
            int workLen;
            int needLen = computeNeedLen(inputLen);

            // Space is checked before any state changes. Because the ShortBufferException catch
            // below still calls resetInit, the caller must re-init after this failure.
            if ((outputBuffer.length - outputOffset) < needLen)
            {
                ShortBufferException sbe = new ShortBufferException();
                JCPLogger.enter();
                JCPLogger.thrown(sbe);
                throw sbe;
            }

            // Rejects outputs that start strictly inside the input range after inputOffset, since
            // processing front to back would overwrite input not yet read. Equal offsets (in
            // place) are allowed.
            if ((inputBuffer == outputBuffer) &&
                    (outputOffset > inputOffset) &&
                    (outputOffset < (inputOffset + inputLen)))
            {
                IllegalArgumentException e = new IllegalArgumentException("OverEncryption");
                JCPLogger.enter();
                JCPLogger.thrown(e);
                throw e;
            }

            // The decryption branch is taken whenever the MODE_ENCRYPT bit is clear.
            if ((mode & MODE_ENCRYPT) == 0)
            {
                if ((mode & MODE_CFB) != 0)
                {
                    workLen = decryptCFB(inputBuffer, inputOffset, inputLen, outputBuffer, outputOffset);
                }
                else if ((mode & MODE_CNT) != 0)
                {
                    // CNT uses one routine for both directions, because XORing with the same
                    // keystream inverts itself.
                    workLen = cryptCNT(inputBuffer, inputOffset, inputLen, outputBuffer, outputOffset);
                }
                else if ((mode & MODE_ECB) != 0 ||
                            (mode & MODE_CBC) != 0)
                {
                    // blocCrypt reads the direction bit itself to pick encrypt or decrypt.
                    workLen = blocCrypt(inputBuffer, inputOffset, inputLen, outputBuffer, outputOffset);
                }
                else
                {
                    // Reached only when mode carries none of the four chaining bits.
                    IllegalArgumentException e = new IllegalArgumentException(resource.getString("InvDecryptMode"));
                    JCPLogger.enter();
                    JCPLogger.error(e.getMessage(), e);
                    throw e;
                }
            }
            else
            {
                if ((mode & MODE_CFB) != 0)
                {
                    workLen = encryptCFB(inputBuffer, inputOffset, inputLen, outputBuffer, outputOffset);
                }
                else if ((mode & MODE_CNT) != 0)
                {
                    workLen = cryptCNT(inputBuffer, inputOffset, inputLen, outputBuffer, outputOffset);
                }
                else if ((mode & MODE_ECB) != 0 ||
                         (mode & MODE_CBC) != 0)
                {
                    workLen = blocCrypt(inputBuffer, inputOffset, inputLen, outputBuffer, outputOffset);
                }
                else
                {
                    IllegalArgumentException e = new IllegalArgumentException(resource.getString("InvEncryptMode"));
                    JCPLogger.enter();
                    JCPLogger.error(e.getMessage(), e);
                    throw e;
                }
            }

            // A length different from the one precomputed is reported as ShortBufferException, and
            // the catch below resets the cipher.
            if (needLen != workLen)
            {
                ShortBufferException e = new ShortBufferException();
                JCPLogger.enter();
                JCPLogger.thrown(e);
                throw e;
            }
            return needLen;
        }
        catch (Error ex)
        {
            resetInit();
            throw ex;
        }
        catch (RuntimeException ex)
        {
            resetInit();
            throw ex;
        }
        catch (ShortBufferException ex)
        {
            resetInit();
            throw ex;
        }
    }

    /**
     * Выработать фрагмент шифроданных и/или открытых данных в случае,
     * когда часть данных для шифрования осталась от предыдущих
     * обработок и все шифруемые данные после этого фрагмента должны
     * быть закончены. В блочных режимах общая длина данных должна
     * быть кратна размеру блока.
     * <br>Параметры:
     * <br><code><b>inputBuffer</b></code> -- буфер исходных данных;
     * <br><code><b>inputOffset</b></code> -- смещение на первый считываемый из исходного буфера байт;
     * <br><code><b>inputLen</b></code> -- длина считываемого фрагмента из исходного буфера;
     * <br>Результат:
     * <br>- новоорганизуемый буфер с зашифрованным/расшифрованным содержимым.
     */
    public byte[] engineDoFinal(byte[] inputBuffer, int inputOffset, int inputLen)
        throws javax.crypto.IllegalBlockSizeException,
        javax.crypto.BadPaddingException
    {
        try
        {
            JCPLogger.enter();
            checkInited(CRYPT_DIRECTION, "NotInitCrypt");
            // A partial block left by this update stays in block with bufferedLength nonzero.
            byte[] result = engineUpdate(inputBuffer, inputOffset, inputLen);

            // Block modes require the total length to be a multiple of 8. BadPaddingException is
            // not caught by the handlers below, so the instance is not reset and keeps its
            // buffered bytes.
            if ((bufferedLength != 0) && isBlockMode()){
                throw new BadPaddingException(resource.getString("InvTextLen"));
            }

            // After a complete message, the key, parameters and IV are restored so the same
            // instance can process the next message from scratch.
            resetFinal();
            JCPLogger.exit();

            return result;
        }
        catch (Error ex)
        {
            resetInit();
            throw ex;
        }
        catch (RuntimeException ex)
        {
            resetInit();
            throw ex;
        }
    }

    /**
     * Выработать фрагмент шифроданных и/или открытых данных в случае,
     * когда часть данных для шифрования осталась от предыдущих обработок
     * и все шифруемые данные после этого фрагмента должны быть закончены.
     * В блочных режимах общая длина данных должна быть кратна размеру блока.
     * <br>Параметры:
     * <br><code><b>inputBuffer</b></code> -- буфер исходных данных;
     * <br><code><b>inputOffset</b></code> -- смещение на первый считываемый из исходного буфера байт;
     * <br><code><b>inputLen</b></code> -- длина считываемого фрагмента из исходного буфера;
     * <br><code><b>outputBuffer</b></code> -- выходной буфер для зашифрованного/расшифрованного содержимого;
     * <br><code><b>outputOffset</b></code> -- смещение на байт выходного буфера, начиная с которого
     *     записываются сформированные данные;
     * <br>Результат:
     * <br>- число байт, сформированных в выходном буфере.
     */
    public int engineDoFinal(byte[] inputBuffer, int inputOffset, int inputLen, byte[] outputBuffer, int outputOffset)
        throws javax.crypto.ShortBufferException, javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException
    {
        try
        {
            JCPLogger.enter();
            checkInited(CRYPT_DIRECTION, "NotInitCrypt");
            int result = engineUpdate(inputBuffer, inputOffset, inputLen, outputBuffer, outputOffset);

            if ((bufferedLength != 0) && isBlockMode()){
                throw new BadPaddingException(resource.getString("InvTextLen"));
            }

            // Same restoration as the array-returning overload, and only after the length check
            // has passed.
            resetFinal();
            JCPLogger.exit();

            return result;
        }
        catch (Error ex)
        {
            resetInit();
            throw ex;
        }
        catch (RuntimeException ex)
        {
            resetInit();
            throw ex;
        }
    }

    /**
     * Получить размер ключа.
     */
    public int engineGetKeySize(java.security.Key key)
        throws java.security.InvalidKeyException
    {
        try
        {
            JCPLogger.enter();

            // Only GostSecretKey is accepted; other keys raise InvalidKeyException.
            if (!(key instanceof GostSecretKey))
            {
                InvalidKeyException ex = new InvalidKeyException(resource.getString("InvalidKeyType"));
                JCPLogger.error(ex.getMessage(), ex);
                throw ex;
            }

            JCPLogger.exit();
            // Every accepted key reports 256 bits, without inspecting the key itself.
            return 256;
        }
        catch (Error ex)
        {
            resetInit();
            throw ex;
        }
        catch (RuntimeException ex)
        {
            resetInit();
            throw ex;
        }
    }

    /**
     * Зашифровать ключ.
     * <pre>engineWrap
     * [in] key : зашифровываемый ключ
     * [out] возвращается : зашифрованный ключ.
     * </pre>
     */
    public byte[] engineWrap(java.security.Key key)
        throws IllegalBlockSizeException, java.security.InvalidKeyException
    {
        try
        {
            JCPLogger.enter();
            // Wrapping requires an init with WRAP_MODE; otherwise IllegalArgumentException is
            // thrown.
            checkInited(MODE_WRAP, "NotInitWrap");

            if (!(key instanceof GostSecretKey))
            {
                InvalidKeyException ex =
                    new InvalidKeyException(resource.getString("InvalidKeyType"));
                JCPLogger.error(ex.getMessage(), ex);
                throw ex;
            }

            // The key being wrapped does the work: its spec's wrap receives this cipher's key as
            // the wrapping key, along with the current iv and params.
            SecretKeyInterface tmp = (SecretKeyInterface)((GostSecretKey)key).getSpec();
            boolean forEnc = true;
            // SIMPLE_EXPORT passes false to wrap, and every other mode passes true.
            if ((mode & MODE_SIMPLE_EXPORT) != 0) {
                forEnc = false;
            }
            // The byte array from wrap is returned as is.
            byte[] tmpBytes = tmp.wrap(this.key, iv, params, forEnc);

            JCPLogger.exit();
            return tmpBytes;
        }
        catch (Error ex)
        {
            resetInit();
            throw ex;
        }
        catch (RuntimeException ex)
        {
            resetInit();
            throw ex;
        }
        catch (java.security.InvalidKeyException ex)
        {
            resetInit();
            throw ex;
        }
    }

    /**
     * Расшифровать ключ.
     * <br>Параметры:
     * <br><code><b>wrappedKey</b></code> -- зашифрованный ключ
     */
    public java.security.Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
        throws java.security.InvalidKeyException, NoSuchAlgorithmException
    {
        try
        {
            JCPLogger.enter();
            // Unwrapping requires an init with UNWRAP_MODE.
            checkInited(MODE_UNWRAP, "NotInitUnwrap");

            boolean forDec = true;
            // As in engineWrap, SIMPLE_EXPORT passes false and every other mode passes true.
            if ((mode & MODE_SIMPLE_EXPORT) != 0) {
                forDec = false;
            }
            SecretKeyInterface ski = null;
            try
            {
                // This cipher's key unwraps the bytes using the IV and parameters loaded at init.
                ski = key.unwrap(wrappedKey, iv, params, forDec);
            }
            catch (KeyManagementException ex)
            {
                // A KeyManagementException from unwrap is reported as InvalidKeyException with the
                // bundle message and the original cause.
                InvalidKeyException ike = new InvalidKeyException(resource.getString("UnwrapErr"));
                ike.initCause(ex);
                JCPLogger.error(ike.getMessage(), ike);
                throw ike;
            }

            // The requested type is checked only after unwrapping; anything but SECRET_KEY raises
            // NoSuchAlgorithmException.
            if (wrappedKeyType != javax.crypto.Cipher.SECRET_KEY)
            {
                NoSuchAlgorithmException ex = new NoSuchAlgorithmException(resource.getString("InvalidKeyType"));
                JCPLogger.error(ex.getMessage(), ex);
                throw ex;
            }

            JCPLogger.exit();
            // The unwrapped spec is returned inside a new GostSecretKey.
            return new GostSecretKey(ski);
        }
        catch (Error ex)
        {
            resetInit();
            throw ex;
        }
        catch (RuntimeException ex)
        {
            resetInit();
            throw ex;
        }
        catch (java.security.InvalidKeyException ex)
        {
            resetInit();
            throw ex;
        }
        catch (NoSuchAlgorithmException ex)
        {
            resetInit();
            throw ex;
        }
    }

    /**
     * Установка режима.
     * <br>Параметры:
     * <br><code><b>opmode</b></code> -- режим функции;
     */
    protected void setOpmode(int opmode)
    {
        // Если режим не назначен, используется CFB
        if (!modeSet)
        {
            // CFB becomes the chaining mode when engineSetMode was never called or a reset cleared
            // it.
            mode = MODE_CFB;
            modeSet = true;
        }

        // The direction bit is ORed in; both engineInit overloads call resetInit just before this.
        // An unknown opmode throws IllegalArgumentException.
        if (opmode == javax.crypto.Cipher.ENCRYPT_MODE)
            mode |= MODE_ENCRYPT;
        else if (opmode == javax.crypto.Cipher.DECRYPT_MODE)
            mode |= MODE_DECRYPT;
        else if (opmode == javax.crypto.Cipher.WRAP_MODE)
            mode |= MODE_WRAP;
        else if (opmode == javax.crypto.Cipher.UNWRAP_MODE)
            mode |= MODE_UNWRAP;
        else
            throw new IllegalArgumentException(resource.getString("NoMode"));
    }

    /**
     * Переинициализация движек.
     */
    protected void reset()
    {
        // Unlike resetInit, this also forgets the chaining mode, so the next init defaults to CFB
        // unless engineSetMode runs again.
        mode = MODE_NO;
        modeSet = false;
        resetInit();
    }

    protected void resetInit()
    {
        // Only the low four bits of mode are cleared; the other bits, including whatever
        // engineSetMode set above them, survive.
        mode &= 0xFFFFFFF0;
        initialized = false;

        firstCall = true;
        byteCount = 0;
        pendingLen = 0;

        bufferedLength = 0;
        ivSet = false;
        // The feedback register, partial block and iv are zeroed so no keystream or data stays in
        // memory.
        feedback[1] = feedback[0] = 0;
        java.util.Arrays.fill(block, (byte)0);
        java.util.Arrays.fill(iv, 0);
        // params is dropped but paramsBackup is kept; the next init overwrites both.
        params = null;

        // clearKey clears only the working key; keyBackup keeps its value until the next init
        // replaces it.
        clearKey();
    }

    protected void resetFinal()
    {
        try
        {
            // A fresh clone from keyBackup discards any change made to key during the message, for
            // example by changeKey.
            this.key = (SecretKeyInterface)keyBackup.clone();
        }
        catch (CloneNotSupportedException ex)
        {
            java.lang.RuntimeException rte = new java.lang.RuntimeException(ex.toString());
            rte.initCause(ex);
            throw rte;
        }

        this.params = paramsBackup;
        // An explicit IV (from a spec or a UKM) takes priority. Otherwise, if an IV was loaded, it
        // is reread from the restored key; ECB leaves iv alone.
        if (specIv != null)
        {
            setIv(specIv);
        }
        else if (ivSet)
        {
            setIv(this.key.getIV());
        }

        // Clearing these makes the next update start without pending keystream or buffered bytes.
        byteCount = 0;
        pendingLen = 0;

        bufferedLength = 0;
        feedback[1] = feedback[0] = 0;
        java.util.Arrays.fill(block, (byte)0);

        // firstCall true makes CNT re-encrypt the restored IV and CFB/CBC reseed feedback on the
        // next update.
        firstCall = true;
        initialized = true;
    }

    /**
     * Returns the number of output bytes an update of inputLen would produce given the current
     * bufferedLength.
     */
    protected int computeNeedLen(int inputLen)
    {
        // Для потоковых режимов входная длина всегда равна выходной
        if (((mode & MODE_CNT) != 0) ||
            ((mode & MODE_CFB) != 0))
        {
            return inputLen;
        }

        // Block modes output only whole steps. For example, bufferedLength 3 and inputLen 14 give
        // 17/8*8 = 16, with 1 byte left buffered.
        return (bufferedLength + inputLen) / STEP_LENGTH * STEP_LENGTH;
    }

    protected int cryptCNT(byte[] inputBuffer, int inputOffset, int inputLen, byte[] outputBuffer, int outputOffset)
    {
        // On the first call iv is replaced in place by its single-block ECB encryption (through
        // encryptIv) before any data is processed.
        if (firstCall)
        {
            encryptIv(iv);
            firstCall = false;
        }

        int needLen = computeNeedLen(inputLen);
        int KGlen = 0;

        // Keystream bytes left unused by a previous partial step sit at the tail of feedback. For
        // example, pendingLen 5 means bytes 3 to 7 of the 8 are still unused.
        if (pendingLen != 0)
        {
            // Takes the smaller of inputLen and pendingLen, so a short input consumes only part of
            // the leftover keystream.
            KGlen = (inputLen < pendingLen)?inputLen:pendingLen;

            byte[] ivb = Array.toByteArray(feedback);
            for (int i = 0; i < KGlen; i++)
            {
                // The index ivb.length - pendingLen + i starts at the first unused byte; with
                // pendingLen 5 and i 0 it is 8 - 5 = 3.
                outputBuffer[i + outputOffset] = (byte)(inputBuffer[i + inputOffset] ^ ivb[ivb.length - pendingLen + i]);
            }

            pendingLen -= KGlen;
            byteCount += KGlen;
        }

        // Splits the rest into whole steps and a tail. For example, inputLen 20 with KGlen 5
        // leaves 15, so STlen is 1 and LBlen is 7.
        int STlen = (inputLen - KGlen) / STEP_LENGTH;
        int LBlen = (inputLen - KGlen) % STEP_LENGTH;

        // SecretKeySpec.cryptCNT handles the STlen whole steps using iv as its state; the tail
        // block below continues from whatever it leaves in iv.
        try
        {
            ((SecretKeySpec)key).cryptCNT(outputBuffer, KGlen + outputOffset, inputBuffer, inputOffset + KGlen, STlen, iv, params);
        }
        catch (java.security.InvalidKeyException e)
        {
            // A key failure wipes the instance and is rethrown as InvalidParameterException with
            // the bundle message.
            resetInit();
            java.security.InvalidParameterException ipe = new java.security.InvalidParameterException(resource.getString("CryptErr"));
            ipe.initCause(e);
            throw ipe;
        }

        byteCount += STEP_LENGTH * STlen;

        // A tail shorter than a step needs one more keystream block, of which only LBlen bytes are
        // used now.
        if (LBlen != 0)
        {
            int[] cryptBlock = null;

            try
            {
                // A zero block is encrypted with the mode's crypt bits and iv, so the output is
                // the keystream block itself.
                cryptBlock = new int[STEP_SIZE];

                key.encrypt((mode & MODE_CRYPT_MASK), cryptBlock, iv, params);
            }
            catch (java.security.InvalidKeyException e)
            {
                resetInit();
                java.security.InvalidParameterException ipe = new java.security.InvalidParameterException(resource.getString("CryptErr"));
                ipe.initCause(e);
                throw ipe;
            }

            // XOR with the first LBlen keystream bytes produces the tail of the output.
            byte[] ivb = Array.toByteArray(cryptBlock);
            for (int i = 0; i < LBlen; i++)
            {
                outputBuffer[i + KGlen + STlen * STEP_LENGTH + outputOffset] =
                    (byte)(inputBuffer[i + KGlen + STlen * STEP_LENGTH + inputOffset] ^ ivb[i]);
            }

            // Использованная часть гаммы затирается, остаток ждёт следующего вызова
            java.util.Arrays.fill(ivb, 0, LBlen, (byte)0);
            // The 8 - LBlen keystream bytes not yet used wait in feedback for the next call. For
            // example, LBlen 3 gives pendingLen 5.
            pendingLen = STEP_LENGTH - LBlen;
            feedback = Array.toIntArray(ivb);

            // byteCount counts only data bytes, not keystream bytes generated ahead.
            byteCount += LBlen;
        }

        return needLen;
    }

    protected int encryptCFB(byte[] inputBuffer, int inputOffset, int inputLen, byte[] outputBuffer, int outputOffset)
    {
        // CFB starts its register from the IV on the first call of each message.
        if (firstCall)
        {
            feedback[0] = iv[0];
            feedback[1] = iv[1];

            firstCall = false;
        }

        int needLen = computeNeedLen(inputLen);
        int KGlen = 0;

        // Leftover keystream bytes are used first. In CFB the produced ciphertext replaces them in
        // feedback, because the register must end up holding ciphertext before the next
        // encryption.
        if (pendingLen != 0)
        {
            KGlen = (inputLen < pendingLen)?inputLen:pendingLen;

            byte[] ivb = Array.toByteArray(feedback);
            for (int i = 0; i < KGlen; i++)
            {
                // XORing plaintext into the keystream bytes in place yields ciphertext there
                // directly.
                ivb[ivb.length - pendingLen + i] ^= inputBuffer[i + inputOffset];
            }

            // Copies the KGlen ciphertext bytes just produced into the output.
            System.arraycopy(ivb, ivb.length - pendingLen, outputBuffer, outputOffset, KGlen);
            byteCount += KGlen;

            pendingLen -= KGlen;
            // The updated bytes are written back so the register now holds ciphertext in the
            // consumed positions.
            feedback = Array.toIntArray(ivb);
        }

        // Same split as in cryptCNT: whole steps first, then a partial tail of LBlen bytes.
        int STlen = (inputLen - KGlen) / STEP_LENGTH;
        int LBlen = (inputLen - KGlen) % STEP_LENGTH;

        // SecretKeySpec.encryptCFB processes the whole steps and works on the feedback array
        // passed in; the tail below encrypts whatever that array then holds.
        try
        {
            ((SecretKeySpec)key).encryptCFB(outputBuffer, KGlen + outputOffset, inputBuffer, KGlen + inputOffset, STlen, feedback, params);
        }
        catch (java.security.InvalidKeyException e)
        {
            resetInit();
            java.security.InvalidParameterException ipe = new java.security.InvalidParameterException(resource.getString("CryptErr"));
            ipe.initCause(e);
            throw ipe;
        }

        byteCount += STEP_LENGTH * STlen;

        if (LBlen != 0)
        {
            try
            {
                // Encrypts the register in place with the flag value 0x10 and no IV, the same call
                // decryptCFB makes, to get the keystream for the tail.
                key.encrypt(0x10, feedback, null, params);
            }
            catch (java.security.InvalidKeyException e)
            {
                resetInit();
                java.security.InvalidParameterException ipe = new java.security.InvalidParameterException(resource.getString("CryptErr"));
                ipe.initCause(e);
                throw ipe;
            }

            // The first LBlen bytes become ciphertext, and bytes LBlen to 7 keep keystream for the
            // next call, marked by pendingLen.
            byte[] ivb = Array.toByteArray(feedback);

            for (int i = 0; i < LBlen; i++)
            {
                ivb[i] ^= inputBuffer[i + STlen * STEP_LENGTH + inputOffset + KGlen];
            }

            System.arraycopy(ivb, 0, outputBuffer, KGlen + STlen * STEP_LENGTH + outputOffset, LBlen);
            pendingLen = STEP_LENGTH - LBlen;
            feedback = Array.toIntArray(ivb);

            // Only the LBlen data bytes are counted; the rest of the keystream block counts when a
            // later call consumes it.
            byteCount += LBlen;
        }

        return needLen;
    }

    protected int decryptCFB(byte[] inputBuffer, int inputOffset, int inputLen, byte[] outputBuffer, int outputOffset)
    {
        // Decryption seeds the register from the IV exactly as encryption does, so both sides
        // produce the same keystream.
        if (firstCall)
        {
            feedback[0] = iv[0];
            feedback[1] = iv[1];

            firstCall = false;
        }

        int needLen = computeNeedLen(inputLen);
        int KGlen = 0;

        if (pendingLen != 0)
        {
            // Uses at most pendingLen leftover keystream bytes, as in encryptCFB.
            KGlen = (inputLen < pendingLen)?inputLen:pendingLen;

            byte[] ivb = Array.toByteArray(feedback);
            for (int i = 0; i < KGlen; i++)
            {
                // The ciphertext byte is saved before the output is written. When input and output
                // share an array and offset, the register still receives ciphertext rather than
                // the just-decrypted plaintext.
                byte tmp = inputBuffer[i + inputOffset];
                outputBuffer[i + outputOffset] = (byte)(ivb[ivb.length - pendingLen + i] ^ inputBuffer[i + inputOffset]);
                ivb[ivb.length - pendingLen + i] = tmp;
            }

            byteCount += KGlen;

            pendingLen -= KGlen;
            feedback = Array.toIntArray(ivb);
        }

        int STlen = (inputLen - KGlen) / STEP_LENGTH;
        int LBlen = (inputLen - KGlen) % STEP_LENGTH;

        // SecretKeySpec.decryptCFB handles the whole steps with the same register the tail uses.
        try
        {
            ((SecretKeySpec)key).decryptCFB(outputBuffer, KGlen + outputOffset, inputBuffer, KGlen + inputOffset, STlen, feedback, params);
        }
        catch (java.security.InvalidKeyException e)
        {
            resetInit();
            java.security.InvalidParameterException ipe = new java.security.InvalidParameterException(resource.getString("CryptErr"));
            ipe.initCause(e);
            throw ipe;
        }

        byteCount += STEP_LENGTH * STlen;

        if (LBlen != 0)
        {
            try
            {
                // Same register encryption as in encryptCFB, producing the keystream for the
                // partial tail.
                key.encrypt(0x10, feedback, null, params);
            }
            catch (java.security.InvalidKeyException e)
            {
                resetInit();
                java.security.InvalidParameterException ipe = new java.security.InvalidParameterException(resource.getString("CryptErr"));
                ipe.initCause(e);
                throw ipe;
            }

            byte[] ivb = Array.toByteArray(feedback);
            for (int i = 0; i < LBlen; i++)
            {
                // The saved ciphertext goes back into the register in place of the consumed
                // keystream, keeping CFB feedback correct for the next call.
                byte tmp = inputBuffer[i + STlen * STEP_LENGTH + inputOffset + KGlen];
                outputBuffer[i + STlen * STEP_LENGTH + KGlen + outputOffset] =
                    (byte)(inputBuffer[i + STlen * STEP_LENGTH + inputOffset + KGlen] ^ ivb[i]);
                ivb[i] = tmp;
            }

            // The remaining keystream bytes stay available for the next call, as in the encrypt
            // path.
            pendingLen = STEP_LENGTH - LBlen;
            feedback = Array.toIntArray(ivb);

            byteCount += LBlen;
        }

        return needLen;
    }

    protected int blocCrypt(byte[] inputBuffer, int inputOffset, int inputLen, byte[] outputBuffer, int outputOffset)
    {
        // Only CBC seeds feedback from the IV; ECB passes feedback through unseeded.
        if ((mode & MODE_CBC) != 0)
        {
            if (firstCall)
            {
                feedback[0] = iv[0];
                feedback[1] = iv[1];

                firstCall = false;
            }
        }

        int needLen = computeNeedLen(inputLen);
        int textOffset = 0;
        int resultOffset = 0;

        // Обработка незаконченного блока
        boolean wasEnd = false;
        // Bytes buffered from an earlier call must be completed into one full block before the
        // bulk path can run.
        if (bufferedLength != 0)
        {
            // If the total is still under a step, the bytes are only stored. For example, 3
            // buffered plus 4 new gives 7, no output is produced, and wasEnd skips the bulk path.
            if ((bufferedLength + inputLen) < STEP_LENGTH)
            {
                System.arraycopy(inputBuffer, inputOffset, block, bufferedLength, inputLen);
                bufferedLength += inputLen;

                byteCount += inputLen;
                wasEnd = true;
            }
            else
            {
                // Takes exactly 8 - bufferedLength input bytes to fill the block; with 3 buffered
                // that is 5.
                System.arraycopy(inputBuffer, inputOffset, block, bufferedLength, STEP_LENGTH - bufferedLength);
                try
                {
                    int[] intArr = Array.toIntArray(block);

                    if ((mode & MODE_ENCRYPT) != 0)
                    {
                        // The completed block is processed alone, with feedback carrying the CBC
                        // chain into the bulk call that follows.
                        key.encrypt((mode & MODE_CRYPT_MASK), intArr, feedback, params);
                    }
                    else if ((mode & MODE_DECRYPT) != 0)
                    {
                        key.decrypt((mode & MODE_CRYPT_MASK), intArr, feedback, params);
                    }

                    // The processed block goes to the very start of the output, so the bulk
                    // results follow at resultOffset 8.
                    Array.toByteArray(outputBuffer, outputOffset, intArr, 0);
                }
                catch (java.security.InvalidKeyException ex)
                {
                    resetInit();
                    InvalidParameterException ipe = new InvalidParameterException(resource.getString("CryptErr"));
                    ipe.initCause(ex);
                    throw ipe;
                }

                java.util.Arrays.fill(block, (byte)0);
                resultOffset += STEP_LENGTH;
                // Input and output positions move past the bytes used to complete the block, so
                // the bulk path starts right after them.
                textOffset += STEP_LENGTH - bufferedLength;
                inputLen -= STEP_LENGTH - bufferedLength;

                byteCount += STEP_LENGTH - bufferedLength;

                bufferedLength = 0;
            }
        }

        // Runs whenever input remains after completing the buffered block, or when there was no
        // buffered block at all.
        if (!wasEnd)
        {
            // Only whole steps go to SecretKeySpec; any remainder is buffered below.
            int STlen = inputLen / STEP_LENGTH;
            try
            {
                // Exactly one of the four calls runs, chosen by direction and chaining bits. If
                // neither ECB nor CBC is set, no call runs.
                if (((mode & MODE_ENCRYPT) != 0) &&
                    ((mode & MODE_ECB) != 0))
                {
                    ((SecretKeySpec)key).encryptECB(outputBuffer, outputOffset + resultOffset, inputBuffer, inputOffset + textOffset, STlen, feedback, params);
                }
                else if (((mode & MODE_DECRYPT) != 0) &&
                         ((mode & MODE_ECB) != 0))
                {
                    ((SecretKeySpec)key).decryptECB(outputBuffer, outputOffset + resultOffset, inputBuffer, inputOffset + textOffset, STlen, feedback, params);
                }
                else if (((mode & MODE_ENCRYPT) != 0) &&
                         ((mode & MODE_CBC) != 0))
                {
                    ((SecretKeySpec)key).encryptCBC(outputBuffer, outputOffset + resultOffset, inputBuffer, inputOffset + textOffset, STlen, feedback, params);
                }
                else if (((mode & MODE_DECRYPT) != 0) &&
                         ((mode & MODE_CBC) != 0))
                {
                    ((SecretKeySpec)key).decryptCBC(outputBuffer, outputOffset + resultOffset, inputBuffer, inputOffset + textOffset, STlen, feedback, params);
                }
            }
            catch (java.security.InvalidKeyException e)
            {
                resetInit();
                java.security.InvalidParameterException ipe = new java.security.InvalidParameterException(resource.getString("CryptErr"));
                ipe.initCause(e);
                throw ipe;
            }

            // The remainder, always under 8, is kept for the next call. For example, inputLen 13
            // gives STlen 1 and 5 bytes copied from input position textOffset + 8.
            bufferedLength = inputLen % STEP_LENGTH;
            System.arraycopy(inputBuffer, textOffset + inputOffset + (inputLen - bufferedLength),
                             block, 0, bufferedLength);
            // Zeroing the unused tail keeps old data out of the block when later bytes are
            // appended.
            java.util.Arrays.fill(block, bufferedLength, STEP_LENGTH, (byte)0);

            // Counts every byte consumed, including the 5 buffered in the example, since they are
            // now held in block.
            byteCount += inputLen;
        }

        return needLen;
    }

    /**
     * Collects one byte at a time in block and returns null until 8 bytes have arrived. It then
     * encrypts the block, using pred instead of the mode's crypt bits when usePred is true.
     */
    protected byte[] blocEncryptByte(byte data, boolean usePred, int pred)
    {
        block[bufferedLength] = data;
        bufferedLength++;
        byteCount++;

        byte[] output = null;

        if (bufferedLength == STEP_LENGTH)
        {
            try
            {
                // Without CBC, the encrypted block replaces the feedback field itself; with CBC,
                // feedback is passed as the chaining value.
                if ((mode & MODE_CBC) == 0)
                {
                    feedback = Array.toIntArray(block);

                    if (usePred)
                        key.encrypt(pred, feedback, null, params);
                    else
                        key.encrypt((mode & MODE_CRYPT_MASK), feedback, null, params);

                    output = Array.toByteArray(feedback);
                }
                else
                {
                    int[] extBlock = Array.toIntArray(block);

                    if (usePred)
                        key.encrypt(pred, extBlock, feedback, params);
                    else
                        key.encrypt((mode & MODE_CRYPT_MASK), extBlock, feedback, params);

                    output = Array.toByteArray(extBlock);
                }

                // The block is cleared and the count restarted so the next 8 bytes form a new
                // block.
                java.util.Arrays.fill(block, (byte)0);
                bufferedLength = 0;
            }
            catch (java.security.InvalidKeyException ex)
            {
                resetInit();
                InvalidParameterException ipe = new InvalidParameterException(resource.getString("CryptErr"));
                ipe.initCause(ex);
                throw ipe;
            }
        }

        return output;
    }

    private void setIv(int[] iv)
    {
        // Copies into the existing two-int array, keeping any reference to it valid. The source
        // needs at least two elements.
        this.iv[1] = iv[1]; this.iv[0] = iv[0];
        ivSet = true;
    }

    private void setIv(byte[] iv)
    {
        // Replaces the iv array reference instead of copying into it, so the new iv is a separate
        // array of whatever length Array.toIntArray returns.
        this.iv = Array.toIntArray(iv);
        ivSet = true;
    }

    /**
     * Encrypts a two-int value in place with one ECB block operation, built from blocEncryptByte
     * so it shares the block buffer and bufferedLength.
     */
    private void encryptIv(int[] iv)
    {
        byte[] tIv = Array.toByteArray(iv);
        // Two ints give 2 << 2 = 8 bytes, exactly one block, so blocEncryptByte returns output
        // only on the eighth byte.
        byte[] cIv = new byte[iv.length << 2];
        int cIvIndex = 0;
        byte[] cipherOut;

        for (int i = 0; i < tIv.length; i++)
        {
            // MODE_ECB forces the single-block transform regardless of the current mode
            // flags.
            cipherOut = blocEncryptByte(tIv[i], true, MODE_ECB);
            // Cancels the increment made by blocEncryptByte, so IV bytes are not counted as
            // message data.
            byteCount--;
            if (cipherOut != null)
            {
                System.arraycopy(cipherOut, 0, cIv, cIvIndex, cipherOut.length);
                cIvIndex += cipherOut.length;
            }
        }

        // The result is written into the caller's array, so the array passed in (iv or feedback)
        // now holds the encrypted value.
        System.arraycopy(Array.toIntArray(cIv), 0, iv, 0, iv.length);
    }

    protected int getMode()
    {
        return mode;
    }

    protected boolean isBlockMode()
    {
        // True for ECB and CBC, the modes that buffer partial blocks and require whole-block
        // totals at doFinal.
        return ((mode & MODE_ECB) != 0) || ((mode & MODE_CBC) != 0);
    }

    /**
     * Returns the number of data bytes processed in the current message; resetFinal and resetInit
     * set it back to zero.
     */
    protected long getCount()
    {
        return byteCount;
    }

    protected void clearKey()
    {
        // Clears and drops only the working key; keyBackup is not touched here.
        if (key != null)
        {
            key.clear();
            key = null;
        }
    }

    /**
     * Asks the key to change itself, then re-encrypts the stream state with the new key: iv for
     * CNT and the feedback register for CFB. Block modes keep their state unchanged.
     */
    protected void changeKey()
    {
        try
        {
            key.changeKey();
        }
        catch (java.security.InvalidKeyException ex)
        {
            // A key change failure is reported as IllegalArgumentException with the original
            // exception as its cause.
            RuntimeException rte = new IllegalArgumentException(resource.getString("ChangeKeyErr"));
            rte.initCause(ex);
            JCPLogger.error(rte.getMessage(), rte);
            throw rte;
        }

        if ((mode & MODE_CNT) != 0)
        {
            encryptIv(iv);
        }
        else if ((mode & MODE_CFB) != 0)
        {
            encryptIv(feedback);
        }
    }

    /**
     * The mode parameter shadows the field, so this.mode is the current state and mode is the
     * required flag set. message is a resource bundle key, not literal text.
     */
    protected void checkInited(int mode, String message )
    {
        if (!(initialized && ((this.mode & mode) != 0)))
        {
                RuntimeException ex = new IllegalArgumentException(resource.getString(message));
                JCPLogger.error(ex.getMessage(), ex);
                throw ex;
        }
    }

    
    /**
     * Serialising an instance always fails with NotSerializableException, so key material never
     * reaches a stream.
     */
    protected java.lang.Object writeReplace()
    throws java.io.ObjectStreamException
    {
      throw new java.io.NotSerializableException();
    }
    
    /**
     * Deserialising is refused the same way.
     */
    protected java.lang.Object readResolve()
    throws java.io.ObjectStreamException
    {
      throw new java.io.NotSerializableException();
    }
}
