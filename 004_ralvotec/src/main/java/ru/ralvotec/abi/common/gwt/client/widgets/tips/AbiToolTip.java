/*
 * Extends the GXT tooltip so it can be bound to a DOM element and fill its body only when shown.
 * On show, a loader plus a config start an asynchronous load unless that same config object was
 * already loaded, and a loading placeholder shows meanwhile. Without a loader or config, non-empty
 * uncut text is escaped into the body. Each load takes a request number; cancelLoading or a new
 * config raises the counter, so late replies from older requests are dropped.
 */
package ru.ralvotec.abi.common.gwt.client.widgets.tips;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sencha.gxt.widget.core.client.tips.ToolTip;
import com.sencha.gxt.widget.core.client.tips.ToolTipConfig;

/**
 * Всплывающая подсказка, привязываемая к элементу DOM (а не к виджету), с содержимым, загружаемым по
 * требованию ({@link #setLoader(ToolTipLoader)} и {@link #setLoaderConfig(ToolTipLoaderConfig)}), или с полным
 * текстом обрезанной надписи ({@link #setUncutText(String)}).
 */
public class AbiToolTip extends ToolTip {

  /**
   * Параметры загрузки содержимого подсказки.
   */
  public static class ToolTipLoaderConfig {
  }

  /**
   * Загружает HTML содержимого подсказки.
   */
  public interface ToolTipLoader<C extends ToolTipLoaderConfig> {
    void load(C config, AsyncCallback<String> callback);
  }

  /**
   * Stored through an unchecked cast, so every config later passed to it must be of the loader's
   * own config type.
   */
  private ToolTipLoader<ToolTipLoaderConfig> loader;

  private ToolTipLoaderConfig loaderConfig;

  /**
   * The config object whose load was last started, compared by identity with loaderConfig to avoid
   * loading again.
   */
  private ToolTipLoaderConfig loadedConfig;

  /**
   * Raised by each load and by each cancel; only a reply carrying the current value is shown.
   */
  private int loadRequest;

  private String uncutText;

  public AbiToolTip(ToolTipConfig config) {
    super(GWT.<AbiTipAppearance>create(AbiTipAppearance.class));
    update(config);
  }

  public void setTarget(Element target) {
    this.target = target;
  }

  @SuppressWarnings("unchecked")
  public void setLoader(ToolTipLoader<? extends ToolTipLoaderConfig> loader) {
    this.loader = (ToolTipLoader<ToolTipLoaderConfig>) loader;
  }

  public void setLoaderConfig(ToolTipLoaderConfig loaderConfig) {
    // Compared by identity: passing the same object keeps the loaded content, while any other
    // object, even an equal one, discards it.
    if (loaderConfig != this.loaderConfig) {
      cancelLoading();
    }
    this.loaderConfig = loaderConfig;
  }

  public String getUncutText() {
    return uncutText;
  }

  public void setUncutText(String uncutText) {
    this.uncutText = uncutText;
  }

  /**
   * Результат начатой загрузки будет отброшен.
   */
  public void cancelLoading() {
    loadRequest++;
    loadedConfig = null;
  }

  /**
   * Указатель над элементом-целью; без цели подсказка привязывается к элементу под указателем.
   */
  protected void onTargetMouseOver(NativeEvent event) {
    if (target == null) {
      // The element under the pointer becomes the lasting target, since later events no longer
      // pass the null check.
      target = event.getEventTarget().cast();
    }
    onTargetOver(event.<Event>cast());
  }

  protected void onTargetMouseOut(NativeEvent event) {
    onTargetOut(event.<Event>cast());
  }

  @Override
  public void show() {
    // Loading takes precedence over uncut text when both are set.
    if (loader != null && loaderConfig != null) {
      if (loadedConfig != loaderConfig) {
        load(loaderConfig);
      }
    } else if (uncutText != null && !uncutText.isEmpty()) {
      bodyHtml = SafeHtmlUtils.htmlEscape(uncutText);
    }
    super.show();
  }

  private void load(ToolTipLoaderConfig config) {
    // For example, after two loads and one cancel the counter is 3, so a reply tagged 2 finds 2 !=
    // 3 and is ignored.
    final int request = ++loadRequest;
    loadedConfig = config;
    // The placeholder includes the loading icon only when the appearance offers one.
    bodyHtml = getAppearance() instanceof AbiTipAppearance ? ((AbiTipAppearance) getAppearance()).getLoadingIconHtml() + "..." : "...";
    loader.load(config, new AsyncCallback<String>() {
      @Override
      public void onSuccess(String html) {
        showLoaded(request, html);
      }

      @Override
      public void onFailure(Throwable caught) {
        // The failure message is escaped and shown in place of the content; a null message shows
        // as the text "null".
        showLoaded(request, SafeHtmlUtils.htmlEscape(String.valueOf(caught.getMessage())));
      }
    });
  }

  private void showLoaded(int request, String html) {
    if (request != loadRequest) {
      return;
    }
    bodyHtml = html;
    // Redraws only while the tip is on screen. Otherwise the body is kept for the next show, which
    // does not reload because loadedConfig still matches.
    if (isAttached() && isVisible()) {
      super.show();
    }
  }
}
