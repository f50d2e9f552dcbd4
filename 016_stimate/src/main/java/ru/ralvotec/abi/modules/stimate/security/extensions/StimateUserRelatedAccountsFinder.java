/*
 * Finds local users whose Stimate accounts look like the given user, by comparing display names.
 * All stored authentication records are grouped by configuration, and each configuration's
 * connection users are fetched once. Each record is matched to its connection user by id. A record
 * counts when the connection user's Russian name and the details' name contain one another in
 * either direction, ignoring case; its local user is then mapped to a UserInfo.
 */
package ru.ralvotec.abi.modules.stimate.security.extensions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ru.ralvotec.abi.gateway.connection.ConnectionConfigGateway;
import ru.ralvotec.abi.gateway.connection.model.ConnectionUser;
import ru.ralvotec.abi.modules.security.context.WorkspaceUserDetails;
import ru.ralvotec.abi.modules.security.mappers.UserMappers;
import ru.ralvotec.abi.modules.security.model.UserInfo;
import ru.ralvotec.abi.modules.stimate.security.dao.StimateUserDetailsRepository;
import ru.ralvotec.abi.modules.stimate.security.model.StimateConfigKey;
import ru.ralvotec.abi.modules.stimate.security.model.StimateUserAuthnDetailsEntity;
import ru.ralvotec.abi.workspace.extensions.FunctionExtension;
import ru.ralvotec.common.shared.util.Lists;

public class StimateUserRelatedAccountsFinder implements FunctionExtension<WorkspaceUserDetails, List<UserInfo>> {

	private ConnectionConfigGateway connectionConfigGateway;
	private StimateUserDetailsRepository userDetailsRepository;

	public StimateUserRelatedAccountsFinder(ConnectionConfigGateway connectionConfigGateway,
			StimateUserDetailsRepository userDetailsRepository) {
		super();
		this.connectionConfigGateway = connectionConfigGateway;
		this.userDetailsRepository = userDetailsRepository;
	}

	@Override
	public List<UserInfo> apply(WorkspaceUserDetails details) {
		List<UserInfo> result = new ArrayList<>();
		//группируем учетные записи авторизации Штимата по конфигурации
		Map<StimateConfigKey, List<StimateUserAuthnDetailsEntity>> byConfig = userDetailsRepository.findAll().stream().collect(Collectors.groupingBy(StimateUserAuthnDetailsEntity::getConfig));
		for(Map.Entry<StimateConfigKey, List<StimateUserAuthnDetailsEntity>> entry: byConfig.entrySet()) {
			//получаем все учетные записи конфигурации из Штимата
			List<ConnectionUser> stimateUsers = connectionConfigGateway.getUsers(entry.getKey().getName());
			for(StimateUserAuthnDetailsEntity detailsEntity: entry.getValue()) {
				// Pairs each stored account with its connection user by id; stored accounts
				// whose id is not in the fetched list are skipped.
				ConnectionUser stimateUser = Lists.findFirst(stimateUsers, e -> e.getId() == detailsEntity.getStimateUserId().intValue());
				//ну и смотрим на Имя. Обычно содержит Фамилию\Инициалы
				if (stimateUser != null && (stimateUser.getRussName().toLowerCase().contains(details.getName().toLowerCase()) || details.getName().toLowerCase().contains(stimateUser.getRussName().toLowerCase()))) {
					result.add(UserMappers.createUserInfo(detailsEntity.getUser()));
				}
			}
		}
		
		return result;
	}

}
