/*
 * Gathers the module's shared icons into one GWT client bundle. It has no stylesheet, so nothing
 * is injected and callers read images from INSTANCE.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;

public interface StimateCommonResources extends ClientBundle {

    public static final StimateCommonResources INSTANCE = GWT.create(StimateCommonResources.class);

    @ClientBundle.Source("reload.png")
    ImageResource reload();

    ImageResource stimate();

    ImageResource changePassword16();

    ImageResource help16();

    ImageResource help32();

    ImageResource home18();

    ImageResource home32();

    ImageResource plus18();

    ImageResource minusRed18();

    ImageResource file32();

    @ClientBundle.Source("cfsFolder.png")
    ImageResource cfsFolder();

    /**
     * The file name differs from the method name, so it has to be given explicitly.
     */
    @ClientBundle.Source("1490635195_12.File.png")
    ImageResource cfsFile();

}
