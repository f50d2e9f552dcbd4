/*
 * Hosts a CryptoApplet inside a JFrame, acting as both its AppletStub and its AppletContext. main
 * turns name=value arguments into the parameter map. The constructor attaches the applet to this
 * frame and sizes it from width and height. open shows the window, then calls init and then start.
 * getParameter answers from the map, and the context side behaves like a page that holds this one
 * applet. On close, the window listener clears active and calls stop, then destroy, before
 * EXIT_ON_CLOSE ends the process.
 */
package ru.ralvotec.applet;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Пример: окно, которое делает для аплета {@link CryptoApplet} то же, что делал браузерный модуль Java.
 * Создаёт аплет, передаёт ему параметры страницы через {@link AppletStub} и вызывает init и start.
 * Параметры задаются аргументами вида имя=значение, как в тегах &lt;param&gt; страницы, например
 * SignData=&lt;данные в Base64&gt; debugFolder=/tmp/sign; width и height задают размер аплета.
 */
@SuppressWarnings("removal")
public class CryptoAppletViewer extends JFrame implements AppletStub, AppletContext {
    private static final long serialVersionUID = 1L;

    private final Map<String, String> parameters;
    /**
     * Streams stored with setStream are kept only in this map while the window exists. A second
     * put with the same key replaces the first one.
     */
    private final Map<String, InputStream> streams = new HashMap<String, InputStream>();
    private final Applet applet = new CryptoApplet();
    private final JLabel status = new JLabel(" ");
    /**
     * Set only after init and start have returned, and cleared on close, so isActive reports false
     * while init is running.
     */
    private boolean active;

    public CryptoAppletViewer(Map<String, String> parameters) {
        super("CryptoApplet");
        this.parameters = parameters;
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Cleared first, so isActive already reports false while stop and destroy run.
                active = false;
                applet.stop();
                applet.destroy();
            }
        });
        // The stub must be set before init, because the applet's getParameter and getAppletContext
        // calls go through it.
        applet.setStub(this);
        // A missing width or height defaults to 600 by 400. A value that is not a number throws
        // NumberFormatException here, before the window exists.
        applet.setPreferredSize(new Dimension(Integer.parseInt(parameters.getOrDefault("width", "600")),
                Integer.parseInt(parameters.getOrDefault("height", "400"))));
        add(applet, BorderLayout.CENTER);
        add(status, BorderLayout.SOUTH);
    }

    /** Показывает окно и запускает аплет, как браузер при открытии страницы. */
    public void open() {
        // pack relies on the preferred size set in the constructor. The validate call at the end
        // lays out any components that the applet added during init or start.
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
        applet.init();
        applet.start();
        active = true;
        validate();
    }

    public static void main(String[] args) {
        final Map<String, String> parameters = new HashMap<String, String>();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            // An argument without '=' or one that starts with it, such as x or =1, is dropped.
            // Only the first '=' splits, so a=b=c maps a to b=c, and a repeated name keeps its
            // last value.
            if (eq > 0) {
                parameters.put(arg.substring(0, eq), arg.substring(eq + 1));
            }
        }
        // Building the frame and running the applet's init and start both happen on the Swing
        // event thread.
        SwingUtilities.invokeLater(() -> new CryptoAppletViewer(parameters).open());
    }

    // AppletStub

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public URL getDocumentBase() {
        try {
            // The document base is the current working directory turned into a file URL.
            return new File(".").getAbsoluteFile().toURI().toURL();
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public URL getCodeBase() {
        // The location of the jar file or class directory that CryptoApplet was loaded from.
        return CryptoApplet.class.getProtectionDomain().getCodeSource().getLocation();
    }

    @Override
    public String getParameter(String name) {
        return parameters.get(name);
    }

    @Override
    public AppletContext getAppletContext() {
        return this;
    }

    @Override
    public void appletResize(int width, int height) {
        // Changes only the preferred size and then repacks the frame around it.
        applet.setPreferredSize(new Dimension(width, height));
        pack();
    }

    // AppletContext: страница с одним аплетом

    @Override
    public AudioClip getAudioClip(URL url) {
        return Applet.newAudioClip(url);
    }

    @Override
    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    @Override
    public Applet getApplet(String name) {
        // The applet is found only by the value of its own name parameter. Without that parameter,
        // every lookup returns null.
        return name != null && name.equals(getParameter("name")) ? applet : null;
    }

    @Override
    public java.util.Enumeration<Applet> getApplets() {
        return Collections.enumeration(Collections.singletonList(applet));
    }

    /** Другой страницы, кроме этой, нет: переход не выполняется. */
    @Override
    public void showDocument(URL url) {
        // The URL is only shown as text in the status label under the applet.
        showStatus(url.toString());
    }

    @Override
    public void showDocument(URL url, String target) {
        // target is ignored.
        showDocument(url);
    }

    @Override
    public void showStatus(String text) {
        status.setText(text);
    }

    @Override
    public void setStream(String key, InputStream stream) {
        streams.put(key, stream);
    }

    @Override
    public InputStream getStream(String key) {
        return streams.get(key);
    }

    @Override
    public Iterator<String> getStreamKeys() {
        return streams.keySet().iterator();
    }
}
