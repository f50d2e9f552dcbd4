/*
 * Supplies document icons through a GWT-generated ClientBundle reached via INSTANCE: a table icon
 * taken from the common resources package, a text icon, and change-state icons for the new,
 * editing and closed states plus a generic one.
 */
package ru.ralvotec.abi.modules.stimate.documents.gwt.client.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;

public interface StimateDocumentsImages extends ClientBundle{
    public static StimateDocumentsImages INSTANCE = GWT.create(StimateDocumentsImages.class);
    
    @Source("ru/ralvotec/abi/common/gwt/client/resources/document.png")
    public ImageResource table(); 
    
    @Source("text.png")
    public ImageResource text(); 
    
    @Source("change_state.png")
    ImageResource changeState();

    @Source("change_state_new.png")
    ImageResource changeStateNew();
    
    @Source("change_state_editing.png")
    ImageResource changeStateEditing();
    
    @Source("change_state_closed.png")
    ImageResource changeStateClosed();
}
