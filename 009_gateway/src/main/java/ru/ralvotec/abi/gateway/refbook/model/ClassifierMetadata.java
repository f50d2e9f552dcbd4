/*
 * Holds classifier settings on top of the simple table metadata it extends: a database-or-tree
 * flag, a filter flag and an array of page strings. The annotation binds it to
 * ClassifierMetadataMapper, which fills it from a STIML node.
 */
package ru.ralvotec.abi.gateway.refbook.model;

import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.core.stiml.ClassifierMetadataMapper;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlNodeMapper;

/**
 * Тип классификатора.
 *
 */
@StimlNodeMapper(ClassifierMetadataMapper.class)
public class ClassifierMetadata extends SimpleTableMetadata {

    private static final long serialVersionUID = 1L;
    /** <code>True</code> если классификатор из базы
    данных, иначе <code>False</code> обычное дерево*/
    private boolean db;
    private boolean filter;
    private String[] pages;
    
    public boolean isDb() {
        return db;
    }
    public void setDb(boolean db) {
        this.db = db;
    }
    /**
     * Returns the stored array itself. An unset value stays null, unlike the font-style getters
     * elsewhere in this package, which return an empty array.
     */
    public String[] getPages() {
        return pages;
    }
    public void setPages(String[] pages) {
        this.pages = pages;
    }
    public boolean isFilter() {
        return filter;
    }
    public void setFilter(boolean filter) {
        this.filter = filter;
    }
}
