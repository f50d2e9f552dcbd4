/*
 * Spring Data JPA repository for program locks, each linking a program to a configuration key and
 * a stimate user. The derived finders return whole lock entities. The query methods return only
 * program ids, or delete the locks for a list of programs within one configuration.
 */
package ru.ralvotec.abi.modules.stimate.programs.dao;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import ru.ralvotec.abi.data.dao.BaseJpaRepository;
import ru.ralvotec.abi.data.model.NamedModel;
import ru.ralvotec.abi.modules.stimate.programs.model.ProgramLock;
import ru.ralvotec.abi.modules.stimate.security.model.StimateConfigKey;

public interface ProgramLockDao extends BaseJpaRepository<ProgramLock>
{
    List<ProgramLock> findByConfig(StimateConfigKey config);

    ProgramLock findOneByConfigAndProgramId(StimateConfigKey config, Integer programId);

    List<ProgramLock> findByConfigAndStimateUser(StimateConfigKey config, NamedModel user);

    @Modifying
    @Query("delete from #{#entityName} e where e.config = :config and program.id in (:programsToUnlock)")
    void deleteByConfig(@Param("config") StimateConfigKey config,
        @Param("programsToUnlock") List<Integer> programs);

    @Query("select e.program.id from #{#entityName} e where e.config = :config")
    List<Integer> findProgramIdByConfig(@Param("config") StimateConfigKey config);

    /**
     * Narrows findProgramIdByConfig to one user's locks, matching on the user's id instead of a
     * user entity.
     */
    @Query("select e.program.id from #{#entityName} e where e.config = :config and e.stimateUser.id = :stimateUserId")
    List<Integer> findProgramIdByConfigAndStimateUserId(@Param("config") StimateConfigKey config, @Param("stimateUserId") int userId);
}
