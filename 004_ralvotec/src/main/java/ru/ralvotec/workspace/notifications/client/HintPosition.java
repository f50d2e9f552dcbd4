package ru.ralvotec.workspace.notifications.client;

/**
 * Угол окна, в котором показывается подсказка.
 */
public enum HintPosition {
    TopRight,
    TopLetf,
    BottomLetf,
    BottomRight
}
