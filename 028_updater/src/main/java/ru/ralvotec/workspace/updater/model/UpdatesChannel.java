/*
 * Two update channels, Prod and Dev, with no fields or behavior.
 */
package ru.ralvotec.workspace.updater.model;

public enum UpdatesChannel
{
    Prod,
    Dev;

}
