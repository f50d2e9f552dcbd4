/*
 * Formats in which a wiki page's content can be stored; Html is the only one.
 */
package ru.ralvotec.abi.modules.wiki.model;

public enum WikiPageFormat {
	Html;
}
