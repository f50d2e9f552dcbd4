/*
 * Combines delegate checkers: an object is supported when any delegate supports it, and is
 * accessible unless a delegate that supports it denies access.
 */
package ru.ralvotec.abi.modules.security.shared;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;

import java.util.List;

import javax.annotation.Nonnull;

public class ObjectAccessCheckerComposite implements ObjectAccessChecker {

    private final List<ObjectAccessChecker> checkers;

    public ObjectAccessCheckerComposite(List<ObjectAccessChecker> checkers) {
        this.checkers = checkers;
    }


    @Override
    public boolean supports(final Object object) {
        return Iterables.tryFind(checkers, checker -> checker.supports(object)).isPresent();
    }

    @Override
    public boolean isAccessible(@Nonnull final Object object) {
        // Delegates that do not support the object are skipped, so an empty list, or one with no
        // supporting delegate, yields true.
        return !FluentIterable.from(checkers).firstMatch(checker -> checker.supports(object) && !checker.isAccessible(object)).isPresent();
    }


}
