/*
 * Declares, through GWT's ClientBundle mechanism, the images and text files that the report views
 * load from this package. GWT.create generates the implementation, and each method returns the
 * file named in its @Source annotation. The format icons are looked up by format key in
 * BirtReportPageDecorator.getFormatIcon. The pin images, the loading HTML and the injected CSS are
 * also exposed here.
 */
package ru.ralvotec.abi.modules.stimate.reports.gwt.client.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.resources.client.TextResource;

public interface ReportsResources extends ClientBundle{

    /**
     * Shared generated bundle, so every caller gets the same resource objects.
     */
    ReportsResources INSTANCE = GWT.create(ReportsResources.class);

    @Source("format_doc.gif")
    ImageResource formatDoc();

    @Source("format_docx.gif")
    ImageResource formatDocx();

    @Source("format_html.gif")
    ImageResource formatHtml();

    @Source("format_pdf.gif")
    ImageResource formatPdf();

    @Source("format_ppt.gif")
    ImageResource formatPpt();

    @Source("format_pptx.gif")
    ImageResource formatPptx();

    @Source("format_ps.gif")
    ImageResource formatPs();

    @Source("format_web.gif")
    ImageResource formatWeb();

    @Source("format_xhtml.gif")
    ImageResource formatXhtml();

    /**
     * BirtReportPageDecorator returns this icon for both the "xls" and "xlsx" keys.
     */
    @Source("format_xls.gif")
    ImageResource formatXls();
    
    @Source("1477663396_Yellow_pin_11px.png")
    ImageResource unfixedPin();
    
    @Source("1477663346_Green_pin_11px.png")
    ImageResource fixedPin();

    /**
     * TextResource hands back the file's contents as a String rather than a URL.
     */
    @Source("reportLoadingContent.html")
    TextResource reportLoadingContent();
    
    @Source("ReportInlineEditorInjectedStyles.css")
    TextResource reportInlineEditorInjectedStyles();
}
