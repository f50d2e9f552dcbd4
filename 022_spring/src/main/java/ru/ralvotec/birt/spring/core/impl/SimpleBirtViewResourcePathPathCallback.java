/*
 * Resolves report, document and resource locations from six configured strings and the current
 * request. Report paths start from a folder whose prefix chooses servlet real-path, Spring
 * resource or plain file lookup. Report and document names are checked to stay inside their folder
 * after normalisation, raising SpringBirtException otherwise. URL methods build from the request's
 * context path or URI.
 */
package ru.ralvotec.birt.spring.core.impl;

import com.google.common.base.Strings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.springframework.context.ApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.util.StringUtils;

import ru.ralvotec.birt.spring.BirtProperties;
import ru.ralvotec.birt.spring.SpringBirtException;
import ru.ralvotec.birt.spring.core.BirtViewResourcePathCallback;
import ru.ralvotec.common.web.UriUtils;

public class SimpleBirtViewResourcePathPathCallback implements BirtViewResourcePathCallback {
    
    /**
     * May carry a servlet:, classpath: or file: prefix; see getReportFolderRealPath.
     */
    private String reportFolder;
    private String imagesFolder;
    private String resourceFolder;
    private String documentsFolder;
    private String imagesBaseUrl;
    private String baseUrl;
    
    public SimpleBirtViewResourcePathPathCallback(String baseUrl, String reportFolder, String imagesFolder,
            String resourceFolder, String documentsFolder, String imagesBaseUrl) {
        // Null or blank arguments become empty strings, so later concatenation never yields
        // "null".
        this.baseUrl = StringUtils.hasText(baseUrl) ? baseUrl : "";
        this.imagesBaseUrl = StringUtils.hasText(imagesBaseUrl) ? imagesBaseUrl : "";
        this.reportFolder = StringUtils.hasText(reportFolder) ? reportFolder : "";
        this.imagesFolder = StringUtils.hasText(imagesFolder) ? imagesFolder : "";
        this.resourceFolder = StringUtils.hasText(resourceFolder) ? resourceFolder : "";
        this.documentsFolder = StringUtils.hasText(documentsFolder) ? documentsFolder : "";
    }

    @Override
    public String baseImageUrl(ServletContext servletContext, HttpServletRequest request, String reportName) throws Throwable {
        return UriUtils.concat(request.getContextPath(), baseUrl, imagesBaseUrl);
    }
    @Override
    public String baseUrl(ServletContext servletContext, HttpServletRequest request, String reportName) throws Throwable {
        String baseUrl = request.getRequestURI();
        // Searching from length-2 skips a trailing slash: "/app/birt/run" and "/app/birt/run/"
        // both cut at index 9, giving "/app/birt".
        int trimloc = baseUrl.lastIndexOf("/", baseUrl.length() - 2);
        return baseUrl.substring(0, trimloc);
    }
    
    @Override
    public String pathForReport(ServletContext servletContext, ApplicationContext applicationContext, HttpServletRequest request, String reportName) throws Throwable {
        String folder = getReportFolderRealPath(servletContext, applicationContext);
        folder = !folder.endsWith("/") ? folder + "/" : folder;
        // Optional subfolder, used only if the result stays inside the folder and the file exists.
        // For example, "tenant" gives "/srv/reports/tenant/a.rptdesign", while "../x" normalises
        // outside and is ignored.
        String overridePath = request.getParameter("__overridePath");
        if (!Strings.isNullOrEmpty(overridePath)) {
            overridePath = !overridePath.endsWith("/") ? overridePath + "/" : overridePath;
            String overridedPath = folder + overridePath + reportName;
            if (isInsideFolder(folder, overridedPath) && Files.exists(Paths.get(overridedPath))) {
                return overridedPath;
            }
        }
        
        // The fallback also fails fast when the report name itself escapes the folder, e.g.
        // "../secret".
        return requireInsideFolder(folder, folder + reportName);
    }

    private static boolean isInsideFolder(String folder, String path) {
        // Normalising removes ".." segments, and Path.startsWith compares whole names, so
        // "/srv/reports2" is not inside "/srv/reports".
        Path base = Paths.get(folder).toAbsolutePath().normalize();
        Path resolved = Paths.get(path).toAbsolutePath().normalize();
        return resolved.startsWith(base);
    }

    /**
     * Returns path unchanged or throws SpringBirtException naming both folder and path.
     */
    private static String requireInsideFolder(String folder, String path) {
        if (!isInsideFolder(folder, path)) {
            throw new SpringBirtException("Path is outside of folder " + folder + ": " + path);
        }
        return path;
    }

    private String getReportFolderFilePath(ServletContext servletContext, ApplicationContext applicationContext, String fileName) throws IOException {
        String folder = getReportFolderRealPath(servletContext, applicationContext);
        folder = !folder.endsWith("/") ? folder + "/" : folder;
        return folder + fileName;
    }

    private String getReportFolderRealPath(ServletContext servletContext, ApplicationContext applicationContext) throws IOException {
        String folder;
        // "servlet:reports" maps through getRealPath("reports"); classpath: and file: go to the
        // Spring resource loader; anything else is treated as a file path. Resource.getFile throws
        // IOException when the location is not on the file system, e.g. inside a jar.
        if (reportFolder.startsWith(BirtProperties.REPORT_FOLDER_SERVLET_PREFIX)) {
            folder = servletContext.getRealPath(reportFolder.substring(BirtProperties.REPORT_FOLDER_SERVLET_PREFIX.length(), reportFolder.length()));
        } else if (reportFolder.startsWith(BirtProperties.REPORT_FOLDER_CLASSPATH_PREFIX) || reportFolder.startsWith(BirtProperties.REPORT_FOLDER_FILE_PREFIX)) {
            Resource res = applicationContext.getResource(reportFolder);
            folder = res.getFile().getAbsolutePath();
        } else {
            Resource res = applicationContext.getResource(BirtProperties.REPORT_FOLDER_FILE_PREFIX + reportFolder);
            folder = res.getFile().getAbsolutePath();
        }
        return folder;
    }

    @Override
    public String pathForDocument(ServletContext servletContext, HttpServletRequest request, String documentName) throws Throwable {
        // Unlike report folders, documentsFolder takes no prefix and always goes through
        // getRealPath.
        String folder = servletContext.getRealPath(documentsFolder);
        folder = !folder.endsWith("/") ? folder + "/" : folder;
        return requireInsideFolder(folder, folder + documentName);
    }
    
    @Override
    public String imageDirectory(ServletContext servletContext, HttpServletRequest request, String reportName) {
        // Returned as configured, without resolution.
        return imagesFolder;
    }
    
    @Override
    public String resourceDirectory(ServletContext servletContext, ApplicationContext applicationContext, HttpServletRequest request, String reportName) throws IOException {
        // The resource folder is relative to the report folder; when empty, the result is the
        // report folder itself with a trailing slash.
        return getReportFolderFilePath(servletContext, applicationContext, resourceFolder);
    }

}
