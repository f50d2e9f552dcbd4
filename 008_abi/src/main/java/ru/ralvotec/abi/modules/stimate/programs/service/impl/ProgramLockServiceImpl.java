/*
 * Service that backs program locks with ProgramLockDao. The lookup methods make one DAO query per
 * program id and drop ids that have no lock, so the result follows input order and may be shorter
 * than the input. Save and delete run in transactions. checkOtherUsersLock keeps only the locks
 * whose user differs from the caller's. unlock removes locks for a config and a list of ids in a
 * single DAO call.
 */
package ru.ralvotec.abi.modules.stimate.programs.service.impl;

import java.util.ArrayList;
import java.util.List;

import javax.transaction.Transactional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ralvotec.abi.data.model.NamedModel;
import ru.ralvotec.abi.modules.stimate.programs.dao.ProgramLockDao;
import ru.ralvotec.abi.modules.stimate.programs.model.ProgramLock;
import ru.ralvotec.abi.modules.stimate.programs.service.ProgramLockService;
import ru.ralvotec.abi.modules.stimate.security.model.StimateConfigKey;
import ru.ralvotec.common.shared.util.Lists;

@Service
public class ProgramLockServiceImpl implements ProgramLockService {

	@Autowired
	private ProgramLockDao programLockDao;
	
	@Override
	public List<ProgramLock> getLocks(StimateConfigKey config, List<Integer> programIds) {
		
		List<ProgramLock> locks = new ArrayList<ProgramLock>();
		
		// A null list throws NullPointerException, and a repeated id adds the same lock twice.
		for (Integer id: programIds) {
			ProgramLock lock = programLockDao.findOneByConfigAndProgramId(config, id);
						
			if (lock != null)
				locks.add(lock);
		}
		
		return locks;
	}

	@Override
	public ProgramLock getLock(StimateConfigKey config, int programId) {
		
		return programLockDao.findOneByConfigAndProgramId(config, programId);
	}
	

	@Transactional
	@Override
	public List<ProgramLock> delete(List<ProgramLock> entities) {
		
		programLockDao.deleteAll(entities);
		
		// Ids are cleared after deletion so the returned objects read as unsaved; a lock with id 7
		// comes back with a null id.
		for (ProgramLock programLock: entities)
			programLock.setId(null);
		
		return entities;
	}

	@Transactional
	@Override
	public List<ProgramLock> save(List<ProgramLock> locks) {
		return programLockDao.saveAll(locks);
	}

	@Transactional
	@Override
	public ProgramLock save(ProgramLock lock) {
		return programLockDao.save(lock);
	}

	@Override
	public List<ProgramLock> checkOtherUsersLock(StimateConfigKey config, NamedModel user, List<Integer> programIds) {
		
		List<ProgramLock> locks = new ArrayList<ProgramLock>();
		
		for (Integer id: programIds) {
			
			ProgramLock lock = programLockDao.findOneByConfigAndProgramId(config, id);
			
			if (lock != null)
				if (lock.getStimateUser().equals(user) == false)
					locks.add(lock);
		}
		
		return locks;
	}

	@Override
	public void unlock(StimateConfigKey config, List<Integer> programsToUnlock) {
		
		// A null or empty list skips the DAO call entirely, so nothing is deleted.
		if (Lists.isNullOrEmpty(programsToUnlock) == false)
			programLockDao.deleteByConfig(config, programsToUnlock);
	}
}
