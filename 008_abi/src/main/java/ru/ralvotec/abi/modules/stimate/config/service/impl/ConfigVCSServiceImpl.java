/*
 * Keeps each program from the programs gateway as a ".abl" file named by its id under the
 * "programs" folder of a version-controlled working tree, and loads those files back. Lookups scan
 * that folder recursively and match files by the id parsed from the file name, so a program may
 * sit in any subfolder, and a missing file falls back to "programs/<id>.abl". Commit and revert
 * pull first, then write, remove, revert or read the files and push the results back to the
 * gateway. A configuration update switches branch if needed, reloads every program file into the
 * Programs table over JDBC and then runs the restart script.
 */
package ru.ralvotec.abi.modules.stimate.config.service.impl;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ParameterizedPreparedStatementSetter;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import ru.ralvotec.abi.gateway.core.model.Program;
import ru.ralvotec.abi.gateway.core.model.ProgramHeader;
import ru.ralvotec.abi.gateway.programs.ProgramsGateway;
import ru.ralvotec.abi.modules.stimate.config.ConfigProperties;
import ru.ralvotec.abi.modules.stimate.config.dto.RevisionDto;
import ru.ralvotec.abi.modules.stimate.config.dto.UpdateConfigResult;
import ru.ralvotec.abi.modules.stimate.config.service.ConfigVCSService;
import ru.ralvotec.abi.modules.stimate.config.service.VCSService;
import ru.ralvotec.abi.modules.stimate.programs.dao.ProgramLockDao;
import ru.ralvotec.common.shared.util.Lists;

@Service
public class ConfigVCSServiceImpl implements ConfigVCSService {
    /**
     * Number of rows sent per JDBC batch when updateProgramsFromCurrentRevision reloads the
     * Programs table.
     */
    private static final int INSERT_BATCH_SIZE = 100;
    private static final String REPORTS_DIR = "reports";
    private static final String PROGRAMS_DIR = "programs";
    private static final String DOCUMENTS_DIR = "documents";
    private static final String REGISTRY_DIR = "registry";

    @Autowired
    private VCSService vcsService;

    /**
     * Not required, so it may be null; updateProgramsFromCurrentRevision then skips the database
     * and reports 0 programs.
     */
    @Autowired(required = false)
    @Qualifier("stimateConfigJdbcTemplate")
    private JdbcTemplate configJdbcTemplate;

    @Autowired
    private ProgramsGateway programsGateway;

    @Autowired
    private ConfigProperties configProgerties;

    @Autowired
    private ProgramLockDao programLockDao;


    @Override
    public boolean checkEnabledVCS(VCSService.Context context) {
        return vcsService.checkEnabled(context);
    }

    /**
     * Program locks for the configuration are dropped only when initialProgramsCommit really ran,
     * that is when the programs folder did not yet exist; a repeated call leaves locks in place.
     */
    @Override
    @Transactional
    public void initialCommit(VCSService.Context context) {
        if(!checkEnabledVCS(context)){
            throw new RuntimeException("Система контроля версий конфигурации не настроена");
        }
        if(initialProgramsCommit(context)){
            // Release programs locks on commit
            programLockDao.deleteAll(programLockDao.findByConfig(context.getConfig()));
        }

    }

    @Override
    public VCSService.FileStatus writeProgramFile(VCSService.Context context, Program program) {
        return writeProgramFileInternal(context, program, getProgramFileRelativePath(context, program.getHeader().getId()), true);
    }

    @Override
    public VCSService.FileStatus writeNewProgramFileAndGroupToFolders(VCSService.Context context, Program program) {
        // For example "A[x], B" becomes "A/B", "C [1]" becomes "C", and a name with no comma or
        // bracket gives "", so the file goes straight into the programs folder.
        String programDir = resolveNewProgramPathByProgName(program.getHeader().getName());
        File programsRootDir = getProgramsRootDir(context);
        File targetDir = new File(programsRootDir, programDir);
        try {
            // Canonical paths resolve any ".." segments, so a name that climbs out of the programs
            // folder fails here; the trailing separator stops a sibling folder such as "programs2"
            // from passing as a prefix match.
            Preconditions.checkArgument((targetDir.getCanonicalPath() + File.separator).startsWith(programsRootDir.getCanonicalPath() + File.separator),
                    "Недопустимое имя программы");
            FileUtils.forceMkdir(targetDir);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // Built from the relative "programs" name rather than programsRootDir, because the VCS
        // service takes paths relative to its root.
        String relativePath = getProgramsRootDirRelativePath() + File.separator + programDir +  File.separator + programFileName(program.getHeader().getId());
        return  writeProgramFileInternal(context, program, relativePath, true);
    }


    private String resolveNewProgramPathByProgName(String name){
        StringBuilder path = new StringBuilder();
        if(!Strings.isNullOrEmpty(name)){
            if(name.contains(",")){
                for(String part : name.split(",")){
                    String dir;
                    if(part.contains("[")){
                        dir = part.substring(0, part.indexOf('['));
                    }else{
                        dir = part;
                    }
                    if(path.length() > 0){
                        path.append(File.separatorChar);
                    }
                    path.append(dir.trim());
                }
            }else if(name.contains("[")){
                return name.substring(0, name.indexOf('[')).trim();
            }
        }
        return path.toString();
    }

    @Override
    public VCSService.FileStatus removeProgramFile(VCSService.Context context, Integer programId) {
        String path = getProgramFileRelativePath(context, programId);
        File programFile = vcsService.getFile(context, path);
        if(programFile.exists()){
            return vcsService.removeFile(context, path);
        }else if(!Strings.isNullOrEmpty(getOldPath(programId, vcsService.getRemovedFiles(context)))){
            return VCSService.FileStatus.REMOVED;
        }
        return null;
    }

    @Override
    public List<Integer> commitPrograms(VCSService.Context context, List<Integer> programIds, String comment) {
        vcsService.pullAndUpdate(context);
        Map<Integer, String> idToPathMap = getProgramFilesRelativePaths(context, programIds);
        List<String> removed = vcsService.getRemovedFiles(context);
        List<String> programsToCommit = new ArrayList<>();
        List<Integer> removedProgramIds = new ArrayList<>();
        for(Integer id : programIds) {
            String programPath = idToPathMap.get(id);
            Program p = programsGateway.getProgram(id);
            VCSService.FileStatus status;
            if(p == null){
                status = vcsService.removeFile(context, programPath);
                removedProgramIds.add(id);
            }
            else{
                status = writeProgramFileInternal(context, p, programPath, false);
            }
            if(status != null) {
                programsToCommit.add(programPath);
            }
            // Committed only when it differs from the current path; an equal path was already
            // added through the status check.
            String oldPath = getOldPath(id, removed);
            if(!Strings.isNullOrEmpty(oldPath) && !oldPath.equals(programPath)){
                programsToCommit.add(oldPath);
            }
        }
        vcsService.commit(context, programsToCommit.toArray(new String[0]), comment);
        return removedProgramIds;
    }

    /**
     * Returns the first removed path whose file name parses to this id, or null, so callers test
     * it with isNullOrEmpty.
     */
    private String getOldPath(Integer id, List<String> removed) {
        for(String path : removed){
            if(id.equals(getProgramId(path))){
                return path;
            }
        }
        return null;
    }

    @Override
    public void revertPrograms(VCSService.Context context, List<Integer> programsIds) {
        vcsService.pullAndUpdate(context);
        Map<Integer, String> progPathsMap = getProgramFilesRelativePaths(context, programsIds);
        List<String> removed = vcsService.getRemovedFiles(context);
        Map<Integer, String> movedFiles = new HashMap<>();
        for(Map.Entry<Integer, String> progEntry : progPathsMap.entrySet()) {
            Integer id = progEntry.getKey();
            String curPath = progEntry.getValue();
            String oldPath = getOldPath(id, removed);
            if(!Strings.isNullOrEmpty(oldPath) && !oldPath.equals(curPath)){
                movedFiles.put(id, curPath);
            }
        }
        vcsService.revert(context, progPathsMap.values().toArray(new String[0]));
        if(!Lists.isNullOrEmpty(movedFiles)){
            getProgramsRootDir(context);
            for(String path : movedFiles.values()){
                File file = vcsService.getFile(context, path);
                file.delete();
            }
        }
        // Looked up again because, after the revert and the deletions, moved programs resolve to
        // their restored old location.
        progPathsMap = getProgramFilesRelativePaths(context, programsIds);
        for(Map.Entry<Integer, String> entry : progPathsMap.entrySet()) {
            Integer progId = entry.getKey();
            String progPath = entry.getValue();
            VCSService.FileStatus status = vcsService.getFileStatus(context, progPath);
            // An untracked file has no committed version to return to, so it is deleted; its
            // program is then saved with an empty name by the FileNotFoundException branch below.
            if (VCSService.FileStatus.UNKNOWN.equals(status)) {
                if (!movedFiles.containsKey(progId)) {
                    File file = vcsService.getFile(context, progPath);
                    file.delete();
                }
            }

            Program p;
            try {
                p = readProgramFromFile(vcsService.getFile(context, progPath));
            } catch (FileNotFoundException e) {
                // No file means no committed version: the program keeps its id but gets an empty
                // name and null text.
                p = new Program(new ProgramHeader(progId, ""), null);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            programsGateway.saveProgram(p);
            // A compile exception is caught and dropped, so the remaining programs are still saved
            // and compiled.
            try {
                programsGateway.compileProgram(p.getHeader().getId());
            } catch (Exception e){
            }
        }
    }

    @Transactional
    @Override
    public UpdateConfigResult updateConfigurationFromRevision(VCSService.Context context, RevisionDto branch) {
        if(branch != null) {
            RevisionDto revision = vcsService.getRepositoryState(context).getRevision();
            if (!revision.getNode().equals(branch.getNode())) {
                vcsService.switchToBranch(context, branch);
            }
        }
        int programsCount = updateProgramsFromCurrentRevision(context);
        UpdateConfigResult result = new UpdateConfigResult();
        try {
            restartStimateServer();
            result.setServerRestarted(true);
            result.setUpdateResult(String.format("Обновлено %s программ", programsCount));
        }catch (Exception e){
            e.printStackTrace();
            result.setUpdateResult(e.getMessage());
        }
        return result;
    }

    @Override
    public String getProgramDiff(VCSService.Context context, Integer programId) {
        Program program = programsGateway.getProgram(programId);
        if(program != null){
            writeProgramFile(context, program);
        }
        return vcsService.getFileDiff(context, getProgramFileRelativePath(context, programId));
    }

    @Override
    public Program readProgramFromFile(File program) throws IOException {
        // checkNotNull throws a NullPointerException for a file that does not end in ".abl". With
        // CRLF line endings the "\r" stays at the end of the name. For example "12.abl" holding
        // "Title\nbody" gives id 12, name "Title" and text "body".
        Integer id = getProgramId(program);
        Preconditions.checkNotNull(id, program.getName() + " не является программой");
        Program p = new Program();
        String data = FileUtils.readFileToString(program, Charset.forName("UTF-8"));
        // File format: first line is the program name, the rest is the text. A file with no
        // newline is read whole as the name.
        int idx = data.indexOf("\n");
        if(idx >= 0) {
            p.setHeader(new ProgramHeader(id, data.substring(0, idx)));
            p.setText(data.substring(idx + 1, data.length()));
        }else{
            p.setHeader(new ProgramHeader(id, data));
        }
        return p;
    }

    private void restartStimateServer() {
        // An empty or missing script path makes the restart a no-op. Runtime.exec with a single
        // string splits it on whitespace into command and arguments. Any failure, including an
        // interrupted wait, is rethrown as a RuntimeException, which
        // updateConfigurationFromRevision reports in the result.
        String path = configProgerties.getRestartStimWebScript();
        if(!Strings.isNullOrEmpty(path)) {
            StringBuffer output = new StringBuffer();

            try {
                // The output is read before waitFor, so the script cannot block on a full pipe.
                Process p = Runtime.getRuntime().exec(path);
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                    String line = "";
                    while ((line = reader.readLine()) != null) {
                        output.append(line + "\n");
                    }
                    p.waitFor();
                } finally {
                    p.getOutputStream().close();
                    p.getErrorStream().close();
                }

            } catch (Exception e) {
                throw new RuntimeException("Ошибка перезапуска сервера сметы", e);
            }
            System.out.println(output.toString());
        }
    }

    /**
     * Clears every row of Programs, then inserts one row for each ".abl" file found anywhere under
     * "programs". A file that cannot be read stops the stream with a RuntimeException, after the
     * delete has already run.
     */
    private int updateProgramsFromCurrentRevision(VCSService.Context context) {
        if(configJdbcTemplate != null){
            File programsDir = vcsService.getFile(context, PROGRAMS_DIR);
            configJdbcTemplate.execute("delete from Programs");
            List<Program> programs = FileUtils.listFiles(programsDir, new String[]{"abl"}, true).stream()
                    .map((f) -> {
                        try {
                            return readProgramFromFile(f);
                        } catch (Exception e){
                            throw new RuntimeException(e);
                        }
                    })
                    .collect(Collectors.toList());
            // Insert into programs (ID, TITLE, PROGTEXT)

            Charset cp1251 = Charset.forName("CP1251");
            configJdbcTemplate.batchUpdate( "insert into programs (id, title, progtext) values (?, ?, ?)",
                    programs,
                    INSERT_BATCH_SIZE,
                    new ParameterizedPreparedStatementSetter<Program>() {
                        @Override
                        public void setValues(PreparedStatement ps, Program p) throws SQLException {
                            ps.setInt(1, p.getHeader().getId());
                            ps.setString(2, p.getHeader().getName());
                            // Stored as CP1251 bytes, not the UTF-8 used for the files; null text
                            // becomes an empty byte array.
                            ps.setBytes(3, Strings.nullToEmpty(p.getText()).getBytes(cp1251));
                        }
                    });
            return programs.size();
        }
        return 0;
    }

    /**
     * Produces the format readProgramFromFile parses: the name alone, or the name, "\n" and the
     * text when the text is non-empty. With removeIfEmptyText set, empty or null text removes the
     * file instead.
     */
    private VCSService.FileStatus writeProgramFileInternal(VCSService.Context context, Program program, String relativePath, boolean removeIfEmptyText) {
        Preconditions.checkNotNull(relativePath);
        String text = program.getHeader().getName();
        if(!Strings.isNullOrEmpty(program.getText())) {
            text = text + "\n" + program.getText();
        }
        if(removeIfEmptyText && Strings.isNullOrEmpty(program.getText())){
            return vcsService.removeFile(context, relativePath);
        }
        return vcsService.writeFile(context, relativePath, text);
    }

    /**
     * Runs only when the programs folder is missing, so the repository is seeded once with every
     * program header the gateway returns.
     */
    private boolean initialProgramsCommit(VCSService.Context context) {
        File programsDir = getProgramsRootDir(context);
        if(programsDir.exists()) return false;
        programsDir.mkdir();
        List<ProgramHeader> programs = programsGateway.getProgramHeaders();
        commitPrograms(context, programs.stream().map(ProgramHeader::getId).collect(Collectors.toList()), "Initial commit");
        return true;
    }

    @Override
    public String getProgramFileRelativePath(VCSService.Context context, Integer id) {
        File programsRootDir = getProgramsRootDir(context);
        File root = vcsService.getRootDir(context);
        String rootPath = root.getPath() + File.separator;
        Optional<File> file = FileUtils.listFiles(programsRootDir, new String[]{"abl"}, true)
                .stream()
                .filter(f -> id.equals(getProgramId(f)))
                .findFirst();
        if(file.isPresent()){
            return file.get().getPath().replace(rootPath, "");
        }
        return defaultProgramRelativePath(id);
    }

    @Override
    public Map<Integer, String> getProgramFilesRelativePaths(VCSService.Context context, Collection<Integer> programIds) {
        File root = vcsService.getRootDir(context);
        List<File> programFiles = getProgramFiles(context, programIds);
        Map<Integer, String> result = programFiles.stream().collect(Collectors.toMap(this::getProgramId, f -> f.getPath().replace(root.getPath() + File.separator, "")));
        List<Integer> woFilePrograms = new ArrayList<>(programIds);
        woFilePrograms.removeAll(result.keySet());
        for(Integer id: woFilePrograms){
            result.put(id, defaultProgramRelativePath(id));
        }
        return result;
    }

    /**
     * checkNotNull fails fast on a null id, which would otherwise yield "null.abl".
     */
    private String defaultProgramRelativePath(Integer id) {
        Preconditions.checkNotNull(id);
        return getProgramsRootDirRelativePath() + File.separator + programFileName(id);
    }

    @Override
    public String programFileName(Integer id) {
        return id + ".abl";
    }

    private List<File> getProgramFiles(VCSService.Context context, Collection<Integer> programIds) {
        File programsRootDir = getProgramsRootDir(context);
        // Recursive scan limited to the ".abl" extension, so files of other types in the tree are
        // ignored.
        return FileUtils.listFiles(programsRootDir, new String[]{"abl"}, true)
                .stream()
                .filter(f -> programIds.contains(getProgramId(f)))
                .collect(Collectors.toList());
    }

    @Override
    public File getProgramsRootDir(VCSService.Context context) {
        return vcsService.getFile(context, PROGRAMS_DIR);
    }

    @Override
    public String getProgramsRootDirRelativePath() {
        return PROGRAMS_DIR;
    }

    @Override
    public Integer getProgramId(File programFile) {
        return getProgramId(programFile.getName());
    }

    /**
     * Returns null when the name does not end in ".abl" and strips any leading folders, so
     * "sub/15.abl" gives 15. The remaining stem must be an integer, otherwise parseInt throws a
     * NumberFormatException.
     */
    private Integer getProgramId(String fileName) {
        if(!fileName.endsWith(".abl")) {
            return null;
        }
        if(fileName.contains(File.separator)){
            fileName = fileName.substring(fileName.lastIndexOf(File.separator) + 1, fileName.length());
        }
        return Integer.parseInt(fileName.replace(".abl", ""));
    }

    @Override
    public void moveFile(VCSService.Context context, String sourcePath, String targetPath) {
        Preconditions.checkArgument(sourcePath != null && !sourcePath.startsWith(File.separator), "Для аргумента sourcePath необходимо указывать относительный путь");
        Preconditions.checkArgument(targetPath != null && !targetPath.startsWith(File.separator), "Для аргумента targetPath необходимо указывать относительный путь");
        File targetDir = vcsService.getFile(context, targetPath);
        if(!targetDir.exists()){
            try {
                FileUtils.forceMkdir(targetDir);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        vcsService.moveFile(context, sourcePath, targetPath);
        File file = vcsService.getFile(context, sourcePath);
        File dir = file.getParentFile();
        if(!dir.exists()){
            try {
                FileUtils.forceMkdir(dir);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
