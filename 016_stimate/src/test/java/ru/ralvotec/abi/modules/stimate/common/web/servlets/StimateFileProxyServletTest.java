/*
 * Puts a JPEG file in a file-system-backed virtual cache and asks the servlet for the same name
 * through a request with a Stimate session. It expects the cached bytes back unchanged with the
 * JPEG content type.
 */
package ru.ralvotec.abi.modules.stimate.common.web.servlets;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.util.FileSystemUtils;

import ru.ralvotec.abi.gateway.StimateSession;
import ru.ralvotec.abi.gateway.StimateSessionManager;
import ru.ralvotec.common.vfs.VirtualFileSystem;
import ru.ralvotec.common.vfs.impl.DefaultVirtualFileSystem;
import ru.ralvotec.common.vfs.storage.fs.FsStorage;

/**
 * A section icon that the image servlet has already cached is served from the cache.
 */
class StimateFileProxyServletTest {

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
	void cachedJpegIsServedAsJpeg() throws Exception {
		// The test only needs these bytes to come back unchanged and to be served as image/jpeg.
		byte[] jpeg = { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16 };
		VirtualFileSystem fs = new DefaultVirtualFileSystem(new FsStorage(cache.toString()));
		fs.write("/stimate/images/docs.jpg", jpeg);
		StimateFileProxyServlet servlet = new StimateFileProxyServlet();
		servlet.setStimateServerDefaultHost("127.0.0.1:1");
		servlet.setVirtualFileSystem(fs);
		// The host and the virtual file system are set before init.
		servlet.init();

		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/assets/docs.jpg");
		request.setPathInfo("/docs.jpg");
		// The request carries a Stimate session before it is served.
		StimateSessionManager.setWebStimateSession(request, StimateSession.create());
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(request, response);

		// All three checks together prove the answer came from the cache: the status, the content
		// type and the exact bytes.
		assertEquals(200, response.getStatus());
		assertEquals("image/jpeg", response.getContentType());
		assertArrayEquals(jpeg, response.getContentAsByteArray());
	}
}
