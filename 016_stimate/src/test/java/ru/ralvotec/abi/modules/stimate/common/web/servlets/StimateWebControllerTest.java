/*
 * Writes a PNG into the image cache with a modification time that has 250 milliseconds past the
 * second. It fetches it once and then revalidates it with the Last-Modified value from the first
 * answer.
 */
package ru.ralvotec.abi.modules.stimate.common.web.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.FileSystemUtils;

import ru.ralvotec.common.vfs.VirtualFileSystem;
import ru.ralvotec.common.vfs.impl.DefaultVirtualFileSystem;
import ru.ralvotec.common.vfs.storage.fs.FsStorage;

/**
 * A browser that shows a resource set's image asks for it again with the Last-Modified value it
 * was given.
 */
class StimateWebControllerTest {

	private Path cache;

	@BeforeEach
	void createCache() throws IOException {
		cache = Files.createTempDirectory("stimate-images");
	}

	@AfterEach
	void deleteCache() throws IOException {
		FileSystemUtils.deleteRecursively(cache);
	}

	@Test
	void imageRevalidatedWithItsLastModifiedIsNotSentAgain() throws IOException {
		VirtualFileSystem fs = new DefaultVirtualFileSystem(new FsStorage(cache.toString()));
		fs.write("/stimate/images/1/2.png", new byte[] { 1, 2, 3 });
		// the cached file was written at a time that is not a whole second
		Files.setLastModifiedTime(cache.resolve("stimate/images/1/2.png"), FileTime.fromMillis(1600000000250L));
		// The controller reads images through the same virtual file system the test wrote to.
		StimateWebController controller = new StimateWebController(fs, null);

		// With no If-Modified-Since header the first request gets 200 and a Last-Modified header.
		ResponseEntity<byte[]> first = controller.getImage("1", "2", null, new HttpHeaders());
		assertEquals(HttpStatus.OK, first.getStatusCode());

		HttpHeaders revalidation = new HttpHeaders();
		revalidation.set(HttpHeaders.IF_MODIFIED_SINCE, first.getHeaders().getFirst(HttpHeaders.LAST_MODIFIED));
		// HTTP dates have whole-second precision, so the header holds 1600000000 s while the file
		// time is 1600000000250 ms. The 304 expected here holds only if that dropped 250 ms does
		// not make the file count as newer.
		assertEquals(HttpStatus.NOT_MODIFIED, controller.getImage("1", "2", null, revalidation).getStatusCode());
	}
}
