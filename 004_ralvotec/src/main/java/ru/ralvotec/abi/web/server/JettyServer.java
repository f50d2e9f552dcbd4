/*
 * Starts an embedded Jetty server from an XML configuration found on the classpath. The
 * configuration builds the Server, which is then started, and the main thread waits on it until it
 * stops.
 */
package ru.ralvotec.abi.web.server;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.xml.XmlConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JettyServer {

  private static final String CONFIG_FILE_NAME = "abi-jetty.xml";

  private static final Logger log = LoggerFactory.getLogger(JettyServer.class);

  public static void main(String[] args) throws Exception {

    log.info("Starting embedded Jetty Server...");

    Resource configXml = Resource.newSystemResource(CONFIG_FILE_NAME);

    // A missing resource stops startup with an exception instead of starting a server with no
    // configuration.
    if (configXml == null) {
      log.error("Configuration file [{}] not found", CONFIG_FILE_NAME);
      throw new IllegalStateException("Configuration file [" + CONFIG_FILE_NAME + "] not found");
    }
    // The resource's URI, as a file packed inside a jar has no file on disk.
    log.info("Use config: {}", configXml.getURI());

    XmlConfiguration configuration = new XmlConfiguration(configXml.getInputStream());

    // The cast requires the XML's root object to be a Server.
    Server server = (Server) configuration.configure();

    server.start();
    // Blocks the calling thread until the server's threads finish.
    server.join();

  }

}
