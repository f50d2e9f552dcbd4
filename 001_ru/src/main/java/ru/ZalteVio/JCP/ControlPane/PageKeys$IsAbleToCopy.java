package ru.ZalteVio.JCP.ControlPane;

/**
 * Tree views that support the copy command; returns whether the copy happened.
 */
interface PageKeys$IsAbleToCopy
{

    public abstract boolean copy();
}
