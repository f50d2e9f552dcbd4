package ru.ralvotec.abi.modules.security.model;

/**
 * Constant names are the values matched by roleType queries; renaming or reordering affects stored
 * data.
 */
public enum RoleType {
    Super,
    Standard,
    Readonly
}
