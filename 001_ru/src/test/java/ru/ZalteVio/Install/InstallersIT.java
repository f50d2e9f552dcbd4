package ru.ZalteVio.Install;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import ru.ZalteVio.CAdES.installer.Install;
import ru.ZalteVio.Crypto.JCryptoPInstaller;

/**
 * The installers copy the part jars that the build writes beside the toolkit's jar into the target folder
 * and remove them again (a failed run ends the JVM with code 1).
 */
class InstallersIT {

    @Test
    void eachInstallerInstallsItsJarIntoTheTargetAndUninstallsIt() throws Exception {
        File built = new File(Install.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
        Path target = Files.createTempDirectory("installers");
        String[] install = {"-install", "-target", target.toString()};
        String[] uninstall = {"-uninstall", "-target", target.toString()};

        Install.main(install);
        JCryptoPInstaller.main(install);
        ru.ZalteVio.JCP.KeyStore.OCF.Install.main(install);
        for (String jar : new String[] {"CAdES.jar", "JCryptoP.jar", "OCF.jar"}) {
            assertArrayEquals(Files.readAllBytes(new File(built, jar).toPath()), Files.readAllBytes(target.resolve(jar)), jar);
        }

        Install.main(uninstall);
        JCryptoPInstaller.main(uninstall);
        ru.ZalteVio.JCP.KeyStore.OCF.Install.main(uninstall);
        for (String jar : new String[] {"CAdES.jar", "JCryptoP.jar", "OCF.jar"}) {
            assertFalse(Files.exists(target.resolve(jar)), jar);
        }
    }
}
