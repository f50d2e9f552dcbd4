/*
 * Defines reading, saving and deleting of program locks scoped by configuration key, finding locks
 * on given programs held by users other than the given one, and removing locks for a list of
 * program ids.
 */
package ru.ralvotec.abi.modules.stimate.programs.service;

import java.util.List;

import ru.ralvotec.abi.data.model.NamedModel;
import ru.ralvotec.abi.modules.stimate.programs.model.ProgramLock;
import ru.ralvotec.abi.modules.stimate.security.model.StimateConfigKey;

public interface ProgramLockService {

	List<ProgramLock> getLocks(StimateConfigKey config, List<Integer> programIds);
	ProgramLock getLock(StimateConfigKey config, int programId);
	
	List<ProgramLock> delete(List<ProgramLock> entities);

	List<ProgramLock> save(List<ProgramLock> locks);
	ProgramLock save(ProgramLock lock);
	
	List<ProgramLock> checkOtherUsersLock(StimateConfigKey config, NamedModel user, List<Integer> programIds);
	void unlock(StimateConfigKey config, List<Integer> programsToUnlock);
}
