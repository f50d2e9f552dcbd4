package ru.ralvotec.abi.modules.stimate.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix=ConfigProperties.PREFIX, ignoreUnknownFields = true)
public class ConfigProperties {
	/**
	 * Prefix for binding; ignoreUnknownFields lets extra keys under it pass without failing
	 * startup.
	 */
	protected static final String PREFIX = "stimate.config";
	
	/**
	 * Nested group bound from the "stimate.config.vcs.*" keys; holds the Mercurial settings.
	 */
	public static class VCS {
		/**
		 * Директория с исходниками платформы, в которой лежит .hg 
		 */
		private String hgDirectory;
		/**
		 * Путь (директория + имя файла) к файлу hgrc (^ см. общую конфигурацию Mercurial)
		 */
		private String hgrc;
		/**
		 * Директория с исходниками платформы, в которой лежит .hg
		 */
		public String getHgDirectory() {
			return hgDirectory;
		}
		public void setHgDirectory(String hgDirectory) {
			this.hgDirectory = hgDirectory;
		}
		/**
		 * Путь (директория + имя файла) к файлу hgrc (^ см. общую конфигурацию Mercurial)
		 */
		public String getHgrc() {
			return hgrc;
		}
		public void setHgrc(String hgrc) {
			this.hgrc = hgrc;
		}
	}
	
	/**
	 * Created eagerly so getVcs() is never null, even when no vcs keys are set.
	 */
	private VCS vcs = new VCS();
	
	/**
	 * Stays null unless "stimate.config.restart-stim-web-script" (or the relaxed-binding form) is
	 * set.
	 */
	private String restartStimWebScript;
	
	/**
	 * адрес для подключения отладчика по протоколу ABL debug
	 */
	private String ablDebugConnectionAddress;

	public VCS getVcs() {
		return vcs;
	}
	
	public void setVcs(VCS vcs) {
		this.vcs = vcs;
	}

	public String getRestartStimWebScript() {
		return restartStimWebScript;
	}

	public void setRestartStimWebScript(String restartStimWebScript) {
		this.restartStimWebScript = restartStimWebScript;
	}

	public String getAblDebugConnectionAddress() {
		return ablDebugConnectionAddress;
	}

	public void setAblDebugConnectionAddress(String ablDebugConnectionAddress) {
		this.ablDebugConnectionAddress = ablDebugConnectionAddress;
	}
	
}
