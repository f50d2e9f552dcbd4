/*
 * Checks that cleaning an entity graph replaces null one-to-many lists with Hibernate's
 * PersistentList, following a bidirectional one-to-one link in both directions.
 */
package ru.ralvotec.data.jpa;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.persistence.OneToMany;
import javax.persistence.OneToOne;

import org.hibernate.collection.internal.PersistentList;
import org.junit.jupiter.api.Test;

/**
 * Null one-to-many collections filled in an entity graph that links back to itself.
 */
class HibernateCollectionsCleanerTest {

  static class Side {
    @OneToOne
    Side other;
    @OneToMany
    List<Side> items;
  }

  @Test
  void bidirectionalOneToOneIsCleaned() {
    Side a = new Side();
    Side b = new Side();
    a.other = b;
    b.other = a;

    // Only a is passed in: b is reached through a.other, and b.other leads back to a, so the walk
    // must stop at the cycle.
    new HibernateCollectionsCleaner().clean(a);

    assertTrue(a.items instanceof PersistentList);
    assertTrue(b.items instanceof PersistentList);
  }
}
