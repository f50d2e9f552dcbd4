package ru.ralvotec.abi.modules.stimate.config.gwt.shared.model.programs;

import ru.ralvotec.abi.gateway.programs.model.ProgramContext;

/**
 * A program created from a registry entry; it is named after the entry.
 */
public class RegistryFieldContext implements ProgramContext {
    private static final long serialVersionUID = 1L;

    private String name;

    public RegistryFieldContext() {
    }

    public RegistryFieldContext(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
