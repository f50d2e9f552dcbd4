/*
 * Repository for the stored authentication details that link a workspace user to a connection-file
 * user id under a config key; each finder looks up details by a different key.
 */
package ru.ralvotec.abi.modules.stimate.security.dao;

import java.util.List;

import org.springframework.data.jpa.repository.Query;

import ru.ralvotec.abi.data.dao.BaseJpaRepository;
import ru.ralvotec.abi.modules.stimate.security.model.StimateConfigKey;
import ru.ralvotec.abi.modules.stimate.security.model.StimateUserAuthnDetailsEntity;

public interface StimateUserDetailsRepository extends BaseJpaRepository<StimateUserAuthnDetailsEntity>{
	StimateUserAuthnDetailsEntity findByConfigAndStimateUserId(StimateConfigKey config, Integer stimateUserId);


	/**
	 * Matches on the linked workspace user's id, not the connection-file user id used by
	 * findByStimateUserId; postProcessAuthentication depends on this lookup.
	 */
	@Query("select d from #{#entityName} d where user.id = :userId")
	StimateUserAuthnDetailsEntity findByUserId(Integer userId); 
	
	List<StimateUserAuthnDetailsEntity> findByConfig(StimateConfigKey config);


	StimateUserAuthnDetailsEntity findByStimateUserId(Integer stimateUserId);

}
