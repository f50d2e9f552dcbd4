package ru.ralvotec.abi.modules.error.gwt.client;

import com.google.gwt.core.shared.SerializableThrowable;

import java.util.Date;

import ru.ralvotec.abi.workspace.gwt.client.services.ExceptionInfo;

class ErrorItem {
    /**
     * Compared with equals when the dialog finds this item in storage, so it must be set before
     * the dialog navigates from it.
     */
    private String id;
    private SerializableThrowable exception;
    private ExceptionInfo exceptionInfo;
    private boolean readed;
    private Date timestamp;
    private boolean deobfuscate;

    ErrorItem()
    {}

    /**
     * Stamps the creation time here; the no-argument constructor leaves every field unset.
     */
    ErrorItem(SerializableThrowable exception, ExceptionInfo exceptionInfo)
    {
        this.exception = exception;
        this.exceptionInfo = exceptionInfo;
        this.timestamp = new Date();
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public SerializableThrowable getException()
    {
        return exception;
    }

    public void setException(SerializableThrowable exception)
    {
        this.exception = exception;
    }

    public ExceptionInfo getExceptionInfo()
    {
        return exceptionInfo;
    }

    public void setExceptionInfo(ExceptionInfo exceptionInfo)
    {
        this.exceptionInfo = exceptionInfo;
    }

    public boolean isReaded()
    {
        return readed;
    }

    public void setReaded(boolean readed)
    {
        this.readed = readed;
    }

    public Date getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(Date timestamp)
    {
        this.timestamp = timestamp;
    }

    public boolean isDeobfuscate()
    {
        return deobfuscate;
    }

    public void setDeobfuscate(boolean deobfuscate)
    {
        this.deobfuscate = deobfuscate;
    }

}
