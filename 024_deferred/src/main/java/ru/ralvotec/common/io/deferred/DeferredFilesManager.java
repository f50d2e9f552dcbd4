package ru.ralvotec.common.io.deferred;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ralvotec.common.io.deferred.shared.DeferredFileInfo;
import ru.ralvotec.common.io.deferred.shared.DeferredFileNotFoundException;
import ru.ralvotec.common.io.deferred.shared.DeferredFilesException;

/**
 * Class for managing file attachments during interaction with user.<br>
 * Deferred file basic flow is as follows:<ul>
 * <li> User selects file to attach</li>
 * <li> Deferred file manager <b>allocates</b> file on the server and waits when user returns</li>
 * <li> Then user returns from architecture, so file is determined</li>
 * <li> Deferred file manager returns uploaded file information and <b>registers</b> deferred file 
 * in manager session. </li>
 * <li> Then user downloads file and process uploaded file information again
 * <li> When user return is known, deferred file should be deleted in 
 * <code>{@link DeferredFilesManager#unregister(String)}</code> method</li>
 * <li> Then user returns from architecture again and file is <b>unregistered</b></li>
 * <li> It is necessary to <b>disable file removal after user receives file content</b><br>
 * In other way file can be received only once.</li></ul></p> 
 * Method <code>{@link DeferredFilesManager#allocateFile(String, byte[], String)}</code> or 
 * <code>{@link DeferredFilesManager#allocateFile(String, InputStream, String)}</code> 
 * should be used to stored file in working directory.<br> 
 * Returns {@link DeferredFileInfo} object contained the stored file ID.<br> 
 * Method <code>{@link DeferredFilesManager#unregister(String)}</code> should
 * be used to removing stored file from working directory by its ID<br>
 * or file removal managed method <code>unregisterObsoleteFiles()</code>, 
 * which perform file removal by agent.</p>
 * To manage file removal additional info is stored:<ul>
 * <li>Name of file provided by user (usually source file name)</li>
 * <li>Actual file path on server file system</li>
 * <li>File content type</li></ul></br>
 */
public class DeferredFilesManager {
	private static final Logger log = LoggerFactory.getLogger(DeferredFilesManager.class);
	
	/** Stored file details*/
	private final Map<String, DeferredFileInfo> map = new HashMap<>();
	
	private String filePrefixDelimiter 		    = "_";
	private int maxSaveRepeats 				    = 10;
	private String deferredFilesFolderName 		= "ssk-deferred-files";
	private long fileLifetime 				    = 10*60*1000; //10 min
	
	//For files cleanup
	private long cleanupInterval = 60*60*1000; //1h
	private final ScheduledExecutorService gcScheduler = Executors.newScheduledThreadPool(1, new ThreadFactory() {
		public Thread newThread(final Runnable r) {
			return new Thread(r, "SSK-DeferredFilesManager-GC");
		}
	});
	
	/** Main working folder for storing all deferred files*/
	private String workingFolder;

    /**
     * Constructor without parameters.<br>
     * Method <code>{@link DeferredFilesManager#updateWorkingFolderName()} is called fo real
     * working folder definition.</code>
     */
    public DeferredFilesManager(){
    	updateWorkingFolderName();
    }
    
    public synchronized void unregisterAllFiles(){
    	log.debug("Unregister all deffered files..");
    	for(String key : new ArrayList<>(map.keySet()))
    		unregister(key);
    }
	
	public synchronized void unregisterObsoleteFiles(){
		log.debug("Unregister obsolete files..");
		long current = System.currentTimeMillis();
		List<String> toUnregister = new ArrayList<>();
		for(Map.Entry<String, DeferredFileInfo> entry : map.entrySet()){
			DeferredFileInfo info = entry.getValue();
			long created = info.getCreatedTimestamp();
			long age = current - created;
			if(age > fileLifetime){//obsolete
				log.debug("Deferred File [{}] [key={}] is obsolete. Age={} ms", info, entry.getKey(), age);
				toUnregister.add(entry.getKey());
			}
		}
		for(String key : toUnregister)
			unregister(key);
	}

    /**
     * Remove stored file from working directory by its ID.
     * @param id Deferred file ID that created while storing file in working directory
     */
    public synchronized void unregister(String id){
        log.debug("Unregister deferred file [{}]", id);
        if(!map.containsKey(id)){
            log.warn("Deferred file with id [{}] not registered", id);
            return;
        }
        String path = map.get(id).getSystemId();
        File file = new File(path);
        if(!file.delete()){
            log.warn("Registered deferred file [{}] [{}] cannot be deleted, but file will be unregistered in manager anyway", id, path);
        }
        map.remove(id);
    }

    /**
     * Saving received from user file in working directory and file details into RAM
     * @param name Name of file provided by user (usually source file name)
     * @param content Binary file content
     * @param contentType Content-Type (can be used for providing info to browser at download)
     * @return Populated {@link DeferredFileInfo}
     * @throws IOException
     */
    public DeferredFileInfo allocateFile(String name, byte[] content, String contentType) throws IOException {
        return allocateFile(name, new ByteArrayInputStream(content), contentType);
    }

    /**
     * Saving stored user file in working directory and file details into RAM
     * @param name Name of file provided by user (usually source file name)
     * @param content InputStream with file content
     * @param contentType Content-Type (can be used for providing info to browser at download)
     * @return Populated <code>{@link DeferredFileInfo}</code>
     * @throws IOException
     */
    public DeferredFileInfo allocateFile(String name, InputStream content, String contentType) throws IOException {

        log.debug("Register deferred file [{}]", name);
        if(name == null || name.isEmpty()){
            throw new IllegalArgumentException("Deferred file name can not be null or empty");
        }

        File workingFolderFile = new File(workingFolder);
        if(!workingFolderFile.exists()){
            log.debug("Working folder [{}] doesn't exist. Create new one...", workingFolderFile.getAbsolutePath());
            if( !workingFolderFile.mkdirs()) {
                log.error("Working folder [{}] cannot be created", workingFolderFile.getAbsolutePath());
                throw new IOException("Working folder ["+workingFolderFile.getAbsolutePath()+"] cannot be created");
            }
        }

        String key = createKey();
        String path = getResultPath(key + filePrefixDelimiter + FilenameUtils.getName(name));

        log.debug("Registering deffered file path [{}]", path);

        File file = new File(path);
        File parentFolder = file.getCanonicalFile().getParentFile();
        if (parentFolder == null || !parentFolder.equals(workingFolderFile.getCanonicalFile()))
            throw new DeferredFilesException("Cannot create Deferred file for [" + name + "]");
        int count = 1;
        if (file.exists()) {
            log.debug("Deferred file [{}] already exists. Trying to use another file name...", path);
            if (count >= maxSaveRepeats)
                throw new DeferredFilesException("Cannot create Deferred file for [" + name + "]");
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            IOUtils.copy(content, fos);
        } finally {
            if (fos != null) {
                fos.close();
            }
        }

        DeferredFileInfo deferredFileInfo = new DeferredFileInfo(key, name, path, contentType);
        synchronized (this) {
            map.put(key, deferredFileInfo);
        }
        log.debug("Registered Deferred file id [{}]", key);
        return deferredFileInfo;
    }

    public void cleanup(){
    	log.debug("Cleanup deffered files manager...");
    	log.debug("Stoping GC...");
    	gcScheduler.shutdown();
    	log.debug("Deferred files manager GC thread stopped...");
    }

    public synchronized byte[] getContent(String id) throws IOException, DeferredFileNotFoundException{
        try(InputStream in = getContentStream(id)) {
            return IOUtils.toByteArray(in);
        }
    }

    public synchronized InputStream getContentStream(String id) throws IOException, DeferredFileNotFoundException{

        log.debug("Get deferred file [{}] content", id);

        if(!map.containsKey(id))
            throw new DeferredFileNotFoundException("Deferred file with id ["+id+"] not registered");
        DeferredFileInfo info = map.get(id);

        log.debug("Deferred file [{}] path = [{}]", id, info.getSystemId());

        return new FileInputStream(info.getSystemId());
    }

    public synchronized File getFile(DeferredFileInfo info){
    	return new File(info.getSystemId());
    }

    public synchronized DeferredFileInfo getDeferredFileInfo(String id){
        log.debug("Get deferred file [{}] info", id);
        return map.get(id);
    }
    
    public void start(){
    	checkWorkingFolderAccessibility();
    	unregisterAllFiles();
    	cleanupWorkingFolder();
    	gcScheduler.scheduleWithFixedDelay(new GarbageCollectorTask(), cleanupInterval, cleanupInterval, TimeUnit.MILLISECONDS);
    }

    public void setFilePrefixDelimiter(String filePrefixDelimiter) {
		this.filePrefixDelimiter = filePrefixDelimiter;
	}

	public void setCleanupInterval(long cleanupInterval) {
		this.cleanupInterval = cleanupInterval;
	}

	public void setDeferredFilesFolderName(String deferredFilesFolderName) {
		this.deferredFilesFolderName = deferredFilesFolderName;
		updateWorkingFolderName();
	}

	public void setFileLifetime(long fileLifetime) {
		this.fileLifetime = fileLifetime;
	}

	public void setMaxSaveRepeats(int maxSaveRepeats) {
		this.maxSaveRepeats = maxSaveRepeats;
	}

    public String getWorkingFolder() {
        return workingFolder;
    }

    /**
     * *Main working folder for storing all deferred files*
     */
    private void updateWorkingFolderName(){
        workingFolder = System.getProperty("java.io.tmpdir");
        if(!workingFolder.endsWith(File.separator))
        	workingFolder += File.separator;
        workingFolder += deferredFilesFolderName;
    }

    private void cleanupWorkingFolder(){
    	File folder = new File(workingFolder);
    	log.debug("Cleanup working folder [{}]", folder.getAbsolutePath());
    	if(!folder.exists()){
    		log.debug("Working folder [{}] doesn't exist. Nothing to cleanup", folder.getAbsolutePath());
    		return;
    	}
    	
    	try {
			FileUtils.cleanDirectory(folder);
		} catch (IOException e) {
			log.warn("Error cleaning up working folder ["+folder.getAbsolutePath()+"]", e);
		}
    }

	private String createKey(){
		return String.valueOf(UUID.randomUUID());
	}

    private String getResultPath(String fileName){
        if(!workingFolder.endsWith(File.separator))
            workingFolder += File.separator;
        return workingFolder + fileName;
    }
    
    private void checkWorkingFolderAccessibility(){
        try {
			DeferredFileInfo allocatedFile = allocateFile("_checkWorkingFolderAccessibility", new byte[]{1}, "application/octet-stream");
			unregister(allocatedFile.getId());
		} catch (IOException e) {
			throw new DeferredFilesException("Error occured while checking working folder for deferred files", e);
		}
    }
    
    
    /**
     ***************************** Private classes *****************************
     */
    private class GarbageCollectorTask implements Runnable {

		@Override
		public void run() {
			try {
				unregisterObsoleteFiles();
			} catch (Exception e) {
				log.warn("Error occured while unregistering obsolete file", e);
			}
		}
	}

}
