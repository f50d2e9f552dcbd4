/*
 * Names match the HTML5 effectAllowed keywords, spelled exactly as the browser expects them.
 */
package ru.ralvotec.common.gwt.client.html5.dnd;

/**
 * EffectAllowed.
 *
 */
public enum EffectAllowed
{
    none,
    copy,
    copyLink,
    copyMove,
    link,
    linkMove,
    move,
    all,
    uninitialized;
}
