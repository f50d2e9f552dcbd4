/*
 * Shared bundle that other Abi resource interfaces extend, giving each extender base.css and the
 * emptyHeaderBg image.
 */
package ru.ralvotec.abi.ui.gwt.theme.abi.client.common;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;

public interface AbiCommonResources extends ClientBundle {
    /**
     * Creating INSTANCE and the array below runs when the interface is initialized, which calls
     * ensureInjected on base.css before its styles are read.
     */
    public static final AbiCommonResources INSTANCE = GWT.create(AbiCommonResources.class);
    
    public static final AbiBaseStyles CSS = INSTANCE.base();
    
    // Injects the base styles as soon as the interface is initialized.
    static boolean[] _injected = new boolean[] {INSTANCE.base().ensureInjected()};
    
    @Source("base.css")
    AbiBaseStyles base();

    ImageResource emptyHeaderBg();
}
