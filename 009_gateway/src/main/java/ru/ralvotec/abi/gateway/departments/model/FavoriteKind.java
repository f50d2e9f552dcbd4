/*
 * Lists the four kinds of favorites: empty, public, virtual and favorites.
 */
package ru.ralvotec.abi.gateway.departments.model;

public enum FavoriteKind {
	EMPTY, PUBLIC, VIRTUAL, FAVORITES
}
