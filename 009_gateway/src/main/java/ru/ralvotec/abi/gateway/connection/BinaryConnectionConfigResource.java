/*
 * Keeps connection settings content as an in-memory byte array and returns a new stream over it on
 * each call, so the same content can be read any number of times, each time from the start.
 */
package ru.ralvotec.abi.gateway.connection;

import com.google.common.base.Preconditions;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;
import javax.annotation.WillNotClose;
import javax.annotation.concurrent.NotThreadSafe;

import org.apache.commons.io.IOUtils;

@NotThreadSafe
public class BinaryConnectionConfigResource implements ConnectionConfigResource {
    private byte[] bytes = null;

    /**
     * Null fails with NullPointerException and an empty array fails with IllegalArgumentException,
     * so a built instance always holds at least one byte.
     */
    public BinaryConnectionConfigResource(@Nonnull byte[] bytes) {
        Preconditions.checkNotNull(bytes);
        Preconditions.checkArgument(bytes.length != 0, "Массив байт с содержимым файла подключений не должен быть пустым");

        this.bytes = bytes;
    }

    /**
     * Reads the stream to its end and leaves closing it to the caller.
     */
    public BinaryConnectionConfigResource(@WillNotClose InputStream stream) throws IOException {
        this(IOUtils.toByteArray(stream));
    }

    @Override
    public InputStream getInputStream() {
        return new ByteArrayInputStream(bytes);
    }

}
