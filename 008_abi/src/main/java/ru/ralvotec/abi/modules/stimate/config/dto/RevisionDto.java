/*
 * Holds one changeset's data behind plain getters and setters; every field stays null until its
 * setter is called.
 */
package ru.ralvotec.abi.modules.stimate.config.dto;

import java.util.Date;

/**
 * A Mercurial changeset of the configuration's program repository: local revision number and node
 * hash.
 */
public class RevisionDto {
    /**
     * Mercurial's local revision number only has meaning in the repository it came from, whereas
     * node is the hash that names the changeset in any clone.
     */
    private Integer id;
    private String node;
    private String branch;
    private String author;
    private String comment;
    private Date date;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getNode() {
        return node;
    }

    public void setNode(String node) {
        this.node = node;
    }

    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
