/*
 * Writes a user's details into their database login record whenever the user has a "db" identity.
 * If the details carry no "db" id it can use, it creates an enabled record with an empty password,
 * links it to the application user, saves it and writes the new id back into the details.
 * Otherwise it loads the existing record and updates it. In both branches
 * UserMappers.mapToDbUserDetais copies the fields.
 */
package ru.ralvotec.abi.modules.security.extensions;

import ru.ralvotec.abi.modules.security.context.WorkspaceUserDetails;
import ru.ralvotec.abi.modules.security.dao.DbUserDetailsRepository;
import ru.ralvotec.abi.modules.security.dao.UserRepository;
import ru.ralvotec.abi.modules.security.mappers.UserMappers;
import ru.ralvotec.abi.modules.security.model.DbUserAuthnDetailsEntity;
import ru.ralvotec.abi.modules.security.model.UserEntity;
import ru.ralvotec.abi.workspace.extensions.ConsumerExtension;
import ru.ralvotec.common.shared.util.SafeUtils;

public class DbUserDetailsUpdaterExtension implements ConsumerExtension<WorkspaceUserDetails> {

	private final DbUserDetailsRepository dbUsersRepository;
	private final UserRepository userRepository;

	public DbUserDetailsUpdaterExtension(DbUserDetailsRepository dbUsersRepository, UserRepository userRepository) {
		this.dbUsersRepository = dbUsersRepository;
		this.userRepository = userRepository;
	}

	@Override
	public void consume(WorkspaceUserDetails userDetails) {
		if (!userDetails.hasType(DbSecurityConstants.PROVIDER_TYPE))
			return;
		// -1 is passed as the fallback and marks a user who has no linked record yet.
		int authnId = SafeUtils.toInteger(userDetails.getId(DbSecurityConstants.PROVIDER_TYPE), -1);
		DbUserAuthnDetailsEntity details;
		if (authnId == -1) {
			details = new DbUserAuthnDetailsEntity();
			details.setEnabled(true);
			details.setPassword("");
			// getOne returns a reference to the application user by id, which becomes the new
			// record's link.
			UserEntity user = userRepository.getOne(userDetails.getId());
			details.setUser(user);
			UserMappers.mapToDbUserDetais(userDetails, details);
			details = dbUsersRepository.saveAndRefresh(details);
			// Storing the new id, say 42, as the "db" id makes the next consume call take the
			// update branch with findOne(42).
			userDetails.setId(DbSecurityConstants.PROVIDER_TYPE, details.getId().toString());
		} else {
			details = dbUsersRepository.findOne(authnId);
			UserMappers.mapToDbUserDetais(userDetails, details);
			details = dbUsersRepository.save(details);
		}
	}

}
