/*
 * Serves a report as a PDF over HTTP at /report/pdf/{module}/{reportId}. It asks the gateway to
 * export the report and returns the bytes with an application/pdf content type, or 404 when the
 * gateway returns null.
 */
package ru.ralvotec.abi.modules.stimate.reports.web.servlets;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import ru.ralvotec.abi.gateway.common.ReportGateway;

@Controller
@RequestMapping("/report")
class ReportWebController {

    @Autowired
    private ReportGateway gateway;

    @ResponseBody
    @RequestMapping("/pdf/{module}/{reportId}")
    ResponseEntity<byte[]> getPdf(@PathVariable String module, @PathVariable String reportId, HttpServletRequest request,
            @RequestHeader HttpHeaders requestHeaders) {

        // The reportId path segment is passed in the view identifier position, with tableDataOnly
        // false and "pdf" as the fourth argument.
        byte[] content = gateway.exportToFile(module, reportId, false, "pdf");
        if (content == null) {
            return new ResponseEntity<>(HttpStatus.NOT_FOUND);
        }

        HttpHeaders responseHeaders = new HttpHeaders();
        // Only the content type is set and no Content-Disposition header is added, so the response
        // carries no file name.
        responseHeaders.setContentType(MediaType.APPLICATION_PDF);

        return new ResponseEntity<>(content, responseHeaders, HttpStatus.OK);
    }

}
