package ru.ralvotec.abi.ui.gwt.theme.abi.client.panel;

/**
 * Header appearance of the accordion panels; they share the Abi header styles.
 */
public class AbiAccordionHeaderAppearance extends AbiDefaultHeaderAppearance {
}
