package ru.ZalteVio.JCP.ControlPane;

/**
 * Ответ окна запроса пароля: подтверждён ли ввод и введённый пароль (null - без пароля).
 */
class PasswordResult {
    final boolean confirmed;
    final char[] password;

    PasswordResult(boolean confirmed, char[] password) {
        this.confirmed = confirmed;
        this.password = password;
    }
}
