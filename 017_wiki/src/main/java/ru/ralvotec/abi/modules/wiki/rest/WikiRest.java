/*
 * Shared REST contract for the wiki, mounted under "wiki". On the GWT client, $ is a generated
 * proxy; elsewhere $ is null, and WikiRestImpl implements the same methods on the server. Pages
 * are fetched, saved and deleted by full path. Files are listed, or created from an uploaded file
 * id. Every result comes wrapped in a Future.
 */
package ru.ralvotec.abi.modules.wiki.rest;

import com.google.gwt.core.shared.GWT;

import java.util.List;

import javax.ws.rs.FormParam;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

import ru.ralvotec.abi.modules.wiki.model.WikiPageEntity;
import ru.ralvotec.common.gwt.shared.future.Future;
import ru.ralvotec.rest.annotations.ApiRequestMapping;
import ru.ralvotec.rest.annotations.Delete;
import ru.ralvotec.rest.annotations.Get;
import ru.ralvotec.rest.annotations.Post;
import ru.ralvotec.rest.annotations.Put;
import ru.ralvotec.rest.gwt.client.FutureRestService;

@ApiRequestMapping("wiki")
public interface WikiRest extends FutureRestService {
	public static final WikiRest $ = GWT.isClient() ? GWT.create(WikiRest.class) : null;

	@Get
	Future<WikiPageEntity> getPageByPath(@RequestParam(value = "path", required = false) String path);
	
	@Put
	Future<WikiPageEntity> savePage(@RequestBody WikiPageEntity page);
	
	@Get("/files")
	Future<List<String>> getFileNames();

	@Post("/files")
	Future<Void> addFile(@FormParam("fileId") String fileId, @FormParam("fileName") String fileName, @FormParam("title") String title);

	@Delete
	Future<Void> deletePageByPath(@RequestParam(value = "path", required = false)  String path);

	@Get("pages")
	Future<List<WikiPageEntity>> getPages();

}
