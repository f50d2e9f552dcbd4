/*
 * Checks that a function throwing inside map fails only the mapped future: the
 * NumberFormatException from parsing reaches its failure listener, and a success listener added to
 * the source afterwards still runs.
 */
package ru.ralvotec.common.gwt.shared.future;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

/**
 * Completion of futures derived with map (FutureImpl).
 */
class FutureImplTest {

  @Test
  void mapFailsWhenFunctionThrows() {
    FutureImpl<String> source = new FutureImpl<>();
    AtomicReference<Throwable> failure = new AtomicReference<>();
    AtomicBoolean laterListenerRan = new AtomicBoolean();
    source.map(Integer::parseInt).failure(failure::set);
    // It is added after the mapped future, so its running shows that the function's exception
    // stayed inside the mapped future.
    source.success(value -> laterListenerRan.set(true));

    source.completeWithSuccess("not a number");

    assertTrue(failure.get() instanceof NumberFormatException);
    assertTrue(laterListenerRan.get());
  }
}
