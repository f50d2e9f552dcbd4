/*
 * Stand-in for JavaHg's IdentifyCommand, which the served JavaHg 0.3 lacks: runs "hg identify"
 * through JavaHg's command server with the options the project calls.
 */
package com.aragost.javahg.commands;

import com.aragost.javahg.Repository;
import com.aragost.javahg.internals.AbstractCommand;

public class IdentifyCommand extends AbstractCommand {

    public IdentifyCommand(Repository repository) {
        super(repository);
    }

    @Override
    public String getCommandName() {
        return "identify";
    }

    /**
     * Local revision number of the working directory parent; "+" is appended when there are
     * uncommitted changes.
     */
    public IdentifyCommand num() {
        cmdAppend("--num");
        return this;
    }

    public String execute() {
        return launchString().trim();
    }
}
