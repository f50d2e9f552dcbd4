package ru.ZalteVio.Install;

import java.io.File;

/**
 * Общие параметры установки: откуда и куда копируются файлы пакетов.
 */
public interface GeneralSettingsInterface {

    /** Папка, где лежат устанавливаемые jar-файлы. */
    File getSourceDir();

    /** Папка, куда устанавливаются jar-файлы. */
    File getTargetDir();

    /** Удалять ли настройки пакета при удалении. */
    boolean isRemoveSettings();

    /** Заменять ли существующие файлы. */
    boolean isForce();
}
