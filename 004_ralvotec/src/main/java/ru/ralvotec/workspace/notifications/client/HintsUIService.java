package ru.ralvotec.workspace.notifications.client;

/**
 * Показ всплывающих подсказок средствами интерфейса.
 */
public interface HintsUIService {

    void showHint(Hint hint);
}
