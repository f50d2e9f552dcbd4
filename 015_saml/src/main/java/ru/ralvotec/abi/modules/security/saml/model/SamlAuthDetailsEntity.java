/*
 * JPA entity for a user's SAML authentication details: the base user-authentication record plus
 * the identity provider and the subject name format and value. Rows live in table
 * saml_authn_details with discriminator "saml", the same value as SamlConfigModel.ID. equals and
 * hashCode extend the base comparison with these three fields, which are compared null-safely.
 */
package ru.ralvotec.abi.modules.security.saml.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Table;

import ru.ralvotec.abi.modules.security.model.UserAuthnDetailsEntity;

@Entity
@Table(name = "saml_authn_details")
@DiscriminatorValue("saml")
public class SamlAuthDetailsEntity extends UserAuthnDetailsEntity {
	private static final long serialVersionUID = 1L;
	private String idp;
	@Column(name = "subject_name_format")
	private String subjectNameFormat;
	@Column(name = "subject_name_value")
	private String subjectNameValue;
	
	public String getIdp() {
		return idp;
	}
	public void setIdp(String idp) {
		this.idp = idp;
	}
	public String getSubjectNameFormat() {
		return subjectNameFormat;
	}
	public void setSubjectNameFormat(String subjectNameFormat) {
		this.subjectNameFormat = subjectNameFormat;
	}
	public String getSubjectNameValue() {
		return subjectNameValue;
	}
	public void setSubjectNameValue(String subjectNameValue) {
		this.subjectNameValue = subjectNameValue;
	}
	@Override
	public int hashCode() {
		// The base hash is multiplied by the hash of the three fields, wrapping on int overflow.
		// With all three null, Objects.hash gives 29791, so the result is 29791 times the base
		// hash.
		return super.hashCode() * java.util.Objects.hash(getIdp(), getSubjectNameFormat(), getSubjectNameValue());
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// An object that is not a SamlAuthDetailsEntity is unequal here even when super.equals
		// accepted it.
		if (!(obj instanceof SamlAuthDetailsEntity))
			return false;
		SamlAuthDetailsEntity other = (SamlAuthDetailsEntity) obj;
		return Objects.equal(this.getIdp(), other.getIdp()) &&
				Objects.equal(this.getSubjectNameFormat(), other.getSubjectNameFormat()) &&
				Objects.equal(this.getSubjectNameValue(), other.getSubjectNameValue())
				;
	}
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("id", getId())
				.add("idp", getIdp())
				.add("subjectNameFormat", getSubjectNameFormat())
				.add("subjectNameValue", getSubjectNameValue())
				.toString();
	}
}
