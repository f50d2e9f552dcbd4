/*
 * Builds the DeferredFilesManager bean from the bound DeferredFilesConfigurationProperties and has
 * the Spring container call start after creation and cleanup on shutdown.
 */
package ru.ralvotec.common.io.deferred;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DeferredFilesManagerConfig {
	
	@Bean(initMethod="start", destroyMethod="cleanup")
	public DeferredFilesManager deferredFilesManager(DeferredFilesConfigurationProperties properties){
		DeferredFilesManager bean = new DeferredFilesManager();
		bean.setCleanupInterval(properties.getCleanupInterval());
		// Setting the folder name also recomputes the working folder path under java.io.tmpdir, so
		// the order of these setters does not matter.
		bean.setDeferredFilesFolderName(properties.getWorkingDir());
		bean.setFileLifetime(properties.getFileLifetime());
		bean.setFilePrefixDelimiter(properties.getFilePrefixDelimiter());
		bean.setMaxSaveRepeats(properties.getMaxSaveRepeats());
		
		return bean;
	}
	
	@Bean
	DeferredFilesConfigurationProperties deferredFilesConfigurationProperties(){
		return new DeferredFilesConfigurationProperties();
	}
}
