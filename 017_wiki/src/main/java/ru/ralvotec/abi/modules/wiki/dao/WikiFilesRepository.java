/*
 * Spring Data repository for stored wiki files, looked up by path. getFileNames returns only the
 * path of every file row.
 */
package ru.ralvotec.abi.modules.wiki.dao;

import java.util.List;

import org.springframework.data.jpa.repository.Query;

import ru.ralvotec.abi.data.dao.BaseJpaRepository;
import ru.ralvotec.abi.modules.wiki.model.WikiFileEntity;

public interface WikiFilesRepository extends BaseJpaRepository<WikiFileEntity> {
    WikiFileEntity findByPath(String path);

    @Query("select e.path from #{#entityName} e")
    List<String> getFileNames();
}
