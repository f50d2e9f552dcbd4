/*
 * JPA entity for one wiki file row in the wiki_files table, holding the file's path, title, MIME
 * type and contents, plus the auditing fields of its base class.
 */
package ru.ralvotec.abi.modules.wiki.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.Table;

import ru.ralvotec.abi.data.model.BaseAuditableEntity;

/**
 * Файл wiki (картинка, вложение), доступный по адресу /wikifiles + path.
 */
@Entity
@Table(name = "wiki_files")
public class WikiFileEntity extends BaseAuditableEntity {
	private static final long serialVersionUID = 1L;

	private String path;

	private String title;

	@Column(name = "mime_type")
	private String mimeType;

	/**
	 * Mapped as a large object; toString leaves it out, so printing an entity never includes the
	 * file contents.
	 */
	@Lob
	private byte[] data;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	@Override
	public String toString() {
		return "WikiFileEntity [path=" + path + ", title=" + title + ", mimeType=" + mimeType + "]";
	}
}
