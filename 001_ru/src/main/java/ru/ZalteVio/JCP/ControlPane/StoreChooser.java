/*
 * Opens the certificate chooser over the store views of the given repository view, under its own
 * title.
 */
package ru.ZalteVio.JCP.ControlPane;

import java.awt.Frame;
import java.util.Arrays;
import java.util.Vector;

/**
 * Выбор хранилища ключей из списка хранилищ панели.
 */
class StoreChooser extends CertChooser {

    StoreChooser(Frame frame, PageKeys.RepView repView) {
        super(new Vector(Arrays.asList(repView.getStoreViews())), frame);
        setTitle(resources.getString("storeChooser.title"));
    }
}
