/*
 * Button cell appearance built from three generated parts: the Abi button cell style from
 * AbiButtonCell.css, GXT's stock button templates, and a table frame whose style stacks GXT's
 * frame and button-frame CSS under AbiTableFrame.css. Both resource interfaces also extend
 * AbiCommonResources, so their generated bundles carry the shared base styles too.
 */
package ru.ralvotec.abi.ui.gwt.theme.abi.client.button;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.sencha.gxt.theme.base.client.button.ButtonCellDefaultAppearance;
import com.sencha.gxt.theme.base.client.button.ButtonTableFrameResources;
import com.sencha.gxt.theme.base.client.frame.TableFrame;
import com.sencha.gxt.theme.base.client.frame.TableFrame.TableFrameStyle;

import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;

/**
 * Default Abi button cell appearance.
 * 
 * @param <C> the cell context type
 */
public class AbiButtonCellDefaultAppearance<C> extends
    ButtonCellDefaultAppearance<C> {

  public interface AbiButtonCellStyle extends ButtonCellStyle {

  }

  public interface AbiButtonCellResources extends ButtonCellResources, AbiCommonResources, ClientBundle {
    @Override
    @Source("AbiButtonCell.css")
    AbiButtonCellStyle style();
  }

  public interface AbiButtonTableFrameResources extends ButtonTableFrameResources, AbiCommonResources {
	    /**
	     * Order matters: each later file overrides the one before, so AbiTableFrame.css has the
	     * final say on the frame.
	     */
	    @Source({
	          "com/sencha/gxt/theme/base/client/frame/TableFrame.css",
	          "com/sencha/gxt/theme/base/client/button/ButtonTableFrame.css",
	          "AbiTableFrame.css",
	    })
	    TableFrameStyle style();
  }


  
  public AbiButtonCellDefaultAppearance() {
    super(GWT.<AbiButtonCellResources> create(AbiButtonCellResources.class),
        GWT.<ButtonCellTemplates> create(ButtonCellTemplates.class),
                new TableFrame(GWT.<TableFrame.TableFrameResources> create(AbiButtonTableFrameResources.class)));

  }

}
