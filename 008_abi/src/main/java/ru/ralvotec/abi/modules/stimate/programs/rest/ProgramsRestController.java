/*
 * Serves the program tree of the current configuration: it lists programs and the directories of a
 * VCS working copy, keeps per-configuration program locks through ProgramLockDao, and runs VCS
 * commit, revert, diff and move actions. Each call builds the current user and configuration again
 * from the security context, and makes a VCS Context from them. When VCS is disabled for that
 * context, programs come back as a flat list from ProgramService, with no directories. Client
 * directory paths use '/' and are resolved under the programs root dir, and directoryPath and
 * checkInProgramsRoot reject any path that leaves that root.
 */
package ru.ralvotec.abi.modules.stimate.programs.rest;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.transaction.Transactional;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.web.bind.annotation.RestController;

import ru.ralvotec.abi.data.model.NamedModel;
import ru.ralvotec.abi.gateway.StimateSessionManager;
import ru.ralvotec.abi.gateway.connection.ConnectionConfigGateway;
import ru.ralvotec.abi.gateway.connection.model.ConnectionUser;
import ru.ralvotec.abi.gateway.core.model.Program;
import ru.ralvotec.abi.gateway.programs.ProgramsGateway;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.security.SecurityGateway;
import ru.ralvotec.abi.gateway.security.model.StimateSessionInfo;
import ru.ralvotec.abi.modules.security.ServerSecurity;
import ru.ralvotec.abi.modules.security.context.WorkspaceUserDetails;
import ru.ralvotec.abi.modules.security.services.ServerSecurityService;
import ru.ralvotec.abi.modules.stimate.config.service.ConfigVCSService;
import ru.ralvotec.abi.modules.stimate.config.service.ProgramService;
import ru.ralvotec.abi.modules.stimate.config.service.VCSService.Context;
import ru.ralvotec.abi.modules.stimate.config.service.VCSService.FileStatus;
import ru.ralvotec.abi.modules.stimate.programs.dao.ProgramLockDao;
import ru.ralvotec.abi.modules.stimate.programs.dto.MoveToDirectoryRequest;
import ru.ralvotec.abi.modules.stimate.programs.dto.MoveToDirectoryResponse;
import ru.ralvotec.abi.modules.stimate.programs.dto.ProgramFilter;
import ru.ralvotec.abi.modules.stimate.programs.dto.ProgramInfoDto;
import ru.ralvotec.abi.modules.stimate.programs.dto.ProgramLockDto;
import ru.ralvotec.abi.modules.stimate.programs.dto.ProgramTreeItem;
import ru.ralvotec.abi.modules.stimate.programs.dto.ProgramTreeItem.Status;
import ru.ralvotec.abi.modules.stimate.programs.dto.ProgramsSubTree;
import ru.ralvotec.abi.modules.stimate.programs.dto.VcsActionRequest;
import ru.ralvotec.abi.modules.stimate.programs.gwt.client.rest.ProgramsRest;
import ru.ralvotec.abi.modules.stimate.programs.model.ProgramLock;
import ru.ralvotec.abi.modules.stimate.programs.service.ProgramLockService;
import ru.ralvotec.abi.modules.stimate.security.model.StimateConfigKey;
import ru.ralvotec.abi.stimate.proxy.util.RequestUtils;
import ru.ralvotec.common.gwt.shared.future.Future;
import ru.ralvotec.common.shared.util.Lists;

/**
 * All fields are injected once and shared by every call, so per-call data (user, configuration,
 * client IP) is always fetched again from the security context or the current request rather than
 * stored.
 */
@RestController
public class ProgramsRestController implements ProgramsRest {

	@Autowired
	private ProgramLockDao programLockDao;

	@Autowired
	private ProgramsGateway programsGateway;

	@Autowired
	private ProgramService programService;

	@Autowired
	private ServerSecurityService securityService;

	@Autowired
	private SecurityGateway securityGateway;

	@Autowired
	private ConnectionConfigGateway connectionConfig;

	@Autowired
	private ConfigVCSService configVcsService;

	@Autowired
	private ProgramLockService programLockService;

	/**
	 * Used only by getCurrentStimateUserIp to record the client address on locks and in commit
	 * messages.
	 */
	@Autowired
	private HttpServletRequest request;

	/**
	 * Optional: when no bean with this qualifier exists, the field stays null and getProgramsInfos
	 * returns an empty map, so every programInfo is null.
	 */
	@Autowired(required = false)
	@Qualifier("stimateConfigJdbcTemplate")
	private JdbcTemplate stimateConfigJdbcTemplate;

	@Override
	public Future<List<ProgramTreeItem>> getItems(ProgramTreeItem directory, String path, Boolean onlyDirs) {
		// A null onlyDirs counts as false, so programs are listed as well as directories.
		return Future.of(getItemsInternal(directory, path, onlyDirs == null ? false : onlyDirs));
	}

	@Override
	@Transactional
	public Future<ProgramTreeItem> save(ProgramTreeItem item, String path) {
		// For a directory item, path is the directory's location relative to the programs root,
		// written with '/' separators.
		if (item.isDirectory()) {// TODO process error if dir wasn't renamed
			Preconditions.checkNotNull(path);
			// переименование папки
			if (!item.getName().equals(item.getOldDirName())) {
				// The new name is placed next to the old directory in the same parent, and
				// checkInProgramsRoot rejects a name such as one containing ".." that would land
				// outside the programs root.
				File dir = new File(directoryPath(path));
				File renamed = new File(dir.getParentFile(), item.getName());
				checkInProgramsRoot(configVcsService.getProgramsRootDir(getCurrentVCSContext()), renamed);
				// A failed rename throws nothing; the item just gets the name that is still on
				// disk, so the client sees the old name come back.
				if (dir.renameTo(renamed)) {
					item.setName(renamed.getName());
				} else {
					item.setName(dir.getName());
				}
				// oldDirName is synced to the current name so that the next save compares against
				// what is actually on disk.
				item.setOldDirName(item.getName());
			}
			// Directories never carry locks, so a directory item is always returned unlocked.
			item.setDirectory(true);
			item.setLocked(false);
			return Future.of(item);
		} else {
			Program p = programsGateway.getProgram(item.getProgramId());
			StimateConfigKey currentConfig = getCurrentConfig();
			// Lock handling only runs when VCS is enabled; without VCS only the program name is
			// saved.
			boolean vcsEnabled = configVcsService.checkEnabledVCS(getCurrentVCSContext());
			if (vcsEnabled) {
				// At most one lock is looked up per configuration and program id.
				ProgramLock lock = programLockDao.findOneByConfigAndProgramId(currentConfig, item.getProgramId());
				// item.isLocked() is the lock state the client asks for, not the stored one.
				if(item.isLocked()) {// установлена блокировка
					if (lock == null) {// новая блокировка
						lock = new ProgramLock();
						lock.setConfig(currentConfig);
						lock.setNote(item.getNote());
						lock.setStimateUser(getCurrentUser());
						lock.setStimateUserIp(getCurrentStimateUserIp());
						lock.setUnlockDate(item.getUnlockDate());
						lock.setProgram(new NamedModel(item.getProgramId(), item.getName()));
						lock = programLockDao.save(lock);
					} else {// апдейт блокировки
						// проверяем, что это блокировка текущего пользователя
						if (!lock.getStimateUser().equals(getCurrentUser())) {
							throw new RuntimeException("Программа уже заблокирована другим пользователем");
						}
						lock.setNote(item.getNote());
						lock.setUnlockDate(item.getUnlockDate());
						lock.setProgram(new NamedModel(item.getProgramId(), item.getName()));
						lock = programLockDao.save(lock);
					}
				} else if (lock != null) {
					//нельзя снять блокировку через редактор формы, только через контекстное меню
					item.setLocked(true);
				}
			}

			// Only the name is copied from the item into the stored program header.
			p.getHeader().setName(item.getName());
			// TODO should set status to file
			programsGateway.saveProgram(p);
			// The lock is read again so the returned item shows the stored lock (user with IP,
			// lock date), or cleared lock fields when there is none.
			if (vcsEnabled) {
				setLockValues(item, programLockDao.findOneByConfigAndProgramId(currentConfig, item.getProgramId()));
			}
			return Future.of(item);
		}
	}

	@Override
	public Future<List<ProgramTreeItem>> getChangedPrograms(Boolean isChangedByMe) {
		List<ProgramLock> programLocks;
		// Users with the vcsFullAccess permission see every lock of the configuration unless they
		// ask only for their own changes; everyone else sees only locks they hold.
		if (ServerSecurity.get().hasPermissions(new String[] { "stimate.programs:vcsFullAccess" }) && !Boolean.TRUE.equals(isChangedByMe)) {
			programLocks = programLockDao.findByConfig(getCurrentConfig());
		} else {
			programLocks = programLockDao.findByConfigAndStimateUser(getCurrentConfig(), getCurrentUser());
		}
		List<ProgramTreeItem> result = new ArrayList<>();

		// Info for all locked programs is fetched in one query instead of once per lock.
		Map<Integer, ProgramInfoDto> programInfos = getProgramsInfos(
				programLocks.stream().map(l -> l.getProgram().getId()).collect(Collectors.toSet()));
		for (ProgramLock programLock : programLocks) {
			Program program = programsGateway.getProgram(programLock.getProgram().getId());
			ProgramInfoDto programInfo = programInfos.get(programLock.getProgram().getId());
			// A locked program that no longer exists in the database is reported as removed: its
			// VCS file is removed and the returned status is shown.
			if (program == null) {
				// The session's configuration name must be non-empty before any file is removed;
				// otherwise the call fails and asks the user to log in again.
				StimateSessionInfo info = securityGateway
						.getStimateSessionInfo(StimateSessionManager.getStimateSession().getId());
				String configName = info.getConfigName();
				if (Strings.isNullOrEmpty(configName)) {
					throw new RuntimeException("Невалидная сессия. Перезайдите в систему.");
				}
				// удаление программы
				FileStatus status = configVcsService.removeProgramFile(getCurrentVCSContext(),
						programLock.getProgram().getId());
				ProgramTreeItem item;
				// A null status from removeProgramFile is shown as UNCHANGED_REMOVED instead of
				// being mapped through the FileStatus switch.
				if (status != null) {
					item = mapProgramToProgramTreeItem(
							new NamedModel(programLock.getProgram().getId(), programLock.getProgram().getName()),
							programLock, status, programInfo);
				} else {
					item = mapProgramToProgramTreeItem(
							new NamedModel(programLock.getProgram().getId(), programLock.getProgram().getName()),
							programLock, Status.UNCHANGED_REMOVED, programInfo);
				}
				result.add(item);
			} else {
				// Writing the current program text to its file also yields the file's VCS status,
				// which the FileStatus overload maps to a tree status.
				FileStatus status = configVcsService.writeProgramFile(getCurrentVCSContext(), program);
				result.add(mapProgramToProgramTreeItem(
						new NamedModel(program.getHeader().getId(), program.getHeader().getName()), programLock, status,
						programInfo));
			}
		}
		return Future.of(result);
	}

	// коммитит только то, что привязано к текущей конфигурации выбранного стенда
	@Override
	@Transactional
	public Future<Void> commit(VcsActionRequest commitRequest) {
		List<Integer> programIds = commitRequest.getPrograms().stream().map(ProgramTreeItem::getProgramId)
				.collect(Collectors.toList());
		Context context = getCurrentVCSContext();
		List<Integer> removedIds = configVcsService.commitPrograms(context, programIds,
				commitRequest.getComment() + "\nПользователь " + context.getUserName() + "("
						+ getCurrentStimateUserIp() + ")");
		List<Integer> programsToUnlock = new ArrayList<>();
		// Committed programs are unlocked only on request, but programs that commitPrograms
		// reports as removed are always unlocked.
		if (commitRequest.isUnblockAfterCommit()) {
			programsToUnlock.addAll(programIds);
		}
		programsToUnlock.addAll(removedIds);
		programLockService.unlock(getCurrentConfig(), programsToUnlock);
		return Future.empty();
	}

	@Override
	public Future<Void> revert(VcsActionRequest revertRequest) {
		List<Integer> programIds = revertRequest.getPrograms().stream().map(ProgramTreeItem::getProgramId)
				.collect(Collectors.toList());
		Context currentVCSContext = getCurrentVCSContext();
		// Collects locks on the selected programs that belong to users other than the current one.
		List<ProgramLock> locks = programLockService.checkOtherUsersLock(currentVCSContext.getConfig(),
				getCurrentUser(), programIds);

		boolean fullAccess = ServerSecurity.get().hasPermissions(new String[] { "stimate.programs:vcsFullAccess" });
		// With vcsFullAccess these foreign locks are deleted; without it any such lock aborts the
		// call before anything is reverted.
		if (fullAccess) {
			locks = programLockService.delete(locks);
		} else if (!Lists.isNullOrEmpty(locks)) {//есть заблоченные - нельзя откатить
			throw new RuntimeException(
					"Невозможно откатить изменения для данных программ, т.к некоторые из них заблокированы другими пользователями");
		}

		configVcsService.revertPrograms(currentVCSContext, programIds);
		// After the revert, the request's unblock flag removes every remaining lock on these
		// programs, including the caller's own.
		if (revertRequest.isUnblockAfterCommit()) {
			locks = programLockService.getLocks(currentVCSContext.getConfig(), programIds);
			programLockService.delete(locks);
		}

		return Future.empty();
	}

	@Override
	public Future<String> getDiff(Integer programId) {
		return Future.of(configVcsService.getProgramDiff(getCurrentVCSContext(), programId));
	}

	@Override
	public Future<Void> delete(ProgramTreeItem program, String path) {
		// File.delete removes only an empty directory, so a directory with content is rejected;
		// any other failure to delete gets the same message.
		if (program.isDirectory()) {
			File dir = new File(directoryPath(path));
			Preconditions.checkArgument(dir.isDirectory() && dir.exists(), "Папка не существует");
			if (!dir.delete()) {
				throw new RuntimeException("Папка не пустая");
			}
		} else {
			Context currentVCSContext = getCurrentVCSContext();
			// With VCS, a program locked by another user cannot be deleted; otherwise local
			// changes are reverted first and then the file is removed from the repository.
			if (configVcsService.checkEnabledVCS(currentVCSContext)) {
				List<Integer> programIdList = Arrays.asList(program.getProgramId());
				List<ProgramLock> locks = programLockService.checkOtherUsersLock(currentVCSContext.getConfig(),
						getCurrentUser(), programIdList);

				if (!Lists.isNullOrEmpty(locks)) {// есть заблоченные - нельзя удалить
					throw new RuntimeException(
							"Невозможно удалить заблокированную другим пользователем программу");
				}
				// откат изменений
				configVcsService.revertPrograms(currentVCSContext, programIdList);
				// удаление из репозитория
				configVcsService.removeProgramFile(currentVCSContext, program.getProgramId());
			}
			Program p = programsGateway.getProgram(program.getProgramId());
			// The program record is kept and only its text is cleared; a program missing from the
			// database is skipped.
			if (p != null) {// удаление текста программы в бд стимейта
				p.setText(null);
				programsGateway.saveProgram(p);
			}
		}
		return Future.empty();
	}

	@Override
	@Transactional
	public Future<ProgramTreeItem> createProgram(String parentDirectoryPath) {
		// The new program is saved first so it gets the id that the tree item, its info and its
		// VCS file path depend on.
		Program program = programService.createProgram(null);
		program = programsGateway.saveProgram(program);
		// A null FileStatus maps to Status.UNCHANGED.
		ProgramTreeItem item = mapProgramToProgramTreeItem(
				new NamedModel(program.getHeader().getId(), program.getHeader().getName()), null, (Status)null,
				findProgramInfo(program.getHeader().getId()));
		Context context = getCurrentVCSContext();
		if (configVcsService.checkEnabledVCS(context)) {
			configVcsService.writeProgramFile(context, program);
			// With no parent path the file stays wherever writeProgramFile put it; otherwise it is
			// moved into the resolved parent directory.
			if (!Strings.isNullOrEmpty(parentDirectoryPath)) {
				configVcsService.moveFile(context,
						configVcsService.getProgramFileRelativePath(context, program.getHeader().getId()),
						directoryRelativePath(parentDirectoryPath));
			}
		}
		// save runs inside this transaction; the item is neither a directory nor locked, so it
		// only saves the program name again and fills in lock fields.
		return save(item, parentDirectoryPath);
	}

	@Override
	public Future<ProgramTreeItem> createDirectory(String parentDirectoryPath) {
		Preconditions.checkState(configVcsService.checkEnabledVCS(getCurrentVCSContext()),
				"Невозможно создать папку. Репозиторий не настроен");
		File parentDir;
		if (Strings.isNullOrEmpty(parentDirectoryPath)) {
			// An empty parent path means the new directory is created directly under the programs
			// root.
			parentDir = configVcsService.getProgramsRootDir(getCurrentVCSContext());
		} else {
			parentDir = new File(directoryPath(parentDirectoryPath));
		}
		// Picks the first free name, starting without a number and counting up.
		File newDir = createNewDirectory(parentDir, 0);
		// mkdir fails when the parent does not exist or the name was taken meanwhile; both cases
		// throw.
		if (newDir.mkdir()) {
			ProgramTreeItem item = new ProgramTreeItem();
			// Directory items are not stored anywhere, so they get a random id that only links
			// items within this response.
			item.setId(randomId());
			item.setName(newDir.getName());
			item.setOldDirName(newDir.getName());
			item.setDirectory(true);
			return Future.of(item);
		} else {
			throw new RuntimeException("Не удалось создать папку");
		}
	}

	@Override
	@Transactional
	public Future<MoveToDirectoryResponse> moveToDir(MoveToDirectoryRequest request) {
		Context context = getCurrentVCSContext();
		Preconditions.checkState(configVcsService.checkEnabledVCS(context),
				"Невозможно выполнить перемещение. Репозиторий не настроен");

		// The target is converted once to its repository-relative form; directoryPath inside
		// relativePath rejects targets outside the programs root.
		String directoryTargetPath = relativePath(request.getTargetPath());
		MoveToDirectoryResponse result = new MoveToDirectoryResponse();
		result.setMovedItems(new ArrayList<>());
		result.setNotMovedItems(new ArrayList<>());
		// папки
		for (Entry<String, ProgramTreeItem> dirEntry : request.getSourceDirsPaths().entrySet()) {
			String dirName = dirEntry.getKey();
			ProgramTreeItem dirItem = dirEntry.getValue();
			File dir = new File(directoryPath(dirName));
			// пустая папка
			if (!hasFiles(dir)) {
				try {
					FileUtils.moveDirectoryToDirectory(dir, new File(directoryPath(request.getTargetPath())), true);
					result.getMovedItems().add(dirItem);
				} catch (IOException e) {
					result.getNotMovedItems().add(dirItem);
					e.printStackTrace();
				}
			} else if (checkCanMoveDirectory(dirItem, dirName)) {// папка не пустая
				// можно ли переместить папку. Проверка состояния файлов внутри папки
				try {
					// If a program inside is locked by another user this throws, the directory
					// counts as not moved, and locks already saved for earlier programs in it are
					// kept.
					lockProgramsInDirectory(context, dirName);
					configVcsService.moveFile(context, relativePath(dirName), directoryTargetPath);
					result.getMovedItems().add(dirItem);
				} catch (Exception e) {
					result.getNotMovedItems().add(dirItem);
					e.printStackTrace();
				}
			} else {// нельзя переместить папку
				result.getNotMovedItems().add(dirItem);
			}
		}

		// программы
		Map<Integer, ProgramTreeItem> itemsMap = request.getSourcePrograms().stream()
				.collect(Collectors.toMap(ProgramTreeItem::getProgramId, p -> p));
		Map<Integer, String> programFiles = configVcsService.getProgramFilesRelativePaths(context, itemsMap.keySet());

		// устанавливаем блокировки на перемещаемые программы
		for (Entry<Integer, String> programFile : programFiles.entrySet()) {
			Integer progId = programFile.getKey();
			String programFilePath = programFile.getValue();
			ProgramLock lock = programLockDao.findOneByConfigAndProgramId(context.getConfig(), progId);
			ProgramTreeItem programTreeItem = itemsMap.get(progId);
			NamedModel stimateUser = getCurrentUser();
			boolean locked = false;
			boolean created = false;
			// A program locked by another user is not moved, but setLockValues below still fills
			// in that lock so the client sees who holds it.
			if (lock != null && !lock.getStimateUser().equals(stimateUser)) {
				result.getNotMovedItems().add(programTreeItem);
				locked = true;
			} else if (lock == null) {
				lock = new ProgramLock();
				lock.setConfig(context.getConfig());
				lock.setStimateUser(stimateUser);
				lock.setStimateUserIp(getCurrentStimateUserIp());
				lock.setProgram(new NamedModel(progId, programTreeItem.getName()));
				lock.setNote("Автоматическая блокировка, выполненная при перемещении программы");
				lock = programLockDao.save(lock);
				created = true;
			}
			setLockValues(programTreeItem, lock);
			if (!locked) {
				try {
					configVcsService.moveFile(context, programFilePath, directoryTargetPath);
					result.getMovedItems().add(programTreeItem);
				} catch (Exception e) {
					e.printStackTrace();
					result.getNotMovedItems().add(programTreeItem);
					// Only a lock created by this call is removed after a failed move; an earlier
					// lock of the user stays in place.
					if (created) {
						programLockService.delete(Arrays.asList(lock));
						setLockValues(programTreeItem, null);
					}
				}
			}
		}
		return Future.of(result);
	}

	// переназначает существующие блокировки выбранных программ на текущего пользователя
	@Override
	@Transactional
	public Future<Void> changeLock(List<ProgramTreeItem> selectedItems) {
		for (ProgramTreeItem item : selectedItems) {
			ProgramLock lock = programLockDao.findOneByConfigAndProgramId(getCurrentConfig(), item.getProgramId());
			// Programs without a lock are skipped; no new lock is created here.
			if (lock != null) {
				// The program name on the lock is refreshed when the program still exists; the IP
				// and note of the earlier holder are left as they were.
				Program p = programsGateway.getProgram(item.getProgramId());
				if (p != null) {
					lock.setProgram(new NamedModel(p.getHeader().getId(), p.getHeader().getName()));
				}
				// Ownership moves to the caller whoever held the lock before; no permission is
				// checked here.
				lock.setStimateUser(getCurrentUser());
				programLockDao.save(lock);
			}
		}
		return Future.empty();
	}

	@Override
	public Future<ProgramLockDto> checkLock(Integer id) {
		Preconditions.checkNotNull(id);
		ProgramLockDto programLockDto = new ProgramLockDto();
		programLockDto.setProgramId(id);
		ProgramLock lock = programLockDao.findOneByConfigAndProgramId(getCurrentConfig(), id);
		// Locked is set only for a lock held by someone else, so the caller's own lock comes back
		// as unlocked with no lock user.
		if (lock != null) {
			if(!lock.getStimateUser().equals(getCurrentUser())) {
				programLockDto.setLocked(true);
				programLockDto.setLockUser(lock.getStimateUser().getName());
			}
		}
		return Future.of(programLockDto);
	}

	@Override
	public Future<List<RecordValue>> findPrograms(String filter) {
		RecordValue[] progs = programService.getPrograms();
		Stream<RecordValue> stream = Arrays.stream(progs);
		if (!Strings.isNullOrEmpty(filter)) {
			// Case-sensitive prefix match on the program text; a null or empty filter returns all
			// entries, null ones included.
			stream = stream.filter(((rv) -> rv != null && rv.getText() != null && rv.getText().startsWith(filter)));
		}
		return Future.of(stream.collect(Collectors.toList()));
	}

	@Override
	public Future<ProgramsSubTree> getFilteredItems(ProgramFilter programFilter) {
		ProgramsSubTree resultTree = new ProgramsSubTree();
		Context currentVCSContext = getCurrentVCSContext();
		// The program list is filtered first; the VCS walk below then only places programs that
		// passed the filter.
		List<RecordValue> values = findProgramsInternal(programFilter);
		if (configVcsService.checkEnabledVCS(currentVCSContext)) {
			List<ProgramTreeItem> items = new ArrayList<>();
			Map<String, String> hierarchy = new HashMap<>();
			resultTree.setItems(items);
			resultTree.setHierarchy(hierarchy);
			// Program ids come as strings and are parsed to Integer; a repeated id makes toMap
			// throw.
			Map<Integer, String> progs = values.stream()
					.collect(Collectors.toMap(r -> Integer.valueOf(r.getId()), RecordValue::getText));
			File dir = configVcsService.getProgramsRootDir(currentVCSContext);

			// Files are selected by their program id being in progs; listFiles collects all files
			// before the loop, so removals from progs below do not change which files were found.
			IOFileFilter fileFilter = new IOFileFilter() {
				@Override
				public boolean accept(File file) {
					return progs.containsKey(configVcsService.getProgramId(file));
				}

				@Override
				public boolean accept(File dir, String name) {
					return false;
				}

			};
			// Keyed by program id, so two locks for one program in the configuration would make
			// toMap throw.
			Map<Integer, ProgramLock> programsLocksMap = programLockDao.findByConfig(getCurrentConfig()).stream()
					.collect(Collectors.toMap(p -> p.getProgram().getId(), p -> p));

			// Caches one item per directory, so directories shared by several programs are created
			// and added only once.
			Map<File, ProgramTreeItem> dirsItems = new HashMap<>();

			// TrueFileFilter as the directory filter makes the walk go into every subdirectory.
			for (File f : FileUtils.listFiles(dir, fileFilter, TrueFileFilter.INSTANCE)) {
				try {
					Integer programId = configVcsService.getProgramId(f);
					if (programId != null) {
						NamedModel program = new NamedModel(programId, progs.get(programId));
						ProgramTreeItem item = mapProgramToProgramTreeItem(program, programsLocksMap.get(programId),
								(Status) null, null);
						items.add(item);
						processHierarchy(dir, f, item, dirsItems, items, hierarchy);
						// Removing the id marks the program as placed; whatever remains afterwards
						// has no file.
						progs.remove(programId);
					}
				} catch (Exception e) {
					// TODO process error like WRONG CONFIG
				}
			}
			// Programs with no file are added without a hierarchy entry, so they show at the top
			// level.
			for (Entry<Integer, String> programWOFile : progs.entrySet()) {
				// TODO MAYBE ICON DIFFERENCE FOR NO VCS INFO
				NamedModel program = new NamedModel(programWOFile.getKey(), programWOFile.getValue());
				ProgramTreeItem item = mapProgramToProgramTreeItem(program,
						programsLocksMap.get(programWOFile.getKey()), (Status) null, null);
				items.add(item);
			}
		} else {
			// Without VCS there are no directories or hierarchy, and locks are not attached.
			List<ProgramTreeItem> items = values.stream()
					.map(rv -> mapProgramToProgramTreeItem(mapRecordValueToStimateProgram(rv), null, (Status) null,
							null))
					.collect(Collectors.toList());
			resultTree.setItems(items);
		}
		return Future.of(resultTree);
	}

	@Override
	public Future<ProgramInfoDto> getProgramInfo(Integer id) {
		Preconditions.checkNotNull(id);
		return Future.of(findProgramInfo(id));
	}
	
	private ProgramInfoDto findProgramInfo(Integer id) {
		Preconditions.checkNotNull(id);
		Map<Integer, ProgramInfoDto> result = getProgramsInfos(Arrays.asList(id));
		// Null when no JdbcTemplate is configured or no row matched the id.
		return result.get(id);
	}

	private Map<Integer, ProgramInfoDto> getProgramsInfos(Collection<Integer> ids) {
		// Ids are joined into the IN list, so [3, 7] gives "p.id in (3, 7)"; the inner JOINs drop
		// a program whose creator or updater has no account row.
		if (stimateConfigJdbcTemplate != null && !Lists.isNullOrEmpty(ids)) {
			String query = " SELECT p.id as progId, "
					+ "       title, "
					+ "       createtime, "
					+ "       updatetime, "
					+ "       s_cu.strval AS createusername, "
					+ "       s_uu.strval AS updateusername, "
					+ "       length(progtext) AS size "
					+ "FROM programs p "
					+ "JOIN useraccounts ua_cu ON createuser = ua_cu.id "
					+ "JOIN str064 s_cu ON ua_cu.username = s_cu.id "
					+ "JOIN useraccounts ua_uu ON updateuser = ua_uu.id "
					+ "JOIN str064 s_uu ON ua_uu.username = s_uu.id "
					+ "WHERE p.id in (" + StringUtils.join(ids, ", ") + ") "
					+ "ORDER BY title";
			return stimateConfigJdbcTemplate.query(query, new ResultSetExtractor<Map<Integer, ProgramInfoDto>>() {

				@Override
				public Map<Integer, ProgramInfoDto> extractData(ResultSet rs)
						throws SQLException, DataAccessException {
					// Rows are keyed by program id in a HashMap, so the SQL ordering does not
					// carry into the result.
					Map<Integer, ProgramInfoDto> result = new HashMap<>();
					while (rs.next()) {
						int id = rs.getInt("progId");
						ProgramInfoDto info = new ProgramInfoDto();
						info.setId(id);
						info.setCreateDate(new Date(rs.getTimestamp("createtime").getTime()));
						info.setLastUpdateDate(new Date(rs.getTimestamp("updatetime").getTime()));
						info.setCreateUser(rs.getString("createusername"));
						info.setLastUpdateUser(rs.getString("updateusername"));
						// Size is the database length of the program text.
						info.setSize(rs.getInt("size"));
						result.put(id, info);
					}
					return result;
				}
			});
		} else {
			return Collections.emptyMap();
		}
	}

	@Override
	public Future<Boolean> isEnabledVCS() {
		Context currentVCSContext = getCurrentVCSContext();
		return Future.of(configVcsService.checkEnabledVCS(currentVCSContext));
	}

	private void lockProgramsInDirectory(Context context, String dirName) {
		// dirName is relative to the programs root of the given context.
		File dir = new File(configVcsService.getProgramsRootDir(context), dirName);

		// Walks the directory recursively for files with the "abl" extension; each program found
		// is locked to the current user.
		for (File progFiles : FileUtils.listFiles(dir, new String[] { "abl" }, true)) {
			Integer progId = configVcsService.getProgramId(progFiles);
			Program program = programsGateway.getProgram(progId);
			StimateConfigKey currentConfig = getCurrentConfig();
			ProgramLock lock = programLockDao.findOneByConfigAndProgramId(currentConfig, progId);
			if (lock == null) {
				lock = new ProgramLock();
				lock.setConfig(currentConfig);
				lock.setStimateUserIp(getCurrentStimateUserIp());
				lock.setNote("Автоматическая блокировка, выполненная при перемещении программы");
				lock.setStimateUser(getCurrentUser());
				lock.setProgram(new NamedModel(program.getHeader().getId(), program.getHeader().getName()));
				lock = programLockDao.save(lock);
			} else {
				// проверяем, что это блокировка текущего пользователя
				if (!lock.getStimateUser().equals(getCurrentUser())) {
					throw new RuntimeException("Программа уже заблокирована другим пользователем");
				}
				lock.setNote("Автоматическая блокировка, выполненная при перемещении программы");
				lock.setProgram(new NamedModel(program.getHeader().getId(), program.getHeader().getName()));
				lock = programLockDao.save(lock);
			}
		}
	}

	/**
	 * Searches the directory tree depth-first and returns true at the first regular file; a tree
	 * holding only empty subdirectories counts as empty.
	 */
	private boolean hasFiles(File dir) {
		for (File file : dir.listFiles()) {
			if (!file.isDirectory()) {
				return true;
			} else {
				if (hasFiles(file)) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean checkCanMoveDirectory(ProgramTreeItem directory, String dirName) {
		// Lists one level through getItemsInternal, where a program counts as locked if any lock
		// exists, the caller's own included.
		for (ProgramTreeItem item : getItemsInternal(directory, dirName, false)) {
			if (item.isDirectory()) {
				// Nested directories are checked with their path extended by the platform
				// separator, so one locked program at any depth blocks the move.
				if (!checkCanMoveDirectory(item, dirName + File.separator + item.getName())) {
					return false;
				}
			} else {
				if (item.isLocked()) {
					return false;
				}
			}
		}
		return true;
	}

	private String relativePath(String targetPath) {
		if (!Strings.isNullOrEmpty(targetPath)) {
			// The call only checks that the path stays inside the programs root; its result is not
			// used.
			directoryPath(targetPath);
		}
		// Unlike directoryRelativePath, '/' in targetPath is kept as given; an empty target gives
		// the root-relative prefix plus a trailing separator.
		return configVcsService.getProgramsRootDirRelativePath() + File.separator
				+ (Strings.isNullOrEmpty(targetPath) ? "" : targetPath);
	}

	private List<RecordValue> findProgramsInternal(ProgramFilter programFilter) {
		List<RecordValue> progs = Arrays.asList(programService.getPrograms());
		Predicate<RecordValue> lockPredicate = null;
		// The owner-locked filter takes precedence over the plain locked filter; lock ids are
		// turned into strings because RecordValue ids are strings.
		if (programFilter.isShowOnlyOwnerLocked()) {
			List<String> locks = programLockDao
					.findProgramIdByConfigAndStimateUserId(getCurrentConfig(), getCurrentUser().getId()).stream()
					.map(id -> Integer.toString(id)).collect(Collectors.toList());
			lockPredicate = (rv -> rv != null && locks.contains(rv.getId()));
		} else if (programFilter.isShowOnlyLocked()) {
			List<String> locks = programLockDao.findProgramIdByConfig(getCurrentConfig()).stream()
					.map(id -> Integer.toString(id)).collect(Collectors.toList());
			lockPredicate = (rv -> rv != null && locks.contains(rv.getId()));
		}

		Predicate<RecordValue> namePredicate = null;
		// The name filter is a case-insensitive substring match on the program text.
		if (programFilter != null && !Strings.isNullOrEmpty(programFilter.getName())) {
			namePredicate = (rv -> rv != null && rv.getText() != null
					&& rv.getText().toUpperCase().contains(programFilter.getName().toUpperCase()));
		}

		// With neither filter set, filterPredicate is null and the full list is returned
		// unfiltered.
		Predicate<RecordValue> filterPredicate = and(lockPredicate, namePredicate);
		if (filterPredicate != null) {
			return progs.stream().filter(filterPredicate).collect(Collectors.toList());
		} else {
			return progs;
		}
	}

	/**
	 * Joins the non-null predicates with and and skips nulls; (null, p) gives p, and all nulls
	 * give null, which callers take as no filter.
	 */
	private <T> Predicate<T> and(Predicate<T>... predicates) {
		Predicate<T> result = null;
		for (Predicate<T> p : predicates) {
			if (result == null) {
				if (p != null) {
					result = p;
				}
			} else {
				if (p != null) {
					result = result.and(p);
				}
			}
		}
		return result;
	}

	// возвращает папку item (текущий элемент)
	private ProgramTreeItem processHierarchy(File rootDir, File itemFile, ProgramTreeItem item,
			Map<File, ProgramTreeItem> dirsItems, List<ProgramTreeItem> items, Map<String, String> hierarchy) {
		// A file directly in the root has no parent item, so no hierarchy entry is made and null
		// is returned.
		if (itemFile.getParentFile().equals(rootDir)) {
			return null;
		}
		ProgramTreeItem parent;
		// The parent directory's item is created on first visit and reused after that through
		// dirsItems.
		if (!dirsItems.containsKey(itemFile.getParentFile())) {
			parent = new ProgramTreeItem();
			parent.setId(randomId());
			parent.setName(itemFile.getParentFile().getName());
			parent.setOldDirName(itemFile.getParentFile().getName());
			parent.setDirectory(true);
			items.add(parent);
			dirsItems.put(itemFile.getParentFile(), parent);
		} else {
			parent = dirsItems.get(itemFile.getParentFile());
		}
		// parent should exist here
		if (parent != null) {
			// Records child item id to parent item id; for root/a/b/x the entries are x to b and b
			// to a, while a, at the root, gets none.
			hierarchy.put(item.getId(), parent.getId());
		}
		// Recursing with the parent's file links every ancestor up to the root; entries for
		// ancestors already linked are simply put again with the same values.
		processHierarchy(rootDir, itemFile.getParentFile(), parent, dirsItems, items, hierarchy);
		return parent;
	}

	private File createNewDirectory(File progRootDir, int num) {
		// Tries the base name first, then the base name with " 1", " 2" and so on; if the first
		// two exist, the one numbered 2 is returned.
		File dir = new File(progRootDir, "Новая папка" + (num == 0 ? "" : " " + String.valueOf(num)));
		if (dir.exists()) {
			num++;
			return createNewDirectory(progRootDir, num);
		} else {
			return dir;
		}
	}

	private Context getCurrentVCSContext() {
		// Built again on each call from the current user's name and configuration, so nothing is
		// cached between requests.
		return new Context(getCurrentUser().getName(), getCurrentConfig());
	}

	private StimateConfigKey getCurrentConfig() {
		// Configuration id and name come from attributes of the security context's user details.
		WorkspaceUserDetails details = securityService.getSecurityContext().getDetails();
		return StimateConfigKey.of(details.getAttribute("stimate.configId"),
				details.getAttribute("stimate.configName"));
	}

	private NamedModel getCurrentUser() {
		// TODO WORKS ONLY WITH CURRENT STIMATE CONNECTIONS
		// TODO IF CONFIGS AND USERS COLLECTED FROM DIFFERENT CONNECTIONS THIS WON'T
		// WORK CORRECTLY (SAME USERS FROM DIFFERENT CONNECTIONS)
		// CONFIG AND USER MUST COME FROM SAME SOURCE
		WorkspaceUserDetails userDetails = securityService.getAuthnDetails().getUserDetails();

		ConnectionUser connectionUser = connectionConfig
				.findUserByName(userDetails.getAttribute("stimate.configName"), userDetails.getAttribute("stimate.russName"));
		return new NamedModel(connectionUser.getId(), connectionUser.getRussName());
	}

	private ProgramTreeItem mapProgramToProgramTreeItem(NamedModel p, ProgramLock programLock,
			FileStatus status, ProgramInfoDto programInfo) {
		Status itemStatus = null;
		// A null FileStatus becomes UNCHANGED; a constant not listed in the switch leaves the
		// status null.
		if (status != null) {
			switch (status) {
			case ADDED:
				itemStatus = Status.ADDED;
				break;
			case CLEAN:
				itemStatus = Status.CLEAN;
				break;
			case IGNORED:
				itemStatus = Status.IGNORED;
				break;
			case MISSING:
				itemStatus = Status.MISSING;
				break;
			case MODIFIED:
				itemStatus = Status.MODIFIED;
				break;
			case REMOVED:
				itemStatus = Status.REMOVED;
				break;
			case UNKNOWN:
				itemStatus = Status.UNKNOWN;
				break;
			default:
				break;
			}
		} else {
			itemStatus = Status.UNCHANGED;
		}
		
		return mapProgramToProgramTreeItem(p, programLock, itemStatus, programInfo);
	}

	private ProgramTreeItem mapProgramToProgramTreeItem(NamedModel p, ProgramLock programLock, Status status,
			ProgramInfoDto programInfo) {
		ProgramTreeItem dto = new ProgramTreeItem();
		// Every call gives a new random id, so item ids differ between responses and only tie
		// items together within one response.
		dto.setId(randomId());
		dto.setProgramId(p.getId());
		dto.setName(p.getName());
		dto.setStatus(status);
		dto.setProgramInfo(programInfo);
		setLockValues(dto, programLock);
		return dto;
	}

	private void setLockValues(ProgramTreeItem dto, ProgramLock programLock) {
		if (programLock != null) {
			dto.setLocked(true);
			dto.setLockUser(programLock.getStimateUser().getName());
			// The lock user reads as the name followed by the IP in parentheses when an IP was
			// recorded, otherwise just the name.
			if (!Strings.isNullOrEmpty(programLock.getStimateUserIp())) {
				dto.setLockUser(dto.getLockUser() + " (" + programLock.getStimateUserIp() + ")");
			}
			dto.setNote(programLock.getNote());
			dto.setLockDate(programLock.getCreatedTimestamp());
			dto.setUnlockDate(programLock.getUnlockDate());
		} else {
			// Clearing resets only the flag, the user and the note; the lock date and unlock date
			// keep whatever the item already had.
			dto.setLocked(false);
			dto.setLockUser(null);
			dto.setNote(null);
		}
	}

	private NamedModel mapRecordValueToStimateProgram(RecordValue rv) {
		// RecordValue ids must be numeric strings, or Integer.valueOf throws
		// NumberFormatException.
		return new NamedModel(Integer.valueOf(rv.getId()), rv.getText());
	}

	private List<ProgramTreeItem> getItemsInternal(ProgramTreeItem directory, String path, boolean onlyDirs) {
		Context currentVCSContext = getCurrentVCSContext();
		List<NamedModel> programs;
		List<ProgramTreeItem> dirs;

		// With VCS, only one directory level is listed: subdirectories become items and files are
		// parsed into program ids.
		if (configVcsService.checkEnabledVCS(currentVCSContext)) {
			programs = new ArrayList<>();
			Map<Integer, String> progs;
			if (!onlyDirs) {
				// With onlyDirs, progs stays null, which is fine because the file branch is then
				// skipped.
				progs = Arrays.stream(programService.getPrograms())
						.collect(Collectors.toMap(r -> Integer.valueOf(r.getId()), RecordValue::getText));
			} else {
				progs = null;
			}
			dirs = new ArrayList<>();
			File dir;
			// A null directory means the programs root, and path is then ignored.
			if (directory == null) {
				dir = configVcsService.getProgramsRootDir(currentVCSContext);
			} else {
				Preconditions.checkArgument(directory.isDirectory(), "Не является папкой");
				dir = new File(directoryPath(path));
			}
			for (File f : dir.listFiles()) {
				if (f.isDirectory()) {
					ProgramTreeItem item = new ProgramTreeItem();
					item.setId(randomId());
					item.setName(f.getName());
					item.setOldDirName(f.getName());
					item.setDirectory(true);
					dirs.add(item);
				} else if (!onlyDirs) {
					try {
						Integer programId = configVcsService.getProgramId(f);
						if (programId != null) {
							// A file whose id is not in the program list gets an item with a null
							// name.
							programs.add(new NamedModel(programId, progs.get(programId)));
						}
					} catch (Exception e) {
						// TODO PROCESS ERROR
					}
				}
			}
		} else {
			// Without VCS, dirs stays null and every program is returned in one flat list.
			dirs = null;
			if (!onlyDirs) {
				RecordValue[] values = programService.getPrograms();
				programs = Stream.of(values).map(this::mapRecordValueToStimateProgram).collect(Collectors.toList());
			} else {
				programs = Collections.emptyList();
			}
		}

		List<ProgramTreeItem> result;
		if (!onlyDirs) {
			result = mapProgramsToItems(programs);
		} else {
			result = new ArrayList<>();
		}
		if (dirs != null) {
			// Inserting at index 0 puts directories before programs.
			result.addAll(0, dirs);
		}
		return result;
	}

	private List<ProgramTreeItem> mapProgramsToItems(List<NamedModel> programs) {
		// Locks of the whole configuration are loaded once and matched to programs by id.
		Map<Integer, ProgramLock> programsLock = programLockDao.findByConfig(getCurrentConfig()).stream()
				.collect(Collectors.toMap(p -> p.getProgram().getId(), p -> p));
		return programs.stream().map(p -> mapProgramToProgramTreeItem(p, programsLock.get(p.getId()),
				(Status) null, null)).collect(Collectors.toList());
	}

	private String randomId() {
		return UUID.randomUUID().toString();
	}

	private String directoryPath(String path) {
		Preconditions.checkNotNull(path);
		File root = configVcsService.getProgramsRootDir(getCurrentVCSContext());
		// For root "/repo/progs" and path "a/b" this gives "/repo/progs/a/b" on Unix; '/' is
		// changed to the platform separator before the root check.
		String result = root + File.separator + path.replace("/", File.separator);
		checkInProgramsRoot(root, new File(result));
		return result;
	}

	private void checkInProgramsRoot(File root, File file) {
		// normalize resolves "." and ".." only by text, with no symlink lookup; Path.startsWith
		// compares whole name parts, so "/r2" is not inside "/r", and "/r/a/../../x" becomes "/x"
		// and is rejected.
		Path rootPath = root.toPath().toAbsolutePath().normalize();
		Path filePath = file.toPath().toAbsolutePath().normalize();
		Preconditions.checkArgument(filePath.startsWith(rootPath), "Путь вне папки программ");
	}

	private String directoryRelativePath(String path) {
		Preconditions.checkNotNull(path);
		// Called only to check that the path stays inside the root; the returned string is built
		// from the root-relative prefix instead.
		directoryPath(path);
		return configVcsService.getProgramsRootDirRelativePath() + File.separator
				+ path.replace("/", File.separator);
	}

	private String getCurrentStimateUserIp() {
		// Null when no request is injected; otherwise the address comes from
		// RequestUtils.getRealIp.
		return request != null ? RequestUtils.getRealIp(request) : null;
	}
}
