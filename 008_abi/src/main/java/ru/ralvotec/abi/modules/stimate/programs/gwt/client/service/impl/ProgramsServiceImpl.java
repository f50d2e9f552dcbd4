/*
 * Implements the program service by calling the program RPC and then navigating. Creation reports
 * the new program's header to the caller and then switches the history token to that program.
 * Opening an existing program does no RPC and only navigates by id. Both paths build the token
 * through the site item's static helper.
 */
package ru.ralvotec.abi.modules.stimate.programs.gwt.client.service.impl;

import java.util.function.Consumer;

import ru.ralvotec.abi.gateway.core.model.Program;
import ru.ralvotec.abi.gateway.core.model.ProgramHeader;
import ru.ralvotec.abi.gateway.programs.model.ProgramContext;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ClientAsyncCallback;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.rpc.ProgramRpc;
import ru.ralvotec.abi.modules.stimate.programs.gwt.client.service.ProgramsService;
import ru.ralvotec.abi.modules.stimate.programs.gwt.client.views.ProgramsSiteItem;
import ru.ralvotec.abi.workspace.gwt.client.ioc.annotations.Service;
import ru.ralvotec.abi.workspace.gwt.client.navigation.Navigation;

@Service
public class ProgramsServiceImpl implements ProgramsService {
    @Override
    public void createProgram(final ProgramContext newProgramContext, final Consumer<ProgramHeader> callback) {
        ProgramRpc.Async.createProgram(newProgramContext, new ClientAsyncCallback<Program>() {
            @Override
            public void success(Program program) {
                // Runs only on a successful RPC. The caller's consumer gets the header first, then
                // navigation uses that same header's id.
                callback.accept(program.getHeader());
                Navigation.goToToken(ProgramsSiteItem.getProgramNavigationToken(program.getHeader().getId()));
            }
        });
    }

    @Override
    public void openProgram(int id) {
        Navigation.goToToken(ProgramsSiteItem.getProgramNavigationToken(id));
    }
}
