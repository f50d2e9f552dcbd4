/*
 * JPA repository for rows that link an IdP identity to a workspace user, looked up by IdP entity
 * ID, NameID format and NameID value.
 */
package ru.ralvotec.abi.modules.security.saml.dao;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import ru.ralvotec.abi.data.dao.BaseJpaRepository;
import ru.ralvotec.abi.modules.security.saml.model.SamlAuthDetailsEntity;

public interface SamlAuthDetailsRepository extends BaseJpaRepository<SamlAuthDetailsEntity> {
	
	/**
	 * Spring Data fills #{#entityName}; the method returns null when no row matches, and the
	 * authenticator reads that as "not linked".
	 */
	@Query("select e from #{#entityName} e where e.idp=:idp and e.subjectNameFormat = :subjectNameFormat and subjectNameValue = :subjectNameValue")
	SamlAuthDetailsEntity findByIdpAndSubjectIdentity(
			@Param("idp") String idp, 
			@Param("subjectNameFormat") String subjectNameFormat, 
			@Param("subjectNameValue") String subjectNameValue);

}
