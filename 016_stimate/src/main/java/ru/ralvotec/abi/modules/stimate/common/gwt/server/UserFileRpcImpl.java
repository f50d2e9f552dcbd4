/*
 * Serves a per-user file tree to remote clients, backed by a virtual file system stored under a
 * folder in the system temp directory. Client UserFile objects carry path segments whose first
 * segment may be a drive form such as "C:", while the store keeps it as "C$"; createUserFile and
 * getNormalizedPath convert between the two. Each operation resolves the current user's root from
 * the security context, joins the normalized path under it and checks that the result stays inside
 * that root. Contents move in and out through the deferred files manager, and a scheduled job
 * deletes files older than the configured lifetime. init must have built vfs first; most
 * operations check this through checkVfs.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.server;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.common.gwt.client.RpcException;
import ru.ralvotec.abi.common.gwt.server.rpc.BaseRpcServiceImpl;
import ru.ralvotec.abi.gateway.common.model.UserFile;
import ru.ralvotec.abi.modules.security.services.ServerSecurityService;
import ru.ralvotec.abi.modules.stimate.common.UserFilesConfigurationProperties;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.UserFileRpc;
import ru.ralvotec.common.io.deferred.DeferredFilesManager;
import ru.ralvotec.common.io.deferred.shared.DeferredFileInfo;
import ru.ralvotec.common.io.deferred.shared.DeferredFileNotFoundException;
import ru.ralvotec.common.vfs.VirtualFileSystem;
import ru.ralvotec.common.vfs.impl.DefaultVirtualFileSystem;
import ru.ralvotec.common.vfs.shared.FileSystemEntry;
import ru.ralvotec.common.vfs.shared.VirtualFileSystemException;
import ru.ralvotec.common.vfs.storage.fs.FsStorage;

@Service
public class UserFileRpcImpl extends BaseRpcServiceImpl implements UserFileRpc {

	private static final Logger log = LoggerFactory.getLogger(UserFileRpcImpl.class);

	/**
	 * The drive separator and its stored replacement are swapped only in the first path segment.
	 */
	private static final String PATH_SEPARATOR = ":";
	private static final String REPLACE_PATH_SEPARATOR = "$";
	/**
	 * Matches backslash, slash, colon, star, question mark, double quote, angle brackets and bar.
	 */
	private static final Pattern FILE_NAME_PATTERN = Pattern.compile("[\\\\/:*?\"<>|]");

	/**
	 * skipNulls drops null parts instead of throwing, so a null argument simply vanishes from the
	 * joined path.
	 */
	private static final Joiner PATH_JOINER = Joiner.on(File.separator).skipNulls();
	/**
	 * Assigned once in init; it stays null if construction failed, which makes checkVfs throw.
	 */
	private VirtualFileSystem vfs;

	@Autowired
	private ServerSecurityService securityService;

	@Autowired
	private DeferredFilesManager deferredFilesManager;

	@Autowired
	private UserFilesConfigurationProperties configurationProperties;

	public UserFileRpcImpl() {
	}

	/**
	 * Splits on either slash and drops empty parts, so "/C$/docs//a.txt" as a file gives ["C:",
	 * "docs", "a.txt"] named "a.txt", while a single-segment file such as "C$" keeps its "$".
	 */
	public static UserFile createUserFile(String extPath, boolean directory) throws IllegalArgumentException {
		if(Strings.isNullOrEmpty(extPath))
			throw new IllegalArgumentException("Путь к файлу не может быть пустым");
		// Copied into an ArrayList because FluentIterable.toList returns an immutable list and the
		// root segment may be replaced below.
		List<String> paths = new ArrayList<>(FluentIterable.from(Arrays.asList(extPath.split("\\\\|/")))
				.filter(part -> !Strings.isNullOrEmpty(part)).toList());
		if (paths.size() == 0)
			throw new IllegalArgumentException("Некорректный путь к файлу ["+extPath+"]");
		// The stored root segment (e.g. "C$") is turned back into its drive form ("C:")
		if ((directory || paths.size() > 1) && paths.get(0).contains(REPLACE_PATH_SEPARATOR)) {
			paths.add(0, paths.remove(0).replace(REPLACE_PATH_SEPARATOR, PATH_SEPARATOR));
		}
		// The last segment becomes the name, so a directory's name is its own final segment.
		return new UserFile(paths.toArray(new String[0]), paths.get(paths.size() - 1), directory);
	}

	/**
	 * Adds size and a timestamp in epoch milliseconds to the parsed path.
	 */
	private static UserFile createUserFile(String path, boolean directory, long size, long lastModified) {
		UserFile uf = createUserFile(path, directory);
		uf.setSize(size);
		uf.setLastModified(new Date(lastModified));
		return uf;
	}

	private static String getNormalizedPath(UserFile userFile) {
		// Works on a copy so the caller's UserFile keeps its "C:" segment.
		String[] paths = Arrays.copyOf(userFile.getPaths(), userFile.getPaths().length);
		// The root segment ("C:") is stored as "C$" since ':' is not allowed in file names
		if (userFile.isDirectory() || userFile.getPaths().length > 1) {
			paths[0] = paths[0].replace(PATH_SEPARATOR, REPLACE_PATH_SEPARATOR);
		}
		// For example, directory ["C:", "docs"] becomes "C$/docs" with a slash separator.
		return PATH_JOINER.join(paths);
	}

	private static boolean isFilenameBad(String filename) {
		// find() rejects the name if any single forbidden character appears anywhere in it.
		return FILE_NAME_PATTERN.matcher(filename).find();
	}

	@Override
	public void createDirectory(UserFile parent, String name) {
		checkVfs();
		if (parent == null)
			throw new RpcException("Невозможно создать корневую папку!");
		if (isFilenameBad(name))
			throw new RpcException("Невозможно создать папку с именем [" + name + "]");
		try {
			// The parent path is checked once inside getVirtualFileSystemPath, and the joined
			// result is checked again because it also contains the client-supplied name.
			vfs.createDirectory(checkInsidePrefix(getPrefixPath(),
					PATH_JOINER.join(getVirtualFileSystemPath(parent), name)));
		} catch (VirtualFileSystemException e) {
			e.printStackTrace();
			throw new RpcException("Произошла ошибка при создании папки [" + name + "]");
		}
	}

	@Override
	public void deleteFile(UserFile userFile) {
		checkVfs();
		try {
			vfs.delete(vfs.get(getVirtualFileSystemPath(userFile)));
		} catch (VirtualFileSystemException e) {
			throw new RpcException("Произошла ошибка при удалении файла [" + userFile.getName() + "]");
		}
	}

	@Override
	public DeferredFileInfo downloadFile(String path) {
		// The string is parsed as a directory, so its first segment always has "$" turned back
		// into ":".
		return downloadFile(createUserFile(path, true));
	}

	@Override
	public DeferredFileInfo downloadFile(UserFile userFile) {
		checkVfs();
		try {
			FileSystemEntry vf = vfs.get(getVirtualFileSystemPath(userFile));
			if(vf == null)
				throw new RpcException("Файл по виртуальной ссылке [" + userFile.getFullPath() + "] отсутствует!");
			// The entry's bytes are registered with the deferred manager under a generic binary
			// type, and the client fetches them through the returned info.
			return deferredFilesManager.allocateFile(vf.getName(), vfs.readBytes(vf), "application/octet-stream");
		} catch (VirtualFileSystemException | IOException e) {
			throw new RpcException("Произошла ошибка при обработке файла [" + userFile.getName() + "]");
		}
	}

	@Override
	public UserFile[] getUserFiles(UserFile directory, boolean withFiles) {
		checkVfs();
		try {
			List<UserFile> result = new ArrayList<>();
			String baseUserDirectoryPath = getPrefixPath();

			// A null directory lists the user's root itself.
			FluentIterable.from(vfs.list(directory == null ? baseUserDirectoryPath :
							vfs.get(getVirtualFileSystemPath(directory)).getPath()))
					.filter(fse -> fse.isDirectory() || withFiles)
					.forEach(
							fse -> {
								// Strips the user's root from each entry path, so "/42/C$/docs"
								// becomes "/C$/docs" and then segments ["C:", "docs"].
								result.add(createUserFile(fse.getPath().substring(baseUserDirectoryPath.length()),
										fse.isDirectory(), fse.getSize(),
										fse.getLastModified()));
							});
			// Directories come first and ties are ordered by name, so [b.txt, a.txt, docs/] sorts
			// to [docs/, a.txt, b.txt].
			Collections.sort(result, (o1, o2) -> {
				if ((o1.isDirectory() || o2.isDirectory()) && !(o1.isDirectory() && o2.isDirectory()))
					return o1.isDirectory() ? -1 : 1;
				return o1.getName().compareTo(o2.getName());
			});
			return result.toArray(new UserFile[0]);
		} catch (VirtualFileSystemException e) {
			throw new RpcException("Произошла ошибка при получении списка " + (withFiles ? "файлов и " : "")
					+ "папок для " + (directory == null ? "корневой папки" : "папки [" + directory.getName() + "]"));
		}
	}

	@Override
	public void putFile(String relativePath, String differedId) {
		checkVfs();
		if (Strings.isNullOrEmpty(relativePath))
			throw new RpcException("Имя файла не должно быть пустым!");
		try {
			// The path is parsed as a file, so a one-segment path keeps any "$" unchanged.
			vfs.write(getVirtualFileSystemPath(createUserFile(relativePath, false)),
					deferredFilesManager.getContent(differedId));
		} catch (DeferredFileNotFoundException | IOException e) {
			throw new RpcException("Произошла ошибка при размещении файла по пути [" + relativePath + "]");
		}
	}

	@Override
	public void uploadFile(UserFile parent, String deferredId) {
		if (Strings.isNullOrEmpty(deferredId))
			throw new RpcException("Неверный идентификатор [" + deferredId + "] файла");
		// The stored name of the deferred upload becomes the new file's name under the parent.
		DeferredFileInfo info = deferredFilesManager.getDeferredFileInfo(deferredId);
		if (info == null)
			throw new RpcException("Файл с идентификатором [" + deferredId + "] отсутствует на сервере");
		try {
			String path = checkInsidePrefix(getPrefixPath(),
					PATH_JOINER.join(getVirtualFileSystemPath(parent), info.getName()));
			FileSystemEntry vFile = vfs.get(path);
			if (vFile == null)
				vFile = vfs.createFile(path);
			try (FileInputStream in = new FileInputStream(deferredFilesManager.getFile(info))) {
				vfs.write(vFile, in);
			}
			// Unregistered only after a successful write, so a failed upload leaves the deferred
			// file registered.
			deferredFilesManager.unregister(deferredId);
		} catch (IOException e) {
			throw new RpcException("Произошла ошибка при загрузке файла [" + info.getName() + "] на сервер");
		}
	}

	private void checkVfs() {
		if (vfs == null)
			throw new IllegalStateException("Виртуальная файловая система не создана.");
	}

	/**
	 * By default this runs every Saturday at 04:00 Moscow time unless the properties override it.
	 */
	@Scheduled(cron = "${vfs.userfiles.cron:0 0 4 ? * SAT}",
			zone = "${vfs.userfiles.zone:Europe/Moscow}")
	private void deleteOldFiles() {
		// Starts from the storage root, so every user's tree is scanned, not only the caller's.
		if(vfs != null)
			tryDelete(vfs.get(""));

	}

	/**
	 * Gets an entry or creates it as a directory, so the path always ends up existing afterwards.
	 */
	private FileSystemEntry getFileSystemEntry(String path) {
		FileSystemEntry result = vfs.get(path);
		if (result == null) {
			result = vfs.createDirectory(path);
		}
		return result;
	}

	private String getPrefixPath() {
		// The user root is the separator plus the user id, and it is created on first use.
		FileSystemEntry baseUserDirectory = getFileSystemEntry(File.separator + securityService.getSecurityContext().getUserId().toString());
		// A "C$" folder is also created so a fresh user already has one drive root to list.
		getFileSystemEntry(PATH_JOINER.join(baseUserDirectory.getPath(), "C$"));
		return baseUserDirectory.getPath();
	}

	private String getVirtualFileSystemPath(UserFile userFile) {
		String prefix = getPrefixPath();
		return checkInsidePrefix(prefix, PATH_JOINER.join(prefix, getNormalizedPath(userFile)));
	}

	private static String checkInsidePrefix(String prefix, String path) {
		// Normalizing removes "..", so "/42/../7" becomes "/7" and fails against "/42";
		// Path.startsWith compares whole segments, so "/420" is not accepted for "/42".
		Path base = Paths.get(prefix).normalize();
		if (!Paths.get(path).normalize().startsWith(base))
			throw new RpcException("Некорректный путь к файлу [" + path + "]");
		return path;
	}

	@PostConstruct
	private void init() {
		try {
			// Storage lives under the system temp directory plus the configured base path, given
			// as an absolute path.
			vfs = new DefaultVirtualFileSystem(
					new FsStorage(Paths.get(FileUtils.getTempDirectoryPath(), configurationProperties.getBasePath())
							.toFile().getAbsolutePath()));
		} catch (IOException e) {
			// Only logged, so the bean still starts with vfs left null.
			log.error("Произошла ошибка при попытке создания виртуальной файловой системы.", e);
		}
	}

	private boolean isObsolete(FileSystemEntry fileSystemEntry) {
		// Age is measured from the last modification; an age exactly equal to the lifetime does
		// not count as obsolete.
		return System.currentTimeMillis() - fileSystemEntry.getLastModified() > configurationProperties.getLifeTimeMs();
	}

	/**
	 * Only obsolete files are deleted; directories are kept and always searched recursively. A
	 * failure stops only the listing where it happened.
	 */
	private void tryDelete(FileSystemEntry fileSystemEntry) {
		try {
		for (FileSystemEntry f:vfs.list(fileSystemEntry.getPath())) {
			if(f.isDirectory()) tryDelete(f);
			else if(isObsolete(f)){
				vfs.delete(f);
			}
		}
		} catch (VirtualFileSystemException e) {
			log.warn("Произошла ошибка при удалении старых файлов", e);
		}
	}
}
