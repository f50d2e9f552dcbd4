/*
 * Holds the application's icons as shared constants, each loaded once when the class initializes
 * from a GIF file beside this class on the classpath.
 */
package ru.ZalteVio.JCP.ControlPane.images;

import javax.swing.ImageIcon;

public class IconsChooser {

/**
 * Class.getResource resolves each name relative to this class's package. It returns null for an
 * absent file, and the ImageIcon URL constructor then throws, so every listed file must be present
 * or class initialization fails.
 */
public static final ImageIcon CONTAINER_ICON = new ImageIcon(IconsChooser.class.getResource("cont_16.gif"));
public static final ImageIcon ROOT_ICON = new ImageIcon(IconsChooser.class.getResource("rdr_16.gif"));
public static final ImageIcon SOME_STORE_ICON = new ImageIcon(IconsChooser.class.getResource("pcsc_16.gif"));
public static final ImageIcon HDIMAGE_STORE_ICON = new ImageIcon(IconsChooser.class.getResource("hdimage_16.gif"));
public static final ImageIcon FAT12_STORE_ICON = new ImageIcon(IconsChooser.class.getResource("fat12_16.gif"));
public static final ImageIcon GOOD_CER_ICON = new ImageIcon(IconsChooser.class.getResource("cert_16.gif"));
public static final ImageIcon BAD_CER_ICON = new ImageIcon(IconsChooser.class.getResource("certbad_16.gif"));
public static final ImageIcon UNKN_CER_ICON = new ImageIcon(IconsChooser.class.getResource("certunkn_16.gif"));
/**
 * Constants with LARGE in the name load files ending in _32, while the plain ones load the _16
 * files.
 */
public static final ImageIcon GOOD_LARGE_CER_ICON = new ImageIcon(IconsChooser.class.getResource("cert_32.gif"));
public static final ImageIcon BAD_LARGE_CER_ICON = new ImageIcon(IconsChooser.class.getResource("certbad_32.gif"));
public static final ImageIcon UNKN_LARGE_CER_ICON = new ImageIcon(IconsChooser.class.getResource("certunkn_32.gif"));
public static final ImageIcon CERTIFICATES_ICON = new ImageIcon(IconsChooser.class.getResource("certs_16.gif"));
public static final ImageIcon CERTIFICATES_LARGE_ICON = new ImageIcon(IconsChooser.class.getResource("certs_32.gif"));
public static final ImageIcon KEY_ICON = new ImageIcon(IconsChooser.class.getResource("key_16.gif"));
public static final ImageIcon ERROR_ICON = new ImageIcon(IconsChooser.class.getResource("error_16.gif"));
public static final ImageIcon ERROR_LARGE_ICON = new ImageIcon(IconsChooser.class.getResource("error_32.gif"));
public static final ImageIcon DELETED_ICON = new ImageIcon(IconsChooser.class.getResource("deleted_16.gif"));
public static final ImageIcon OK_ICON = new ImageIcon(IconsChooser.class.getResource("ok_16.gif"));
public static final ImageIcon OK_LARGE_ICON = new ImageIcon(IconsChooser.class.getResource("ok_32.gif"));
public static final ImageIcon QUEST_ICON = new ImageIcon(IconsChooser.class.getResource("quest_16.gif"));
public static final ImageIcon QUEST_LARGE_ICON = new ImageIcon(IconsChooser.class.getResource("quest_32.gif"));
public static final ImageIcon INFO_ICON = new ImageIcon(IconsChooser.class.getResource("info_16.gif"));
public static final ImageIcon INFO_LARGE_ICON = new ImageIcon(IconsChooser.class.getResource("info_32.gif"));
public static final ImageIcon WARN_ICON = new ImageIcon(IconsChooser.class.getResource("warn_16.gif"));
public static final ImageIcon WARN_LARGE_ICON = new ImageIcon(IconsChooser.class.getResource("warn_32.gif"));
/**
 * The two logo icons instead use keylarge.gif and keysmall.gif.
 */
public static final ImageIcon LOGOTIP_LARGE_ICON = new ImageIcon(IconsChooser.class.getResource("keylarge.gif"));
public static final ImageIcon LOGOTIP_SMALL_ICON = new ImageIcon(IconsChooser.class.getResource("keysmall.gif"));
public static final ImageIcon CRITICALEXTENSION_ICON = new ImageIcon(IconsChooser.class.getResource("ext_crit_16.gif"));
public static final ImageIcon NONCRITICALEXTENSION_ICON = new ImageIcon(IconsChooser.class.getResource("ext_noncrit_16.gif"));
public static final ImageIcon CS_ICON = new ImageIcon(IconsChooser.class.getResource("cs_16.gif"));

/**
 * The private constructor prevents instances; the class only serves its static constants.
 */
private IconsChooser() {}

}
