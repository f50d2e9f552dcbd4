/*
 * Button group appearance that keeps GXT's group resources and template but draws its frame from
 * Abi table frame resources. The frame style merges only GXT's frame and group CSS, and its
 * background is clear.gif tiled in both directions.
 */
package ru.ralvotec.abi.ui.gwt.theme.abi.client.button;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ImageResource;
import com.sencha.gxt.theme.base.client.button.ButtonGroupBaseAppearance;
import com.sencha.gxt.theme.base.client.button.ButtonGroupBaseTableFrameResources;
import com.sencha.gxt.theme.base.client.frame.TableFrame;

import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;

/**
 * Abi implementation of the button group appearance.
 */
public class AbiButtonGroupAppearance extends ButtonGroupBaseAppearance {

  public interface AbiButtonGroupTableFrameStyle extends ButtonGroupTableFrameStyle {
  }

  public interface AbiButtonGroupTableFrameResources extends ButtonGroupBaseTableFrameResources, AbiCommonResources {

    @Override
    @Source({
        "com/sencha/gxt/theme/base/client/frame/TableFrame.css",
        "com/sencha/gxt/theme/base/client/button/ButtonGroupTableFrame.css"
    })
    AbiButtonGroupTableFrameStyle style();

    @Source("ru/ralvotec/abi/ui/gwt/theme/abi/client/clear.gif")
    @ImageResource.ImageOptions(repeatStyle = ImageResource.RepeatStyle.Both)
    ImageResource background();

    ImageResource topLeftBorder();

    ImageResource topBorder();

    ImageResource topRightBorder();

    ImageResource leftBorder();

    ImageResource rightBorder();

    ImageResource bottomBorder();

    ImageResource topNoHeadBorder();

  }

  public AbiButtonGroupAppearance() {
    this(GWT.<ButtonGroupResources> create(ButtonGroupResources.class));
  }

  /**
   * Lets callers supply their own group resources; the frame is still built from the Abi table
   * frame resources whatever is passed.
   */
  public AbiButtonGroupAppearance(ButtonGroupResources resources) {
    super(resources, GWT.<GroupTemplate> create(GroupTemplate.class),
        new TableFrame(GWT.<TableFrame.TableFrameResources> create(AbiButtonGroupTableFrameResources.class)));
  }

}
