package ru.ralvotec.common.gwt.client.js;

public class Browser
{
    private Browser(){}
        
    /**
     * May return null when the browser blocks the popup.
     */
    public static native WindowRefJso windowOpen(String url, String windowName, String windowFeatures) /*-{
        return $wnd.open(url, windowName, windowFeatures);
    }-*/;
    
    /**
     * Returns false when the text is empty. The off-screen textarea is removed after 50 ms so that
     * the selection is still alive when execCommand runs.
     */
    public static native boolean copyToClipboard(String text) /*-{
        // IE specific code path
        if ($wnd.clipboardData && $wnd.clipboardData.setData) {
          return $wnd.clipboardData.setData("Text", text);

        // all other browsers
        } else {
            var textarea = $doc.createElement("textarea");
            textarea.style.position = 'absolute';
            textarea.style.left = '-100%';

            textarea.value = text;
            $wnd.document.body.appendChild(textarea);

            // check if was smth to select
            if (textarea.value.length > 0) {
                textarea.select();

                $wnd.setTimeout(function() {
                    $wnd.document.body.removeChild(textarea);
                }, 50);
            } else {
                $wnd.document.body.removeChild(textarea);

                return false;
            }

            try {
              return $doc.execCommand("copy");
            } catch (ex) {
              return false;
            }
        }
    }-*/;
}
