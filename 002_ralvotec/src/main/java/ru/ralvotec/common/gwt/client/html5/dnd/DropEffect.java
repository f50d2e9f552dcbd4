/*
 * Names match the HTML5 dropEffect keywords; Files passes none.name() straight to the browser.
 */
package ru.ralvotec.common.gwt.client.html5.dnd;

/**
 * DropEffect.
 *
 */
public enum DropEffect
{
    none,
    copy,
    link,
    move;
}
