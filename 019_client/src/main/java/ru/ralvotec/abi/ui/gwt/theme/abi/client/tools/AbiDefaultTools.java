/*
 * Supplies the default icons for tool buttons. The nested bundle takes its style from the base GXT
 * tool CSS and declares one image per tool. Every icon except refreshSmall comes as a plain and an
 * "Over" pair, which gives a hover variant. Images with a Source annotation name their file
 * directly. The others use ClientBundle's default lookup, which looks in the same package for a
 * file named after the method with a standard image extension. The constructor creates the bundle
 * through GWT deferred binding and passes it to AbiTools.
 */
package ru.ralvotec.abi.ui.gwt.theme.abi.client.tools;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;
import com.sencha.gxt.widget.core.client.button.Tools;

public class AbiDefaultTools extends AbiTools {

  /**
   * Adding ClientBundle lets GWT.create generate an implementation of this interface, including
   * the resource methods inherited from AbiToolResources.
   */
  public interface AbiToolDefaultResources extends AbiToolResources, ClientBundle {
    @Source("com/sencha/gxt/theme/base/client/tool/BaseTools.css")
    Tools.ToolStyle style();

    @Source("closeIcon.png")
    ImageResource closeIcon();

    @Source("closeOverIcon.png")
    ImageResource closeOverIcon();

    /**
     * Without a Source annotation, the build needs an image file named after this method next to
     * the interface.
     */
    ImageResource collapseIcon();

    ImageResource collapseOverIcon();

    @Source("doubleDownIcon.png")
    ImageResource doubleDownIcon();

    @Source("doubleDownOverIcon.png")
    ImageResource doubleDownOverIcon();

    @Source("doubleLeftIcon.png")
    ImageResource doubleLeftIcon();

    @Source("doubleLeftOverIcon.png")
    ImageResource doubleLeftOverIcon();

    @Source("doubleRightIcon.png")
    ImageResource doubleRightIcon();

    @Source("doubleRightOverIcon.png")
    ImageResource doubleRightOverIcon();

    @Source("doubleUpIcon.png")
    ImageResource doubleUpIcon();

    @Source("doubleUpOverIcon.png")
    ImageResource doubleUpOverIcon();

    ImageResource downIcon();

    ImageResource downOverIcon();

    ImageResource expandIcon();

    ImageResource expandOverIcon();

    @Source("gearIcon.png")
    ImageResource gearIcon();

    @Source("gearOverIcon.png")
    ImageResource gearOverIcon();

    ImageResource leftIcon();

    ImageResource leftOverIcon();

    @Source("maximizeIcon.png")
    ImageResource maximizeIcon();

    @Source("maximizeOverIcon.png")
    ImageResource maximizeOverIcon();

    @Source("minimizeIcon.png")
    ImageResource minimizeIcon();

    @Source("minimizeOverIcon.png")
    ImageResource minimizeOverIcon();

    ImageResource minusIcon();

    ImageResource minusOverIcon();

    ImageResource pinIcon();

    ImageResource pinOverIcon();
    
    ImageResource unpinIcon();

    ImageResource unpinOverIcon();

    ImageResource plusIcon();

    ImageResource plusOverIcon();

    ImageResource printIcon();

    ImageResource printOverIcon();

    ImageResource questionIcon();

    ImageResource questionOverIcon();

    ImageResource refreshIcon();

    ImageResource refreshOverIcon();

    /**
     * Unlike the other icons, it has no Over variant.
     */
    @Source("refreshSmall.png")
    ImageResource refreshSmall();

    @Source("restoreIcon.png")
    ImageResource restoreIcon();

    @Source("restoreOverIcon.png")
    ImageResource restoreOverIcon();

    ImageResource rightIcon();

    ImageResource rightOverIcon();

    ImageResource saveIcon();

    ImageResource saveOverIcon();

    ImageResource searchIcon();

    ImageResource searchOverIcon();

    ImageResource upIcon();

    ImageResource upOverIcon();

  }

  /**
   * Each instance creates its bundle through deferred binding, so this class needs no resources
   * argument.
   */
  public AbiDefaultTools() {
    super(GWT.<AbiToolDefaultResources>create(AbiToolDefaultResources.class));
  }
}
