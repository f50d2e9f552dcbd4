/*
 * Wraps an OpenSAML resource chosen from a path string, so configuration can point at metadata
 * either on the classpath or on disk. Every Resource method forwards unchanged to that chosen
 * resource.
 */
package ru.ralvotec.abi.modules.security.saml.services.impl;

import com.google.common.base.Preconditions;

import java.io.InputStream;

import javax.annotation.Nonnull;

import org.joda.time.DateTime;
import org.opensaml.util.resource.ClasspathResource;
import org.opensaml.util.resource.FilesystemResource;
import org.opensaml.util.resource.Resource;
import org.opensaml.util.resource.ResourceException;

public class SamlResourceDelegate implements Resource {
    private static final String CLASSPATH_PREFIX = "classpath:";
    private final Resource delegate;

    /**
     * A null path fails at once with NullPointerException. A path like classpath:saml/idp.xml
     * becomes a classpath resource for saml/idp.xml with the prefix stripped, and any other string
     * is taken as a filesystem path.
     */
    public SamlResourceDelegate(@Nonnull String path) throws ResourceException {
        Preconditions.checkNotNull(path);

        if (path.startsWith(CLASSPATH_PREFIX)) {
            this.delegate = new ClasspathResource(path.substring(CLASSPATH_PREFIX.length()));
        } else {
            this.delegate = new FilesystemResource(path);
        }
    }

    @Override
    public String getLocation() {
        return this.delegate.getLocation();
    }

    @Override
    public boolean exists() throws ResourceException {
        return this.delegate.exists();
    }

    @Override
    public InputStream getInputStream() throws ResourceException {
        return this.delegate.getInputStream();
    }

    @Override
    public DateTime getLastModifiedTime() throws ResourceException {
        return this.delegate.getLastModifiedTime();
    }

}
