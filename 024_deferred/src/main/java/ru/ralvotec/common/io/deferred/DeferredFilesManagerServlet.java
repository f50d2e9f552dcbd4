/*
 * Serves deferred files over HTTP. A multipart POST stores each uploaded file part through the
 * DeferredFilesManager bean and answers with a plain text body of "OK:" plus the new id. A GET
 * takes the id from the part of the request URI after "/deferredFiles/" and writes back the stored
 * bytes with the stored content type. Error answers carry an "ERROR:" prefix, with status 400 for
 * a missing or unknown id and 500 for upload failures. The manager is looked up with getBean on
 * each request, while the injected configuration properties supply the upload size limit and the
 * remove-on-access rule.
 */
package ru.ralvotec.common.io.deferred;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;

import ru.ralvotec.common.i18n.Messages;
import ru.ralvotec.common.i18n.MessagesUtils;
import ru.ralvotec.common.io.deferred.shared.DeferredFileInfo;
import ru.ralvotec.common.spring.web.ApplicationContextAwaredServlet;

/**
 * Servlet for managing file attachments during interaction with user.<br>
 * Basically servlet contains two methods:<ul>
 * <li><b>POST</b> - to receive file from application client, uploading it to server
 * in working temp folder, then providing information about uploaded file to client</li>
 * <li><b>GET</b> - to download file by its ID</li></ul></p>
 *
 * Codes of error:<ul>
 * <li>400 Bad request</li>
 * <li>500 Internal server error</li></ul></p>
 * 
 * Maximum file upload size is defined in property 
 *            <code>{@link DeferredFilesConfigurationProperties#PROP_MAX_UPLOAD_SIZE}</code>.<br>
 * So if uploading file is too big, servlet response error with type 
 * <code>{@link FileUploadBase.FileSizeLimitExceededException}</code><br>
 * with maximum file size message can be provided to client. 
 *
 */
public class DeferredFilesManagerServlet extends ApplicationContextAwaredServlet {

	private static final long serialVersionUID = 1L;
	
	private static final Logger log = LoggerFactory.getLogger(DeferredFilesManagerServlet.class);
	private static final Messages MESSAGES = MessagesUtils.getMessages(DeferredFilesManager.class, "deferredFiles");

	@Autowired
	private DeferredFilesConfigurationProperties properties;
	
	public DeferredFilesManagerServlet(){
	}

	@Override
	public String getServletInfo() {
		return "Deferred files manager servlet";
	}
	
	/**
	 * Sets the stored content type and, when downloadable, an attachment Content-Disposition whose
	 * file name is the UTF-8 bytes of the stored name reread as ISO-8859-1, so each byte passes
	 * through as one header character; write failures are logged, not thrown.
	 */
	private void writeResponse(HttpServletResponse resp, byte[] content, DeferredFileInfo info, boolean downloadable){
		OutputStream out = null;
		InputStream in = null;
		String contentType = info.getContentType();
		
		resp.setCharacterEncoding("utf-8");		
		resp.setContentType(contentType);
		
		/** Setting file name to download */
		if(downloadable){
			try {
				resp.addHeader("Content-Disposition", "attachment; filename=\""
						+ new String(info.getName().getBytes("utf-8"), "ISO-8859-1") + "\"");
			} catch (UnsupportedEncodingException e) {
				resp.addHeader("Content-Disposition", "attachment; filename=\""+info.getName()+"\"");
			}
		}
		
		// The length comes from the whole in-memory array, which getContent has fully read before
		// this call.
		resp.setContentLength(content.length);
		
		try {
			out = resp.getOutputStream();
			out.write(content);
		} catch (IOException e) {
			log.error("Writing resource to response error", e);
		} finally{
			try {
				if(in != null){
					in.close();
					out.close();
				}
			} catch (IOException e) {
				log.error("Closing streams error on writing resource to response", e);
			}
		}
	}
	
	/**
	 * The status has to be set before anything is written, because writeResponse flushes the
	 * buffer and so commits the response.
	 */
	private void writeResponseError(HttpServletResponse response, String errorText, int code) {
		response.setStatus(code);
		writeResponse(response, "ERROR:"+errorText);
	}
	
	private void writeResponse(HttpServletResponse response, String responseText) {
		try {
			if(log.isDebugEnabled())
				log.debug("Writing response ["+responseText+"]");
			
			response.getOutputStream().write(responseText.getBytes("utf-8"));
			response.flushBuffer();
		} catch (IOException e) {
			log.error("Writing response error", e);
		}
	}
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Example: /app/deferredFiles/abc gives the key abc; with no marker in the URI, the whole
		// URI becomes the key.
		String[] uriParts = req.getRequestURI().split("/deferredFiles/");
		String key = uriParts[uriParts.length - 1];
		
		// Only the exact value "false" changes either flag: remove=false keeps the file even under
		// remove-on-access, and downloadable=false leaves out the attachment header.
		boolean doNotRemove = "false".equals(req.getParameter("remove"));
		boolean downloadable = !"false".equals(req.getParameter("downloadable"));
		
		if(log.isDebugEnabled())
			log.debug("Downloading deffered file with id: "+key);
		
		if(key == null || key.isEmpty())
			writeResponseError(resp, "Empty deferred file id", HttpServletResponse.SC_BAD_REQUEST);
		else {

			DeferredFilesManager manager = getBean(DeferredFilesManager.class);
			// The finally block runs even when the id is unknown or reading fails, so with
			// remove-on-access every access attempt unregisters the id; unregister only logs a
			// warning for an id that is not registered.
			try {
				// The info is checked first so that an unknown id gives a 400 answer instead of
				// the DeferredFileNotFoundException that getContent would throw.
				DeferredFileInfo info = manager.getDeferredFileInfo(key);
				if(info == null){
					writeResponseError(resp, "Deferred file ["+key+"] details not found on server", HttpServletResponse.SC_BAD_REQUEST);
					return;
				}

				byte[] content = manager.getContent(key);
				writeResponse(resp, content, info, downloadable);
			} finally {
				/* Set this parameter to remove file on each access */
				if(properties.isRemoveOnAccess() && !doNotRemove)
					manager.unregister(key);	
			}
		}
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if (log.isDebugEnabled())
			log.debug("Process upload POST request...");
		// check if request contains multipart/form-data
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);
		// Stays empty for a non-multipart request, so such a request gets an empty body with the
		// default status.
		String responseText = "";
		response.setContentType("text/html; charset=UTF-8");

		if (isMultipart) {
			if (log.isDebugEnabled())
				log.debug("Request contains multipart content");
			// Create a factory for disk-based file items
			FileItemFactory factory = new DiskFileItemFactory();

			// Create a new file upload handler
			ServletFileUpload upload = new ServletFileUpload(factory);
			// A part above this size makes parseRequest throw FileSizeLimitExceededException,
			// handled below with a message giving the limit in megabytes; -1 means no limit.
			upload.setFileSizeMax(properties.getMaxUploadSize());
				
			try {
				// Parse the request
				List<FileItem> items = upload.parseRequest(request);
				// A fileName request parameter, when given, names every stored part; otherwise the
				// first file part's own name is taken and, because filename is then no longer
				// null, reused for any later parts.
				String filename = request.getParameter("fileName");

				// Process the uploaded items
				Iterator<FileItem> iter = items.iterator();
				while (iter.hasNext()) {
					FileItem item = iter.next();

					if (!item.isFormField()) {
						String filepath = item.getName();
						// getName keeps only the last segment when the part's name contains path
						// separators.
						File uploadedFile = new File(filepath);
						if(filename == null)
							filename = uploadedFile.getName();

						if (log.isDebugEnabled())
							log.debug("Process request file item [" + filepath + "]");
						// process only files upload
						InputStream is = item.getInputStream();
						try {
							DeferredFilesManager manager = getBean(DeferredFilesManager.class);
							// Each part is read fully into memory before storing, and the empty
							// content type is what GET later sets on its reply; with several file
							// parts only the last id reaches responseText.
							DeferredFileInfo info = manager.allocateFile(filename, IOUtils.toByteArray(is), "");
							responseText = "OK:" + info.getId();
						} finally {
							is.close();
						}
					}
				}
			} catch (FileUploadBase.FileSizeLimitExceededException e) {
				log.error("File upload error", e);
				// Example: the default limit of 5242880 bytes divided by 1048576 gives 5.0, the
				// number passed to the message.
				responseText = "ERROR:" + MESSAGES.get("error.fileSizeLimitExceeded", properties.getMaxUploadSize()/(1024f*1024f));
				prepairError(response);
			} catch (FileUploadException e) {
				log.error("File upload error", e);
				responseText = "ERROR:" + e.getMessage();
				prepairError(response);
			} catch (FileNotFoundException e) {
				log.error("Uploaded file cannot be found", e);
				responseText = "ERROR:" + e.getMessage();
				prepairError(response);
			} catch (IOException e) {
				log.error("Uploaded file write error", e);
				responseText = "ERROR:" + e.getMessage();
				prepairError(response);
			}
		}

		try {
			if (log.isDebugEnabled())
				log.debug("Writing response [" + responseText + "]");
			response.getOutputStream().write(responseText.getBytes("utf-8"));
			response.flushBuffer();
		} catch (IOException e) {
			log.error("Writing response error", e);
		}
		
		if (log.isDebugEnabled())
			log.debug("Finishing file upload");
	}

	/**
	 * Marks the reply as a 500 and asks the client to close the connection; the ERROR text is
	 * still written afterwards as the body.
	 */
	private void prepairError(HttpServletResponse response) {
		response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());  
		response.addHeader("Connection", "close");
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		
		log.info("Initializing Deferred Files servlet...");
		
		int maxUploadFileSize = properties.getMaxUploadSize(); 
		// A value of -1 is logged as UNLIMITED.
		log.info("Max upload file size: {}", maxUploadFileSize!=-1 ? maxUploadFileSize : "UNLIMITED" );
	}
}
