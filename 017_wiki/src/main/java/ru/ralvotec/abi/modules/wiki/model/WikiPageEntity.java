/*
 * JPA entity for a wiki page in table wiki_pages, located by a parent path and a name joined with
 * "/". The static helpers split a full path back into those two parts once validate has accepted
 * it, so the two directions round-trip. For example, "/docs/intro" gives parent "/docs" and name
 * "intro", which getFullPath joins again into "/docs/intro". Equality and hashing combine the base
 * class's result with name and parentPagePath.
 */
package ru.ralvotec.abi.modules.wiki.model;

import com.google.common.base.Objects;
import com.google.common.base.Strings;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import ru.ralvotec.abi.data.model.BaseAuditableEntity;
import ru.ralvotec.abi.modules.security.authz.annotations.HasPermissions;

@Entity
@Table(name = "wiki_pages")
@HasPermissions(securityClassName = "workspace.wiki", readOperation = "")
public class WikiPageEntity extends BaseAuditableEntity {
	private static final long serialVersionUID = 1L;

	/**
	 * Separator used by getFullPath to join the parts and by the static helpers to split them.
	 */
	public static String DELIMETER = "/";

	private String name;

	private String title;

	@Column(name = "parent_page_path")
	private String parentPagePath;

	@Enumerated(EnumType.STRING)
	private WikiPageFormat format;

	private String content;

	private Boolean linked;

	public String getFullPath() {
		// Returns "" only when both parts are empty; a top-level page with parent "" and name
		// "intro" gives "/intro".
		if (Strings.isNullOrEmpty(parentPagePath) && Strings.isNullOrEmpty(name)) {
			return "";
		}
		return parentPagePath + DELIMETER + name;
	}

	/**
	 * Accepts only non-empty paths that start with "/" and do not end with it, so "/" alone and
	 * "/docs/" fail while "/docs" passes; inner segments are not checked.
	 */
	public static boolean validate(String fullPath) {
		if (Strings.isNullOrEmpty(fullPath)) {
			return false;
		}
		if (!fullPath.startsWith(DELIMETER)) {
			return false;
		}
		if (fullPath.endsWith(DELIMETER)) {
			return false;
		}
		return true;
	}

	/**
	 * An invalid path gives "" here, whereas getParentPathFromFullPath gives null.
	 */
	public static String getNameFromFullPath(String fullPath) {
		if (!validate(fullPath)) {
			return "";
		}
		return fullPath.substring(fullPath.lastIndexOf(DELIMETER) + 1);
	}

	/**
	 * For "/docs/intro" the last "/" is at index 5, giving "/docs"; a top-level "/intro" gives "",
	 * which getFullPath turns back into "/intro".
	 */
	public static String getParentPathFromFullPath(String fullPath) {
		if (!validate(fullPath)) {
			return null;
		}
		return fullPath.substring(0, fullPath.lastIndexOf(DELIMETER));
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getParentPagePath() {
		return parentPagePath;
	}

	public void setParentPagePath(String parentPagePath) {
		this.parentPagePath = parentPagePath;
	}

	public WikiPageFormat getFormat() {
		return format;
	}

	public void setFormat(WikiPageFormat format) {
		this.format = format;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Boolean isLinked() {
		return linked;
	}

	public void setLinked(Boolean linked) {
		this.linked = linked;
	}

	/**
	 * Multiplies the base hash by the hash of name and parentPagePath, so objects that equals
	 * accepts (equal in the base class and in both fields) get the same hash.
	 */
	@Override
	public int hashCode() {
		return super.hashCode() * Objects.hashCode(name, parentPagePath);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		// The base class comparison runs first, so two pages with the same path are still unequal
		// if super.equals rejects them.
		if (!super.equals(obj)) {
			return false;
		}
		if (!(obj instanceof WikiPageEntity)) {
			return false;
		}
		final WikiPageEntity other = (WikiPageEntity) obj;
		return Objects.equal(name, other.name) && Objects.equal(parentPagePath, other.parentPagePath);
	}

	@Override
	public String toString() {
		// content is left out of the string.
		return "WikiPageEntity [name=" + name + ", title=" + title + ", parentPagePath=" + parentPagePath + ", format=" + format + "]";
	}

}
