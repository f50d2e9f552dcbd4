/*
 * Votes on permission strings: strings without the stimate.objtype prefix get 0, strings implied
 * by a revoked permission in the context get -1, and all others get 1.
 */
package ru.ralvotec.abi.modules.stimate.security.gwt.client.services.impl;

import ru.ralvotec.abi.modules.security.authz.PermissionEvaluationContext;
import ru.ralvotec.abi.modules.security.authz.PermissionVoter;
import ru.ralvotec.abi.modules.security.authz.permission.WildcardPermission;
import ru.ralvotec.abi.workspace.gwt.client.ioc.annotations.Service;
import ru.ralvotec.common.shared.util.Lists;

@Service
public class StimatePermissionVoter implements PermissionVoter {
	public int vote(PermissionEvaluationContext ctx, String toEvaluate) {
		if (!toEvaluate.startsWith("stimate.objtype"))
			return 0;

		WildcardPermission wp = new WildcardPermission(toEvaluate);
		// One revoked entry implying wp is enough to turn the default 1 into -1.
		if (Lists.contains(ctx.getRevoked(), p -> p.implies(wp)))
			return -1;
		return 1;
	}
}
