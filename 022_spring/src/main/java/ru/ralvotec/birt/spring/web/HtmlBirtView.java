package ru.ralvotec.birt.spring.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.birt.report.engine.api.HTMLRenderOption;
import org.eclipse.birt.report.engine.api.HTMLServerImageHandler;
import org.eclipse.birt.report.engine.api.RenderOption;

/**
 * Renders the report as an HTML page into the response; images go to the images directory and
 * are linked under the base image URL.
 */
public class HtmlBirtView extends AbstractSingleFormatBirtView {

    public HtmlBirtView() {
        setContentType("text/html; charset=UTF-8");
        setReportOutputFormat(HTMLRenderOption.OUTPUT_FORMAT_HTML);
    }

    @Override
    protected RenderOption createRenderOption(HttpServletRequest request, HttpServletResponse response,
            String reportName) throws Exception {
        response.setContentType(getContentType());
        HTMLRenderOption options = new HTMLRenderOption();
        options.setImageHandler(new HTMLServerImageHandler());
        options.setImageDirectory(imageDirectory(request, reportName));
        options.setBaseImageURL(baseImageUrl(request, reportName));
        options.setOutputStream(response.getOutputStream());
        return options;
    }
}
