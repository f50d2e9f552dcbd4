/*
 * Colour palette appearance whose style merges GXT's ColorPalette.css with BlueColorPalette.css,
 * later rules overriding earlier. The no-argument constructor generates that bundle and GXT's
 * stock template and hands both to the two-argument one, which passes them unchanged to the base
 * appearance, so custom resources or templates can be swapped in there.
 */
package ru.ralvotec.abi.ui.gwt.theme.abi.client.colorpalette;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.sencha.gxt.theme.base.client.colorpalette.ColorPaletteBaseAppearance;

/**
 * Abi {@link com.sencha.gxt.widget.core.client.form.ColorPalette} appearance.
 */
public class AbiColorPaletteAppearance extends ColorPaletteBaseAppearance {

  public interface BlueColorPaletteStyle extends ColorPaletteStyle {

  }

  public interface BlueColorPaletteResources extends ColorPaletteResources,
      ClientBundle {

    @Override
    @Source({
          "com/sencha/gxt/theme/base/client/colorpalette/ColorPalette.css",
          "BlueColorPalette.css"})
    BlueColorPaletteStyle style();

  }

  public AbiColorPaletteAppearance() {
    this(GWT.<BlueColorPaletteResources> create(BlueColorPaletteResources.class),
        GWT.<BaseColorPaletteTemplate> create(BaseColorPaletteTemplate.class));
  }

  public AbiColorPaletteAppearance(BlueColorPaletteResources resources,
      BaseColorPaletteTemplate template) {
    super(resources, template);
  }
}
