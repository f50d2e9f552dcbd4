/*
 * Manages one Mercurial working copy per configuration through JavaHg, kept under the configured
 * hg directory in a subfolder named after the configuration without ".drx". Repositories are
 * opened lazily and held in an access-expiring cache keyed by the configuration. getRepository
 * clones from the URL stored in VCSSettings when nothing can be opened, while getRepositorySafe
 * only opens and otherwise returns null. File edits go to disk first and are then registered with
 * hg add, remove or rename. Commit is always followed by push, and pull by update, while
 * synchronized methods serialize opening and cloning on this instance's monitor.
 */
package ru.ralvotec.abi.modules.stimate.config.service.impl;

import com.aragost.javahg.Changeset;
import com.aragost.javahg.Repository;
import com.aragost.javahg.RepositoryConfiguration;
import com.aragost.javahg.commands.AddCommand;
import com.aragost.javahg.commands.CommitCommand;
import com.aragost.javahg.commands.DiffCommand;
import com.aragost.javahg.commands.ExecutionException;
import com.aragost.javahg.commands.IdentifyCommand;
import com.aragost.javahg.commands.LogCommand;
import com.aragost.javahg.commands.PullCommand;
import com.aragost.javahg.commands.PushCommand;
import com.aragost.javahg.commands.RemoveCommand;
import com.aragost.javahg.commands.RenameCommand;
import com.aragost.javahg.commands.RevertCommand;
import com.aragost.javahg.commands.StatusCommand;
import com.aragost.javahg.commands.StatusResult;
import com.aragost.javahg.commands.UpdateCommand;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import ru.ralvotec.abi.modules.stimate.config.ConfigProperties;
import ru.ralvotec.abi.modules.stimate.config.dao.VCSSettingsDao;
import ru.ralvotec.abi.modules.stimate.config.dto.RepositoryState;
import ru.ralvotec.abi.modules.stimate.config.dto.RevisionDto;
import ru.ralvotec.abi.modules.stimate.config.model.VCSSettings;
import ru.ralvotec.abi.modules.stimate.config.service.VCSService;
import ru.ralvotec.abi.modules.stimate.security.model.StimateConfigKey;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static java.util.stream.Collectors.toMap;

@Service
public class VCSServiceImpl implements VCSService {

    /**
     * Idle lifetime in seconds for a cached repository; an entry not read or written for an hour
     * expires.
     */
    private static final long REPOSITORY_IDLE_TIME = 3600; //[sec]
    @Autowired
    private ConfigProperties configVCSProperties;

    @Autowired
    private VCSSettingsDao vcsSettingsDao;

    /**
     * Keys are context.getConfig() values. Only evicted entries (expired here) are closed by the
     * listener, so explicit removals must close the repository themselves, as getRepositorySafe
     * does.
     */
    private final Cache<StimateConfigKey, Repository> repositoriesCache = CacheBuilder.newBuilder()
                                                                                     .expireAfterAccess(REPOSITORY_IDLE_TIME, TimeUnit.SECONDS)
                                                                                     .removalListener((RemovalListener<StimateConfigKey, Repository>) n -> {
                                                                                         // wasEvicted is false for explicit removal or
                                                                                         // replacement, so those values are not closed here.
                                                                                         if (n.wasEvicted() && n.getValue() != null) {
                                                                                             n.getValue().close();
                                                                                         }
                                                                                     })
                                                                                     .build();

    @Override
    public RepositoryState getRepositoryState(Context context) {
        // Uses the non-cloning lookup, so asking for state never triggers a clone and an unknown
        // configuration yields an empty state.
        Repository repo = getRepositorySafe(context);
        RepositoryState result = new RepositoryState();
        if (repo == null) {
            return result;
        }

        // The URL comes from the stored settings, not from the repository, so it stays unset if no
        // settings row exists.
        VCSSettings settings = vcsSettingsDao.findOneByConfig(context.getConfig());
        if (settings != null) {
            result.setUrl(settings.getUrl());
        }

        // Revision and heads are filled only when the working copy parent resolves to a changeset.
        Changeset ch = getLastChangeset(repo);
        if (ch != null) {
            result.setRevision(mapChangesetToRevision(ch));
            result.setHeadRevisions(getHeadRevisions(context));
        }
        return result;
    }

    @Override
    public void switchToBranch(Context context, RevisionDto branch) {
        Repository repository = getRepository(context);

        Changeset cs = getLastChangeset(repository);
        // Node hashes are compared, so updating to the changeset the working copy already sits on
        // is skipped.
        if (cs.getNode().equals(branch.getNode())) {
            return;
        }

        UpdateCommand updateCommand = UpdateCommand.on(repository);
        try {
            // Runs hg update to the given node, moving the working copy to that changeset.
            updateCommand.rev(branch.getNode()).execute();

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Cases: settings with the same URL and an openable repository return the current state
     * without cloning; settings with another URL throw if a repository opens; otherwise the stored
     * URL is overwritten or new settings are created and a fresh clone is made. Settings are saved
     * only after the clone succeeds, so a failed clone leaves the stored settings untouched.
     */
    @Override
    @Transactional
    public synchronized RepositoryState initRepository(Context context, String url) {
        Preconditions.checkNotNull(url);
        VCSSettings settings = vcsSettingsDao.findOneByConfig(context.getConfig());
        Repository repository = getRepositorySafe(context);

        if (settings != null) {
            if (settings.getUrl().equals(url)) {
                if (repository != null) {
                    return getRepositoryState(context);
                }
            } else {
                if (repository != null) {
                    throw new RuntimeException("Проект настроен на другой репизиторий");
                }
            }
        } else {
            settings = new VCSSettings();
            settings.setConfig(context.getConfig());
        }
        settings.setUrl(url);

        // getRootDir has already created this directory, so the clone targets an existing folder.
        File configHgDir = getRootDir(context);
        try {
            Repository repo = Repository.clone(repositoryConfiguration(), configHgDir, url);
            // The new clone replaces any cache entry; a replaced value is not closed by the
            // removal listener.
            repositoriesCache.asMap().put(context.getConfig(), repo);

        } catch (Exception e) {
            throw new RuntimeException("Ошибка инициализации репозитория", e);
        }

        //Если успешно создали репозиторий для конфигурации, то сохраняем настройки
        vcsSettingsDao.save(settings);

        return getRepositoryState(context);
    }

    /**
     * Shared by every open and clone; with no hgrc path configured, checkArgument throws
     * IllegalArgumentException, so no repository can be opened or cloned.
     */
    private RepositoryConfiguration repositoryConfiguration() {
        RepositoryConfiguration conf = new RepositoryConfiguration();
        String hgrc = configVCSProperties.getVcs().getHgrc();
        checkArgument(!Strings.isNullOrEmpty(hgrc), "Ошибка инициализации репозитория. Не задан путь к .hgrc (stimate.config.vcs.hgrc)");
        conf.setHgrcPath(hgrc);
        return conf;
    }

    @Override
    public FileStatus writeFile(Context context, String filePath, String content) {
        // filePath is relative to the repository root and is passed unchanged to both the file
        // write and hg add.
        Preconditions.checkNotNull(filePath);

        // Rejects paths that would land outside the repository directory before anything is
        // written.
        File file = resolveInside(getRootDir(context), filePath);
        try {
            // Overwrites the whole file with UTF-8 content, creating parent folders as needed.
            FileUtils.write(file, content, Charset.forName("UTF-8"));

        } catch (IOException e) {
            throw new RuntimeException("Ошибка сохранения файла", e);
        }
        AddCommand add = AddCommand.on(getRepository(context));
        add.execute(filePath);

        // Reports the status hg gives the file right after adding it.
        return getFileStatus(context, filePath);
    }

    @Override
    public FileStatus removeFile(Context context, String filePath) {
        // The disk delete happens before hg remove, so the file is gone even if the hg command
        // fails.
        File file = resolveInside(getRootDir(context), filePath);
        if (file.exists()) {
            file.delete();
        }

        RemoveCommand remove = RemoveCommand.on(getRepository(context));
        remove.execute(filePath);
        return getFileStatus(context, filePath);
    }

    @Override
    public FileStatus getFileStatus(Context context, String filePath) {
        Repository repository = getRepository(context);
        checkNotNull(repository, "Репозиторий недоступен");

        StatusCommand statusCommand = StatusCommand.on(repository);
        // Returns null when the path appears in none of the status lists returned by hg status.
        return convertStatusResult(statusCommand.execute(filePath)).get(filePath);
    }

    /**
     * Flattens the per-status lists into path to status. putAll runs in a fixed order, so if one
     * path appeared in two lists the later category (e.g. UNKNOWN over ADDED) wins; a duplicate
     * inside one list makes toMap throw IllegalStateException.
     */
    private Map<String, FileStatus> convertStatusResult(StatusResult statusResult) {
        Map<String, FileStatus> result = new HashMap<>();
        result.putAll(statusResult.getAdded().stream().collect(toMap(s->s, s-> FileStatus.ADDED)));
        result.putAll(statusResult.getClean().stream().collect(toMap(s->s, s-> FileStatus.CLEAN)));
        result.putAll(statusResult.getIgnored().stream().collect(toMap(s->s, s-> FileStatus.IGNORED)));
        result.putAll(statusResult.getMissing().stream().collect(toMap(s->s, s-> FileStatus.MISSING)));
        result.putAll(statusResult.getModified().stream().collect(toMap(s->s, s-> FileStatus.MODIFIED)));
        result.putAll(statusResult.getRemoved().stream().collect(toMap(s->s, s-> FileStatus.REMOVED)));
        result.putAll(statusResult.getUnknown().stream().collect(toMap(s->s, s-> FileStatus.UNKNOWN)));
        return result;
    }

    @Override
    public void commit(Context context, String[] filePaths, String comment) {
        Repository repository = getRepository(context);
        checkNotNull(repository, "Репозиторий недоступен");

        CommitCommand commit = CommitCommand.on(repository);
        // The commit author is the user of the calling context, not the user from the hgrc.
        commit.message(comment).user(context.getUserName());
        try {
            // Only the listed paths are committed.
            commit.execute(filePaths);

        } catch (ExecutionException e) {
            throw new RuntimeException("Не удалось выполнить commit: " + e.getMessage());
        }

        PushCommand push = PushCommand.on(repository);
        try {
            // Push runs only after a successful commit; if it fails the commit stays in the local
            // repository and the caller gets a RuntimeException.
            push.execute();
        } catch (IOException e) {
            throw new RuntimeException("Не удалось выполнить push в репозиторий: " + e.getMessage());
        }


    }

    @Override
    public void revert(Context context, String[] filePaths) {
        Repository repository = getRepository(context);
        checkNotNull(repository, "Репозиторий недоступен");
        RevertCommand revert = RevertCommand.on(repository);
        // Restores the listed paths to their committed state via hg revert.
        revert.execute(filePaths);
    }

    @Override
    public File getFile(Context context, String fileName) {
        Repository repository = getRepository(context);
        // Called only for its check, which throws IllegalArgumentException for names escaping the
        // repository; the returned File is discarded.
        resolveInside(repository.getDirectory(), fileName);
        return repository.file(fileName);
    }

    /**
     * Canonical paths resolve "..", "." and symbolic links before comparing. With base
     * /data/hg/cfg, "../other/x" resolves to /data/hg/other/x and fails; appending File.separator
     * stops a sibling such as /data/hg/cfg2 from passing the prefix test.
     */
    private static File resolveInside(File baseDir, String relativePath) {
        File file = new File(baseDir, relativePath);
        try {
            String base = baseDir.getCanonicalPath();
            String target = file.getCanonicalPath();
            checkArgument(target.equals(base) || target.startsWith(base + File.separator),
                    "Путь к файлу выходит за пределы репозитория: %s", relativePath);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return file;
    }

    @Override
    public List<RevisionDto> getHeadRevisions(Context context) {
        Repository repository = getRepository(context);
        checkNotNull(repository, "Репозиторий недоступен");

        try {
            // Any failure reading heads is printed and turned into an empty list rather than
            // propagated.
            return repository.heads().stream().map(this::mapChangesetToRevision).collect(Collectors.toList());

        } catch (Exception e) {
            e.printStackTrace();
            return Collections.emptyList();
        }
    }

    @Override
    public void pullAndUpdate(Context context) {
        Repository repository = getRepository(context);
        checkNotNull(repository, "Репозиторий недоступен");

        PullCommand pull = PullCommand.on(repository);
        UpdateCommand update = UpdateCommand.on(repository);
        try {
            // Pull fetches changesets from the default path, then update moves the working copy to
            // the updated tip; if pull fails, update is not attempted.
            pull.execute();
            update.execute();
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    @Override
    public String getFileDiff(Context context, String filePath) {
        Repository repository = getRepository(context);
        DiffCommand diffCommand = DiffCommand.on(repository);
        // -g selects git-style diff output and -a treats every file as text, so binary files still
        // produce a textual diff.
        diffCommand.cmdAppend("-g");
        diffCommand.cmdAppend("-a");
        try {
            return diffCommand.execute(filePath);
        } catch (IOException e) {
            // JavaHg 0.3 declares the IOException of reading the diff
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Получение репозитория Hg по конфигурации.
     * Репозиторий кладем в кеш; если его нет, клонируем по сохраненным настройкам.
     */
    private synchronized Repository getRepository(Context context) {
        Repository repository = getRepositorySafe(context);

        // Cloning happens only when no repository opens and settings with a URL exist for this
        // configuration.
        if (repository == null) {
            VCSSettings settings = vcsSettingsDao.findOneByConfig(context.getConfig());
            if (settings != null) {
                File configHgDir = getRootDir(context);
                try {
                    Repository repo = Repository.clone(repositoryConfiguration(), configHgDir, settings.getUrl());
                    repositoriesCache.asMap().put(context.getConfig(), repo);
                    return repo;

                } catch (Exception e) {
                    throw new RuntimeException("Ошибка инициализации репозитория", e);
                }

            }
        }
        // Reached with null when no repository opens and no settings exist, so the caller gets a
        // NullPointerException with this message.
        checkNotNull(repository, "Репозиторий недоступен");
        return repository;
    }

    /**
     * Never clones. A cached repository whose .hg folder has disappeared from disk is closed and
     * dropped, then opening is tried again, which normally yields null for a removed working copy.
     */
    private synchronized Repository getRepositorySafe(Context context) {
        Repository repository = createRepositoryOrGetFromCache(context);
        // Если директории репозитория не существует, то удаляем репо.
        if (repository != null) {
            File repoDir = repository.getDirectory();
            if (!new File(repoDir, ".hg").exists()) {
                repository.close();
                //держится лок
                repositoriesCache.asMap().remove(context.getConfig());

                //пробуем открыть заново репо
                repository = createRepositoryOrGetFromCache(context);
            }
        }
        return repository;
    }

    /**
     * Any failure to open, including a missing hgrc setting, is swallowed into null; only errors
     * from getRootDir propagate. A successful open is cached, so later calls skip the open.
     */
    private Repository createRepositoryOrGetFromCache(Context context) {
        if (!repositoriesCache.asMap().containsKey(context.getConfig())) {
            //открываем репозиторий и кладем в кеш
            File configHgDir = getRootDir(context);

            try {
                Repository repo = Repository.open(repositoryConfiguration(), configHgDir);
                repositoriesCache.asMap().put(context.getConfig(), repo);

            } catch (Exception e) {
                return null;
            }
        }
        return repositoriesCache.asMap().get(context.getConfig());
    }

    /**
     * The node is set first and the remaining fields are filled best-effort; if one getter throws,
     * the DTO is returned with the fields set so far. Null is returned only if reading the node
     * itself fails.
     */
    private RevisionDto mapChangesetToRevision(Changeset ch) {
        try {
            RevisionDto rev = new RevisionDto();
            rev.setNode(ch.getNode());

            try {
                rev.setId(ch.getRevision());
                rev.setAuthor(ch.getUser());
                rev.setBranch(ch.getBranch());
                rev.setComment(ch.getMessage());
                rev.setDate(ch.getTimestamp().getDate());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return rev;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public File getRootDir(Context context) {
        // Without a base directory no repository location can be computed, so every repository
        // operation fails here first.
        checkArgument(!Strings.isNullOrEmpty(configVCSProperties.getVcs().getHgDirectory()),
                "Ошибка инициализации репозитория. Не задан путь к папке для хранения репозиториев " +
                        "(stimate.config.vcs.hg-directory)");
        File hgBaseDir = new File(configVCSProperties.getVcs().getHgDirectory());
        // Every ".drx" occurrence is removed, e.g. a configuration named "sales.drx" maps to
        // folder "sales".
        String configName = context.getConfig().getName().replace(".drx", "");
        File configHgDir = new File(hgBaseDir, configName);
        // The folder is created even by read-only calls such as getRepositoryState.
        if (!configHgDir.exists()) {
            configHgDir.mkdirs();
        }
        return configHgDir;
    }

    @Override
    public void moveFile(Context context, String sourcePath, String targetPath) {
        RenameCommand rename = RenameCommand.on(getRepository(context));
        // hg rename moves the file on disk and records the move for the next commit.
        rename.execute(sourcePath, targetPath);
    }

    /**
     * Finds the changeset the working copy is based on.
     */
    private Changeset getLastChangeset(Repository repo) {
        IdentifyCommand identifyCommand = new IdentifyCommand(repo);
        // hg identify --num prints the local revision number of the working copy parent, with "+"
        // appended when there are uncommitted changes.
        String rev = identifyCommand.num().execute();
        // Strips "+" and "-" before parsing, so "12+" becomes 12.
        int revId = Integer.parseInt(rev.replace("+", "").replace("-", ""));
        try {
            // Looks the number up with hg log; an empty result gives null, and a failing log is
            // printed and also gives null.
            return LogCommand.on(repo).rev(String.valueOf(revId)).execute().stream().findFirst().orElse(null);
        } catch (ExecutionException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public List<String> getRemovedFiles(Context context) {
        Repository repository = getRepository(context);
        checkNotNull(repository, "Репозиторий недоступен");

        StatusCommand statusCommand = StatusCommand.on(repository);
        // Runs status over the whole repository rather than a single path.
        StatusResult statusResult = statusCommand.execute();
        return statusResult.getRemoved();
    }

    @Override
    public boolean checkEnabled(Context context) {

        RepositoryState rs;
        try {
            // Any failure while reading state counts as disabled.
            rs = getRepositoryState(context);
        } catch (Exception e) {
            return false;
        }

        // Enabled means a repository opened and stored settings supplied a non-empty URL; with no
        // repository the state is empty and this is false.
        return !Strings.isNullOrEmpty(rs.getUrl());
    }
}
