/*
 * Lists three check kinds as enum constants: caDates, caPKUP and caStatus.
 */
package ru.ZalteVio.CAdES.certchain;

public enum CheckKind {
    caDates,
    caPKUP,
    caStatus;
}
