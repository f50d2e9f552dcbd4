/*
 * Injects the record-set grid stylesheet on first use of INSTANCE and exposes its class names for
 * inherited, locked (three levels) and dead cells through RecordSetGridStyle.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;

import ru.ralvotec.abi.common.gwt.client.widgets.grid.AbiGrid;

public interface RecordSetGridResources extends ClientBundle {

    public static final RecordSetGridResources INSTANCE = GWT.create(RecordSetGridResources.class);
    public static boolean[] _injected = new boolean[]{INSTANCE.css().ensureInjected()};

    /**
     * Importing AbiGridStyle lets RecordSetGridStyle.css refer to the AbiGrid's own class names,
     * so these cell rules can be scoped to cells inside an AbiGrid.
     */
    @Source("RecordSetGridStyle.css")
    @CssResource.Import(AbiGrid.AbiGridAppearance.AbiGridStyle.class)
    RecordSetGridStyle css();
    
    interface RecordSetGridStyle extends CssResource {

        String inheriteCell();
        
        String locked1Cell();
        
        String locked2Cell();
        
        String locked3Cell();
        
        String deadCell();
        
    }
}
