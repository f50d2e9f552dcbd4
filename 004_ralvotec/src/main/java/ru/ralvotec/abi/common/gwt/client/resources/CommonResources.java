/*
 * Shared client bundle of action icons, link icons, a database icon and common.css. It also
 * extends AbiCommonResources. The single instance is reached through $. The CSS is injected when
 * the interface's fields are initialized.
 */
package ru.ralvotec.abi.common.gwt.client.resources;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;

import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;

public interface CommonResources extends ClientBundle, AbiCommonResources {
    CommonResources $ = GWT.create(CommonResources.class);

    interface Css extends CssResource {
    }

    @Source("common.css")
    Css css();

    @Source("list-add.png")
    ImageResource actionCreate();

    @Source("remove.png")
    ImageResource actionRemove();

    @Source("save.png")
    ImageResource actionSave();

    @Source("edit.png")
    ImageResource actionEdit();

    @Source("link.png")
    ImageResource linkSmall();

    @Source("unlink.png")
    ImageResource unlinkSmall();


    @Source("DatabaseProject_7342_16x.png")
    ImageResource db();

    ImageResource user();
    ImageResource document();

    /**
     * Reading this field forces common.css to be injected before use.
     */
    boolean[] _injected = { CommonResources.$.css().ensureInjected() };

}
