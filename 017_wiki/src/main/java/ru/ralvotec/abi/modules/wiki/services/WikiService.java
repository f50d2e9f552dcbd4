/*
 * Reads and writes wiki pages and files through their repositories. Page lookup and deletion split
 * a full path into parent path and name with WikiPageEntity helpers. An empty path maps to parent
 * "" and name "", the same empty parent that savePage stores for pages without one. Files are
 * stored with a leading slash and a MIME type probed from their name.
 */
package ru.ralvotec.abi.modules.wiki.services;

import com.google.common.base.Strings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javax.transaction.Transactional;

import org.springframework.stereotype.Service;

import ru.ralvotec.abi.modules.security.authz.AccessDeniedException;
import ru.ralvotec.abi.modules.security.authz.annotations.RequiresPermission;
import ru.ralvotec.abi.modules.security.services.ServerSecurityService;
import ru.ralvotec.abi.modules.wiki.dao.WikiFilesRepository;
import ru.ralvotec.abi.modules.wiki.dao.WikiPagesRepository;
import ru.ralvotec.abi.modules.wiki.model.WikiFileEntity;
import ru.ralvotec.abi.modules.wiki.model.WikiPageEntity;

@Service
public class WikiService {
    private final WikiPagesRepository pagesRepo;
    private final WikiFilesRepository filesRepo;
    private final ServerSecurityService securityService;

    public WikiService(WikiPagesRepository pagesRepo, WikiFilesRepository filesRepo, ServerSecurityService securityService) {
        this.pagesRepo = pagesRepo;
        this.filesRepo = filesRepo;
        this.securityService = securityService;
    }

    public WikiPageEntity getPageByPath(String path) {
        // Only an empty or null path is refused to anonymous users; any other path is looked up
        // whether or not the caller is authenticated.
        if (Strings.isNullOrEmpty(path) && !securityService.isAuthenticated()) {
            throw new AccessDeniedException("Доступ к странице запрещен");
        }

        String parentPath = "";
        String name = "";
        if (!Strings.isNullOrEmpty(path)) {
            parentPath = WikiPageEntity.getParentPathFromFullPath(path);
            name = WikiPageEntity.getNameFromFullPath(path);
        }

        // The result can be null when no page matches, which HtmlWikiRenderer relies on to mark
        // create links.
        return pagesRepo.findByPath(parentPath, name);
    }

    public WikiFileEntity getFileByPath(String path) {
        return filesRepo.findByPath(path);
    }

    public List<WikiPageEntity> getPages() {
        return pagesRepo.findAllByOrderByParentPagePathAscNameAsc();
    }

    public List<WikiFileEntity> getFiles() {
        return filesRepo.findAll();
    }

    @RequiresPermission(resourceClass = "workspace.wiki", operation = "m")
    @Transactional
    public WikiPageEntity savePage(WikiPageEntity page) {
        // A page saved without a parent is stored with the same empty parent that getPageByPath
        // and deletePage use for an empty path.
        if (page.getParentPagePath() == null) {
            page.setParentPagePath("");
        }
        return pagesRepo.save(page);
    }

    @Transactional
    public void deletePage(String path) {
        String parentPath = "";
        String name = "";
        if (!Strings.isNullOrEmpty(path)) {
            parentPath = WikiPageEntity.getParentPathFromFullPath(path);
            name = WikiPageEntity.getNameFromFullPath(path);
        }
        pagesRepo.delete(pagesRepo.findByPath(parentPath, name));
    }

    public boolean isPageWithIdExists(Integer id) {
        return pagesRepo.existsById(id);
    }

    public List<String> getFileNames() {
        return filesRepo.getFileNames();
    }

    /**
     * Сохраняет новый файл на основе данных параметра.
     * путь файла не может быть пуст, иначе будет exception
     */
    @Transactional
    public WikiFileEntity createFile(String fileName, String title, byte[] data) {
        WikiFileEntity entity = new WikiFileEntity();
        // A null name throws NullPointerException and an empty one
        // StringIndexOutOfBoundsException. "img.png" becomes "/img.png".
        if (fileName.charAt(0) != '/') {
            fileName = ('/' + fileName);
        }
        entity.setPath(fileName);
        entity.setTitle(title);
        entity.setData(data);
        try {
            // probeContentType can return null when the type cannot be determined, which leaves
            // the MIME type null. Only an IOException falls back to application/octet-stream.
            entity.setMimeType(Files.probeContentType(Paths.get(fileName)));
        } catch (IOException e) {
            entity.setMimeType("application/octet-stream");
        }
        return filesRepo.save(entity);
    }
}
