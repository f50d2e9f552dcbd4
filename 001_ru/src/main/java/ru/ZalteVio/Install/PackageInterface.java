package ru.ZalteVio.Install;

import java.util.BitSet;

/**
 * Устанавливаемый пакет.
 */
public interface PackageInterface {

    /** Краткое имя пакета. */
    String nickname();

    /**
     * Разбор аргументов пакета.
     * @param argv аргументы командной строки
     * @param newFileNameList имена устанавливаемых файлов
     * @param defaultArgs аргументы, уже разобранные установщиком (по номерам в argv)
     * @param newSettings общие параметры установки
     */
    void parseArgs(String[] argv, String[] newFileNameList, BitSet defaultArgs,
                   GeneralSettingsInterface newSettings) throws ArgumentException;

    void install() throws Exception;

    void uninstall() throws Exception;

    /** Собственные ключи пакета. */
    String[] options();

    /** Описания собственных ключей пакета. */
    String[] optionsAnnotation();

    /** Пакеты (через запятую), которые должны быть установлены раньше. */
    String depends();
}
