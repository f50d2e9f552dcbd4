/*
 * Builds the Maven remote repository used to look up updates. The repository group path is chosen
 * from the updates channel, and the JRE proxy is applied when one is configured.
 */
package ru.ralvotec.workspace.updater.services;

import com.google.common.base.Preconditions;

import org.eclipse.aether.repository.Proxy;
import org.eclipse.aether.repository.RemoteRepository;
import org.eclipse.aether.util.repository.JreProxySelector;

import ru.ralvotec.workspace.updater.model.UpdatesChannel;

public class MavenRemoteRepostoriesFactory {
	private String mavenRepoUrl;

	public MavenRemoteRepostoriesFactory(String mavenBaseUrl, UpdatesChannel channel) {
		Preconditions.checkNotNull(mavenBaseUrl);
		Preconditions.checkNotNull(channel);

		mavenRepoUrl = mavenBaseUrl;
		// Ensures there is exactly one slash before the group path. A base of x becomes
		// x/content/groups/, then Dev appends public/ and Prod appends distribution/.
		if (!mavenRepoUrl.endsWith("/"))
			mavenRepoUrl += "/";
		mavenRepoUrl += "content/groups/";
		switch (channel) {
		case Prod:
			mavenRepoUrl += "distribution/";
			break;
		case Dev:
			mavenRepoUrl += "public/";
			break;
		// Any other channel keeps the bare groups path.
		default:
			break;
		}
	}

	public RemoteRepository createRemoteRepository() {
		RemoteRepository repository = new RemoteRepository.Builder("nexus", "default", mavenRepoUrl).build();

		// The proxy comes from the JRE's proxy settings. A second repository is built because
		// RemoteRepository is changed only through its Builder.
		Proxy proxy = new JreProxySelector().getProxy(repository);
		if (proxy != null) {
			repository = new RemoteRepository.Builder(repository).setProxy(proxy).build();
		}
		return repository;
	}
	
}
