/*
 * Spring Data repository for wiki pages, which are addressed by parent path plus name. It also
 * finds pages modified at or after a given moment, either all at once or a page at a time, and
 * lists every page sorted by parent path and then name.
 */
package ru.ralvotec.abi.modules.wiki.dao;

import java.util.Date;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Query;

import ru.ralvotec.abi.data.dao.BaseJpaRepository;
import ru.ralvotec.abi.modules.wiki.model.WikiPageEntity;

public interface WikiPagesRepository extends BaseJpaRepository<WikiPageEntity> {

    @Query("select e from #{#entityName} e  where parentPagePath = :parentPath and name = :name")
    WikiPageEntity findByPath(String parentPath, String name);

    List<WikiPageEntity> findByModifiedTimestampGreaterThanEqual(Date modifiedSince);

    Page<WikiPageEntity> findByModifiedTimestampGreaterThanEqual(Date modifiedSince, Pageable pageable);

    List<WikiPageEntity> findAllByOrderByParentPagePathAscNameAsc();
}
