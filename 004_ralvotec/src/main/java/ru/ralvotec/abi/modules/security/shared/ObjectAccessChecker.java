package ru.ralvotec.abi.modules.security.shared;

import javax.annotation.Nonnull;

/**
 * Проверка прав доступа к объекту.
 * На входе <code>null</code> проверку проходить не должен.
 */
public interface ObjectAccessChecker {

    /**
     * Результат выполнения этого метода не должен меняться в зависимости от текущего пользователя.
     * Прет выполнении проверки поддержки для конкретной проверки в методе {@link #isAccessible(Object)}
     * возвращается <code>true</code>
     */
    boolean supports(@Nonnull Object object);

    /**
     * Returns true when the caller may access the object; the composite asks this only of checkers
     * whose supports returned true for the same object.
     */
    boolean isAccessible(@Nonnull Object object);


}
