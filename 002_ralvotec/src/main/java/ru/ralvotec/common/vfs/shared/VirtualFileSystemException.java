/*
 * Unchecked exception for failed virtual file system operations, with a message and, where one
 * exists, the underlying cause.
 */
package ru.ralvotec.common.vfs.shared;

/**
 * Failure of a virtual file system operation.
 */
public class VirtualFileSystemException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public VirtualFileSystemException(String message) {
        super(message);
    }

    public VirtualFileSystemException(String message, Throwable cause) {
        super(message, cause);
    }
}
