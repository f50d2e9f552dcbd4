/*
 * Round-trips file digests through a repository file. Two files are hashed and saved, and a second
 * set reads the repository back and verifies them. Then one file is changed and the other deleted,
 * so verification must fail with a distinct status for each.
 */
package ru.ZalteVio.JCP.tools.CPVerify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class DigestSetTest {

    @Test
    void storedDigestsFindAChangedAndAMissingFile() throws Exception {
        Path dir = Files.createTempDirectory("cpv");
        File a = dir.resolve("a.txt").toFile();
        File b = dir.resolve("b.txt").toFile();
        File repo = dir.resolve("files.cpv").toFile();
        try {
            Files.write(a.toPath(), "первый".getBytes(StandardCharsets.UTF_8));
            Files.write(b.toPath(), "второй".getBytes(StandardCharsets.UTF_8));

            DigestSet set = new DigestSet(new FileDigestRepository(repo));
            // a is listed twice, and the duplicate is collapsed, leaving two entries.
            set.addFiles(new File[] {a, b, a});
            assertEquals(2, set.getFiles().length);
            assertTrue(set.createAllDigests());
            assertTrue(set.save());

            DigestSet read = new DigestSet(new FileDigestRepository(repo));
            // readRepository alone fills the new set from the saved file; no files are added to it
            // by hand.
            read.readRepository();
            assertTrue(read.verifyAll());

            Files.write(a.toPath(), "изменён".getBytes(StandardCharsets.UTF_8));
            Files.delete(b.toPath());
            assertFalse(read.verifyAll());
            // The entries keep the order a, b. Changed content gives STATUS_ERROR and a missing
            // file gives STATUS_DELETED.
            assertEquals(VerifyEntry.STATUS_ERROR, read.getFiles()[0].getStatus());
            assertEquals(VerifyEntry.STATUS_DELETED, read.getFiles()[1].getStatus());
        } finally {
            for (File f : new File[] {a, b, repo}) {
                // File.delete returns false instead of throwing for a file already gone, such as
                // b, so cleanup reaches the directory removal.
                f.delete();
            }
            Files.delete(dir);
        }
    }
}
