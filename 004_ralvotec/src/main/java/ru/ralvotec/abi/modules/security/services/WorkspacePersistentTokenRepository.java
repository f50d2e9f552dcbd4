package ru.ralvotec.abi.modules.security.services;

import java.util.Date;

import org.springframework.security.web.authentication.rememberme.PersistentTokenRepository;

/** {@link PersistentTokenRepository} that can also remove tokens not used since a given date. */
public interface WorkspacePersistentTokenRepository extends PersistentTokenRepository {

	/**
	 * Deletes every token whose last use is before the given date.
	 */
	void removeTokensNotUsedSince(Date date);
}
