package ru.ZalteVio.JCP.ControlPane;

import ru.ZalteVio.JCP.ControlPane.images.IconsChooser;

/**
 * Placeholder child shown under a node that has not been read yet; it has no description, so it
 * never gets a placeholder of its own.
 */
class PageKeys$DefaultView extends PageKeys$OutView
{
    final PageKeys pageKeys;

    protected PageKeys$DefaultView(PageKeys keys, String s)
    {
        super(keys, s, IconsChooser.ERROR_ICON ,null);
        pageKeys = keys;
    }
}
