/*
 * Workspace content header appearance that adds nothing to AbiDefaultHeaderAppearance.
 */
package ru.ralvotec.abi.ui.gwt.theme.abi.client.panel;

public class AbiWorkspaceContentHeaderAppearance extends AbiDefaultHeaderAppearance {
}
