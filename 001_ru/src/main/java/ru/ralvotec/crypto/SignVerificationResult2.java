/*
 * Second holder for a verification outcome: the signature type, three validity flags, an error
 * text and a list of signer entries, with isAllValid combining the flags.
 */
package ru.ralvotec.crypto;

import java.util.ArrayList;
import java.util.List;

/**
 * Результат проверки подписи (второй вариант).
 */
public class SignVerificationResult2
{
    /**
     * The field initializer runs before this body, so the type passed here replaces Unknown.
     */
    public SignVerificationResult2(SignType signType){
        this.signType=signType;
    }

    private SignType signType = SignType.Unknown;

    /**
     * Корректность подписи
     */
    private boolean signatureValid = false;
    private boolean certificateValid = false;
    private boolean certificateChainValid = false;

    /**
     * getSigners returns this list itself, so callers add entries through it and getSignersCount
     * counts them.
     */
    private List<ru.ralvotec.crypto.impl.verifier.signer.Signer> signers = new ArrayList<ru.ralvotec.crypto.impl.verifier.signer.Signer>();

    /**
     * Текст ошибки
     */
    private String errorDescription = "Неизвестная ошибка.";

    public int getSignersCount()
    {
        return signers.size();
    }

    /**
     * Ignores the signers list and the error text; a valid signature and certificate with an
     * invalid chain gives false.
     */
    public boolean isAllValid()
    {
        if (signatureValid && certificateValid && certificateChainValid)
        {
            return true;
        }
        return false;
    }

    public SignType getSignType()
    {
        return signType;
    }

    /**
     * signType must not be null, since its value is read for SignType.noteForValue.
     */
    public void setSignType(SignType signType)
    {
        this.signType = signType;
        SignType.noteForValue(signType.getValue());
    }

    public boolean isSignatureValid()
    {
        return signatureValid;
    }

    public void setSignatureValid(boolean isValid)
    {
        this.signatureValid = isValid;
    }

    public boolean isCertificateValid()
    {
        return certificateValid;
    }

    public void setCertificateValid(boolean isValid)
    {
        this.certificateValid = isValid;
    }

    public boolean isCertificateChainValid()
    {
        return certificateChainValid;
    }

    public void setCertificateChainValid(boolean isValid)
    {
        this.certificateChainValid = isValid;
    }

    public List<ru.ralvotec.crypto.impl.verifier.signer.Signer> getSigners()
    {
        return signers;
    }

    public String getErrorDescription()
    {
        return errorDescription;
    }

    public void setErrorDescription(String errorDescription)
    {
        this.errorDescription = errorDescription;
    }

}
