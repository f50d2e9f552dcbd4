/*
 * Saves a downloaded update file, backs up the running application archive and its build info, and
 * writes a ".copies" file holding a copy instruction for the saved update. The updater field is
 * built from the Spring Environment in setEnvironment, so subclasses rely on that call having
 * happened before run. saveUpdateFile does its steps in a fixed order: it asks for a path,
 * confirms any overwrite, copies the update, finds the application file, creates the backups, and
 * only then writes the instruction. On Windows the instruction file goes next to the first .exe
 * found in the application directory, named after that executable.
 */
package ru.ralvotec.workspace.updater.cli;

import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;

import ru.ralvotec.abi.common.util.BuildInfo;
import ru.ralvotec.cli.BaseCliHandler;
import ru.ralvotec.common.runtime.OS;
import ru.ralvotec.workspace.updater.WorkspaceAppUpdater;
import ru.ralvotec.workspace.updater.WorkspaceUpdaterException;
import ru.ralvotec.workspace.updater.WorkspaceUpdaterUtils;

class BaseUpdateCliHandler extends BaseCliHandler implements EnvironmentAware {
    /**
     * Assigned only in setEnvironment and null before that, so subclasses read it in run after the
     * environment has been applied.
     */
    protected WorkspaceAppUpdater updater;

    @Override
    public void setEnvironment(Environment environment) {
        updater = WorkspaceUpdaterCliUtils.createWorkspaceAppUpdater(environment);
    }

    protected void saveUpdateFile(File updateFile) {
        // An empty answer falls back to a path relative to the working directory, e.g. update file
        // "app-1.2.war" gives ".updates/app-1.2.war".
        String path = ask("Введите, пожалуйста, имя файла для сохранения обновления[.updates/" + updateFile.getName() + "]:").getAnswer();
        if (Strings.isNullOrEmpty(path))
            path = ".updates/" + updateFile.getName();
        Path saveToPath = Paths.get(path);
        if (Files.exists(saveToPath)) {
            // Only an empty answer or "y" goes on; any other answer returns before anything is
            // copied, backed up or written.
            if(!(ask("Файл [%s] уже существует. Вы уверены, что хотите перезаписать его?[Y/n]:", saveToPath.toAbsolutePath()).isEmptyOr("y")))
                return;
        }
        println("Сохранение обновления в " + path);
        try {
            // The path is made absolute first so that a bare file name still has a parent, the
            // working directory, to create.
            Files.createDirectories(saveToPath.toAbsolutePath().getParent());
            // Overwriting is allowed here because an existing target was already confirmed above.
            Files.copy(updateFile.toPath(), saveToPath, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new WorkspaceUpdaterException(String.format("Ошибка сохранения обновления [%s] в файл [%s]",
                    updateFile.getAbsolutePath(), saveToPath.toAbsolutePath()), e);
        }
        // When this is null the update has already been saved, but no backup or instruction file
        // is produced.
        String applicationFilePath = getApplicationFilePath();
        if( applicationFilePath == null ) {
            throw new WorkspaceUpdaterException("Команда запущенане не из war/jar файлв. " +
                    "Убедитесь, что Вы выполяете команду вида <java -jar app.war --command>");
        }
        final String applicationFileExtension = FilenameUtils.getExtension( applicationFilePath );
        // Directory of the application archive, where the instruction file goes on systems other
        // than Windows.
        final Path applicationPath = Paths.get(applicationFilePath).getParent();
        println( "Создание резервной версии приложения..." );
        // Resolved against the working directory, not the application directory.
        File backupsPath = new File(".updates", "backups");
        if ( ! backupsPath.exists() ) {
            if(!backupsPath.mkdirs())
                throw new WorkspaceUpdaterException(String.format("Ошибка создания каталога для резервных копий [%s]", backupsPath));
        }
        // This string names both backup files, e.g. "<build>.buildinfo" and "<build>.war" for a
        // war application, so repeated runs on the same build overwrite them.
        final String buildInfo = BuildInfo.get().asString();
        InputStream in = BuildInfo.class.getResourceAsStream("/buildinfo.properties");
        File buildInfoFile = new File( backupsPath, buildInfo + ".buildinfo" );
        // A missing resource only skips the build info backup; the archive backup below still
        // runs.
        if( in != null ) {
            try (InputStream buildInfoStream = in) {
                Files.copy( buildInfoStream, buildInfoFile.toPath(), StandardCopyOption.REPLACE_EXISTING );
            } catch (IOException e) {
                throw new WorkspaceUpdaterException(String.format("Ошибка сохранения в резервной копии файла [%s] " +
                        "с информацией о текущей сборке [%s]", buildInfoFile, buildInfo));
            }
        } else {
            println( "Информация о текущей сборке не найдена. Пропускаю сохранение резервной копии с информацией о сборке" );
        }
        final Path backupFilePath = backupsPath.toPath().resolve(buildInfo + "." + applicationFileExtension);
        try {
            Files.copy( Paths.get( applicationFilePath ), backupFilePath, StandardCopyOption.REPLACE_EXISTING );
        } catch (IOException e) {
            throw new WorkspaceUpdaterException(
                    String.format( "Ошибка создания резервной копии [%s] файла приложения [%s]",backupFilePath,applicationFilePath ) );
        }
        // Copy instruction in the form "<update file>><application file>"
        final String copiesContent = saveToPath.toAbsolutePath() + ">" + Paths.get(applicationFilePath).toAbsolutePath();
        // E.g. an application at "/opt/app/app.war" gives "/opt/app/app.copies".
        Path copiesPath = Paths.get( applicationPath.toString(), FilenameUtils.getBaseName(applicationFilePath) + ".copies" );
        if( OS.current() == OS.Windows ) {
            // Takes the first regular .exe file the directory listing yields; Files.list gives no
            // fixed order, so with several executables the choice is not fixed.
            File exeFile = getWindowsExeFile(applicationPath);
            String serviceName = FilenameUtils.getBaseName(exeFile.getName());
            copiesPath = Paths.get( exeFile.getParent(), serviceName + ".copies" );
        }
        try {
            // Default write options create or truncate the file, so only the latest instruction is
            // kept.
            Files.write(copiesPath, copiesContent.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new WorkspaceUpdaterException(String.format("Ошибка подготовки файла [%s] с командой для копирования обновления", copiesPath));
        }
    }

    protected static String getApplicationFilePath() {
        return WorkspaceUpdaterUtils.getApplicationFilePath();
    }

    private File getWindowsExeFile(Path applicationPath) {
        File exeFile = null;
        // The try-with-resources closes the directory stream that Files.list opens.
        try (Stream<Path> files = Files.list(applicationPath)) {
            exeFile = files.map(Path::toFile).filter(f -> f.isFile() && f.getName().toLowerCase().endsWith(".exe")).findFirst().orElse(null);
        } catch (IOException e) {
            throw new WorkspaceUpdaterException(String.format("Исполняемый файл для windows-сервиса не найден в каталоге [%s].\n"+
                    "Убедитесь, что выполняете команду из каталога в котором расположен jar/war файл и .exe приложение сервиса.", applicationPath), e);
        }
        // A directory with no .exe fails with the same message as a listing error.
        if( exeFile == null ) {
            throw new WorkspaceUpdaterException(String.format("Исполняемый файл для windows-сервиса не найден в каталоге [%s].\n"+
                    "Убедитесь, что выполняете команду из каталога в котором расположен jar/war файл и .exe приложение сервиса.", applicationPath));
        }
        return exeFile;
    }
}
