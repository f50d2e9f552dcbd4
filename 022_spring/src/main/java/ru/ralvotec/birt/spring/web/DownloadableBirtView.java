/*
 * Sets up a BIRT render as a file download. The response gets the engine's MIME type for the
 * configured output format and an attachment header that names the file after the report, with the
 * format as its extension. The render options write the report straight into the response stream.
 */
package ru.ralvotec.birt.spring.web;

import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.birt.report.engine.api.RenderOption;
import org.springframework.util.StringUtils;
import org.springframework.web.util.UriUtils;

/**
 * Renders the report in the requested format as a file download named after the report.
 */
public class DownloadableBirtView extends AbstractSingleFormatBirtView {

    @Override
    protected RenderOption createRenderOption(HttpServletRequest request, HttpServletResponse response,
            String reportName) throws Exception {
        String format = getReportOutputFormat();
        String mimeType = getBirtEngine().getMIMEType(format);
        // Falls back to a generic binary type when the engine knows no MIME type for the format.
        response.setContentType(mimeType != null ? mimeType : "application/octet-stream");
        // Keeps only the last path segment and drops its extension, e.g. report
        // "sales/q1.rptdesign" with format "pdf" gives "q1.pdf".
        String fileName = StringUtils.stripFilenameExtension(StringUtils.getFilename(reportName)) + "." + format;
        // The filename* form carries the name percent-encoded as UTF-8, so non-ASCII report names
        // survive in the header.
        response.setHeader("Content-Disposition",
                "attachment; filename*=UTF-8''" + UriUtils.encode(fileName, StandardCharsets.UTF_8));
        RenderOption options = new RenderOption();
        options.setOutputStream(response.getOutputStream());
        return options;
    }
}
