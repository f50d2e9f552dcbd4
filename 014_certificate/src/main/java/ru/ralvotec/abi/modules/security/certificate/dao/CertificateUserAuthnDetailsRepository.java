/*
 * Spring Data JPA repository for stored certificate records. Besides the base methods, it returns
 * every record with a given stamp, and one stamp can match several records.
 */
package ru.ralvotec.abi.modules.security.certificate.dao;

import java.util.List;

import org.springframework.data.jpa.repository.Query;

import ru.ralvotec.abi.data.dao.BaseJpaRepository;
import ru.ralvotec.abi.modules.security.certificate.model.CertificateUserAuthnDetailsEntity;

public interface CertificateUserAuthnDetailsRepository extends BaseJpaRepository<CertificateUserAuthnDetailsEntity> {
	/**
	 * Spring Data replaces #{#entityName} with the mapped entity name, so the query follows the
	 * entity.
	 */
	@Query("select e from #{#entityName} e where e.stamp=:stamp")
	List<CertificateUserAuthnDetailsEntity> findByCertificateStamp(String stamp);	
}
