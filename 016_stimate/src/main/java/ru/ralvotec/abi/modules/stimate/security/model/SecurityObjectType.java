/*
 * Lists four security object kinds: Module, Class, Attribute and Object.
 */
package ru.ralvotec.abi.modules.stimate.security.model;

public enum SecurityObjectType
{
	Module,
	Class,
	Attribute,
	Object
}
