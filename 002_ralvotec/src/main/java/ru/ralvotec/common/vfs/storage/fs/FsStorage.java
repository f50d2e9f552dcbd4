/*
 * Maps virtual paths onto files under a root directory of the local disk and implements each
 * Storage operation with java.nio Files calls. Every public method first passes the virtual path
 * through resolve, which refuses paths that normalize to somewhere outside the root. It then
 * builds FileSystemEntry values through toEntry. IOExceptions are rethrown as
 * VirtualFileSystemException with the virtual path in the message. The one exception is get, which
 * returns null for a missing path instead of throwing.
 */
package ru.ralvotec.common.vfs.storage.fs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import ru.ralvotec.common.vfs.Storage;
import ru.ralvotec.common.vfs.shared.FileSystemEntry;
import ru.ralvotec.common.vfs.shared.VirtualFileSystemException;

/**
 * Storage in a directory of the local file system: the virtual path "/a/b" is the file
 * {@code <root>/a/b}. Paths that lead outside the root are refused.
 */
public class FsStorage implements Storage {

    private final Path root;

    /**
     * Creates the root directory if it does not exist.
     */
    public FsStorage(String root) throws IOException {
        // Storing the root absolute and normalized lets resolve compare normalized children
        // against it with startsWith.
        this.root = Paths.get(root).toAbsolutePath().normalize();
        Files.createDirectories(this.root);
    }

    private Path resolve(String path) {
        // The leading "/" is stripped because resolving an absolute string would replace the root.
        // For example, with root /data, "/a/../../etc" normalizes to /etc and is refused, while ""
        // gives the root itself.
        Path file = root.resolve(path.startsWith("/") ? path.substring(1) : path).normalize();
        // Path.startsWith compares whole name elements, so a sibling such as /data2 does not count
        // as inside /data.
        if (!file.startsWith(root)) {
            throw new VirtualFileSystemException("Path [" + path + "] is outside the storage");
        }
        return file;
    }

    private FileSystemEntry toEntry(String path, Path file) throws IOException {
        boolean directory = Files.isDirectory(file);
        // The root has no file name of its own and gets the empty name, matching its virtual path
        // "".
        String name = file.equals(root) ? "" : file.getFileName().toString();
        return new FileSystemEntry(path, name, directory, directory ? 0 : Files.size(file),
                Files.getLastModifiedTime(file).toMillis());
    }

    @Override
    public FileSystemEntry get(String path) {
        Path file = resolve(path);
        if (!Files.exists(file)) {
            // A missing path is reported as null, not as an exception, so callers can test for
            // existence with get.
            return null;
        }
        try {
            return toEntry(path, file);
        } catch (IOException e) {
            throw new VirtualFileSystemException("Could not read [" + path + "]", e);
        }
    }

    @Override
    public List<FileSystemEntry> list(String path) {
        Path dir = resolve(path);
        List<FileSystemEntry> result = new ArrayList<>();
        try (Stream<Path> children = Files.list(dir)) {
            for (Path child : (Iterable<Path>) children::iterator) {
                // Child paths are built by appending "/name" to the given path, so the root ""
                // yields "/x" and "/a" yields "/a/x". A missing or non-directory path makes
                // Files.list throw, and that is wrapped here.
                result.add(toEntry(path + "/" + child.getFileName(), child));
            }
        } catch (IOException e) {
            throw new VirtualFileSystemException("Could not list [" + path + "]", e);
        }
        return result;
    }

    @Override
    public FileSystemEntry createDirectory(String path) {
        try {
            // createDirectories also creates missing parents and succeeds if the directory already
            // exists.
            Path dir = Files.createDirectories(resolve(path));
            return toEntry(path, dir);
        } catch (IOException e) {
            throw new VirtualFileSystemException("Could not create directory [" + path + "]", e);
        }
    }

    @Override
    public FileSystemEntry write(String path, InputStream content) {
        Path file = resolve(path);
        try {
            // Missing parent directories are created, so writing "/a/b/c.txt" works on an empty
            // storage.
            Files.createDirectories(file.getParent());
            // Written aside and moved in place, so readers never see a half-written file.
            Path tmp = Files.createTempFile(file.getParent(), ".", ".tmp");
            try {
                Files.copy(content, tmp, StandardCopyOption.REPLACE_EXISTING);
                // The temporary file is in the same directory as the target, so the move stays on
                // one file system and REPLACE_EXISTING overwrites an older version. While a write
                // runs, list may show the hidden ".…tmp" file.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            } finally {
                // After a successful move this finds nothing to delete; after a failed copy or
                // move it removes the leftover temporary file.
                Files.deleteIfExists(tmp);
            }
            return toEntry(path, file);
        } catch (IOException e) {
            throw new VirtualFileSystemException("Could not write file [" + path + "]", e);
        }
    }

    @Override
    public byte[] read(String path) {
        try {
            // The whole file is read into memory; a missing path or a directory ends in the
            // wrapped IOException.
            return Files.readAllBytes(resolve(path));
        } catch (IOException e) {
            throw new VirtualFileSystemException("Could not read file [" + path + "]", e);
        }
    }

    @Override
    public void delete(String path) {
        Path file = resolve(path);
        // Without this check the walk below would empty and then try to remove the storage root
        // itself.
        if (file.equals(root)) {
            throw new VirtualFileSystemException("The storage root cannot be deleted");
        }
        // Reverse lexical order puts children before their parents, since a parent path is a
        // prefix of its children's paths. For example, /r/a/b.txt sorts after /r/a and is
        // therefore deleted first. A missing path makes Files.walk throw.
        try (Stream<Path> walk = Files.walk(file)) {
            // Deepest first, so each directory is empty when its turn comes.
            for (Path p : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(p);
            }
        } catch (IOException e) {
            throw new VirtualFileSystemException("Could not delete [" + path + "]", e);
        }
    }
}
