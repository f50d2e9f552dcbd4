/*
 * Contract for resolving, per request and report, the URLs and file locations a report view needs:
 * image and base URLs, the report design path, image and resource directories, and stored document
 * paths.
 */
package ru.ralvotec.birt.spring.core;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.springframework.context.ApplicationContext;

public interface BirtViewResourcePathCallback {
    
    public String baseImageUrl(ServletContext servletContext, HttpServletRequest request, String reportName) throws Throwable;
    
    public String baseUrl(ServletContext servletContext, HttpServletRequest request, String reportName) throws Throwable;
    
	public String pathForReport(ServletContext servletContext, ApplicationContext applicationContext, HttpServletRequest request, String reportName) throws Throwable;
	
	/**
	 * The only member declaring no checked exception; the others may throw IOException or any
	 * Throwable.
	 */
	public String imageDirectory(ServletContext servletContext, HttpServletRequest request, String reportName);
	
	public String resourceDirectory(ServletContext servletContext, ApplicationContext applicationContext, HttpServletRequest request, String reportName) throws IOException;

    public String pathForDocument(ServletContext servletContext, HttpServletRequest request, String documentName) throws Throwable;
	
}
