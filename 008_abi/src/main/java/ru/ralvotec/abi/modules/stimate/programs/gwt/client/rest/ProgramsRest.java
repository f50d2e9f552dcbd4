/*
 * GWT client REST contract for the programs manager, mapped under dao/stimate/programs, with every
 * call returning a Future. The interface-level annotation requires the module's "r" permission,
 * and changeLock additionally requires "vcsFullAccess". The calls cover browsing and filtering the
 * program tree, saving, creating, deleting and moving items. They also cover version-control
 * actions: listing changed programs, diffs, commit, revert, locks, and whether version control is
 * enabled.
 */
package ru.ralvotec.abi.modules.stimate.programs.gwt.client.rest;

import com.google.gwt.core.shared.GWT;

import java.util.List;

import javax.ws.rs.FormParam;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.security.authz.annotations.RequiresPermissions;
import ru.ralvotec.abi.modules.stimate.programs.ProgramsConstants;
import ru.ralvotec.abi.modules.stimate.programs.dto.MoveToDirectoryRequest;
import ru.ralvotec.abi.modules.stimate.programs.dto.MoveToDirectoryResponse;
import ru.ralvotec.abi.modules.stimate.programs.dto.ProgramFilter;
import ru.ralvotec.abi.modules.stimate.programs.dto.ProgramInfoDto;
import ru.ralvotec.abi.modules.stimate.programs.dto.ProgramLockDto;
import ru.ralvotec.abi.modules.stimate.programs.dto.ProgramTreeItem;
import ru.ralvotec.abi.modules.stimate.programs.dto.ProgramsSubTree;
import ru.ralvotec.abi.modules.stimate.programs.dto.VcsActionRequest;
import ru.ralvotec.common.gwt.shared.future.Future;
import ru.ralvotec.rest.annotations.ApiRequestMapping;
import ru.ralvotec.rest.annotations.Get;
import ru.ralvotec.rest.annotations.Post;
import ru.ralvotec.rest.gwt.client.FutureRestService;

@ApiRequestMapping("dao/stimate/programs")
@RequiresPermissions(ProgramsConstants.MODULE_ID + ":r")
public interface ProgramsRest extends FutureRestService
{
    /**
     * Shared proxy created with GWT.create only when running as GWT client code. Outside the
     * client this field is null, so server-side code must not call through $.
     */
    ProgramsRest $ = GWT.isClient() ? GWT.<ProgramsRest> create(ProgramsRest.class) : null;

    /**
     * The directory and its parent path travel as form parameters. onlyDirs is a Boolean, so it
     * may be sent as null.
     */
    @Post("tree")
    Future<List<ProgramTreeItem>> getItems(@FormParam("directory") ProgramTreeItem directory,
        @FormParam("path") String parentPath, @FormParam("onlyDirs") Boolean onlyDirs);

    @Post("filteredTree")
    Future<ProgramsSubTree> getFilteredItems(@RequestBody ProgramFilter filter);

    @Post("save")
    Future<ProgramTreeItem> save(@FormParam("item") ProgramTreeItem item,
        @FormParam("path") String parentPath);

    /**
     * Optional query parameter; when the request omits it, isChangedByMe arrives as null.
     */
    @Get("changedPrograms")
    Future<List<ProgramTreeItem>> getChangedPrograms(@RequestParam(required = false) Boolean isChangedByMe);

    @Post("commit")
    Future<Void> commit(@RequestBody VcsActionRequest programsRequest);

    @Post("revert")
    Future<Void> revert(@RequestBody VcsActionRequest programsRequest);

    /**
     * Returns the diff for one program as plain text, with the program id taken from the URL path.
     */
    @Get("diff/{programId}")
    Future<String> getDiff(@PathVariable Integer programId);

    @Post("delete")
    Future<Void> delete(@FormParam("program") ProgramTreeItem program,
        @FormParam("path") String parentPath);

    @Get("create")
    Future<ProgramTreeItem> createProgram(@RequestParam(required = false) String path);

    @Post("createDirectory")
    Future<ProgramTreeItem> createDirectory(@RequestParam(required = false) String path);

    @Post("move")
    Future<MoveToDirectoryResponse> moveToDir(@RequestBody MoveToDirectoryRequest request);

    /**
     * A method-level permission added on top of the interface-level "r" requirement, so changing
     * locks needs both.
     */
    @Post("changeLock")
    @RequiresPermissions(ProgramsConstants.MODULE_ID + ":vcsFullAccess")
    Future<Void> changeLock(@RequestBody List<ProgramTreeItem> programs);

    @Get("checkLock/{id}")
    Future<ProgramLockDto> checkLock(@PathVariable Integer id);

    /**
     * Looks up programs as generic record values, with an optional name passed as a query
     * parameter.
     */
    @Get("programs")
    Future<List<RecordValue>> findPrograms(@RequestParam(required = false) String name);

    @Get("info/{id}")
    Future<ProgramInfoDto> getProgramInfo(@PathVariable Integer id);

    @Get("isEnabledVCS")
    Future<Boolean> isEnabledVCS();
}
