package ru.ZalteVio.JCP.ControlPane;

import ru.ZalteVio.JCP.ControlPane.images.IconsChooser;

/**
 * Leaf node for a container's private key; keeps the owning container for actions on the key.
 */
class PageKeys$KeyView extends PageKeys$OutView
{

    private PageKeys$ContView contView;
    final PageKeys pageKeys;

    PageKeys$KeyView(PageKeys keys, String s, PageKeys$ContView contView)
    {
        super(keys, s, IconsChooser.KEY_ICON,null);
        pageKeys = keys;
        this.contView = contView;
    }

    PageKeys$ContView getContView()
    {
        return contView;
    }
}
