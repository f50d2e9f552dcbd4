/*
 * Holds string constants that name two registry modules.
 */
package ru.ralvotec.abi.gateway.registry.model;

public class RegistryModules {
	public static final String CFG_REG="cfgregs";
	public static final String DATA_REG="registry"; 
}
