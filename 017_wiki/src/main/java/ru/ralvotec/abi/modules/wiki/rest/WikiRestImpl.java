/*
 * Server side of WikiRest: each method delegates to WikiService and wraps the result in a Future.
 * The writing methods (savePage, addFile and deletePageByPath) also require operation "m" on
 * "workspace.wiki". addFile first reads the uploaded content from DeferredFilesManager by its id.
 * It then passes that content to WikiService.createFile with the given name and title.
 */
package ru.ralvotec.abi.modules.wiki.rest;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RestController;

import ru.ralvotec.abi.modules.security.authz.annotations.RequiresPermission;
import ru.ralvotec.abi.modules.wiki.model.WikiPageEntity;
import ru.ralvotec.abi.modules.wiki.services.WikiService;
import ru.ralvotec.common.gwt.shared.future.Future;
import ru.ralvotec.common.io.deferred.DeferredFilesManager;
import ru.ralvotec.common.io.deferred.shared.DeferredFileNotFoundException;
import ru.ralvotec.rest.RestException;

@RestController
class WikiRestImpl implements WikiRest {
	@Autowired
	private DeferredFilesManager deferredFilesManager;

	@Autowired
	private WikiService wikiService;

	@Override
	public Future<WikiPageEntity> getPageByPath(String path) {
		return Future.of(wikiService.getPageByPath(path));
	}
	
	@Override
	@RequiresPermission(resourceClass = "workspace.wiki", operation = "m")
	public Future<WikiPageEntity> savePage(WikiPageEntity page) {
		return Future.of(wikiService.savePage(page));
	}


	@Override
	public Future<List<String>> getFileNames() {
		return Future.of(wikiService.getFileNames());
	}

	@Override
	@RequiresPermission(resourceClass = "workspace.wiki", operation = "m")
	public Future<Void> addFile(String fileId, String fileName, String title) {
		try {
			wikiService.createFile(fileName, title, deferredFilesManager.getContent(fileId));
		} catch (DeferredFileNotFoundException | IOException e) {
			// A missing deferred file or an I/O failure is rethrown as a RestException that keeps
			// the original cause.
			throw new RestException("Ошибка при добавлении файла в wiki", e);
		}
		// Future.empty() completes the Void call without a value.
		return Future.empty();
	}

	@Override
	@RequiresPermission(resourceClass = "workspace.wiki", operation = "m")
	public Future<Void> deletePageByPath(String path) {
		wikiService.deletePage(path);
		return Future.empty();
	}

	@Override
	public Future<List<WikiPageEntity>> getPages() {
		return Future.of(wikiService.getPages());
	}


}
