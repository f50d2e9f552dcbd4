/*
 * Provides key stores whose containers exist only in memory: each plain MemoryStore builds its own
 * empty ContainerStore, while each numbered subclass passes one static ContainerStore to every
 * instance it creates. All constructors end in the protected constructor, which hands the
 * container store, a fresh TrustStore and the string "MemoryStore" to JCPKeyStore. The TrustStore
 * is created per instance, so certificates added through one numbered store instance are not seen
 * by another, even though containers are.
 */
package ru.ZalteVio.JCP.KeyStore;

/**
 * Хранилище в памяти ("MemoryStore"): контейнеры живут, пока жив объект хранилища.
 * Хранилища MemoryStore0..MemoryStore9 общие: все их экземпляры одного номера видят одни контейнеры.
 */
public class MemoryStore extends JCPKeyStore {

    /**
     * Each call creates a new ContainerStore, so two plain MemoryStore objects never share
     * containers.
     */
    public MemoryStore() {
        this(new ContainerStore(null));
    }

    /**
     * Subclasses pass a shared store here, but the TrustStore is still new for every instance.
     */
    protected MemoryStore(ContainerStore containers) {
        super(containers, new TrustStore(), "MemoryStore");
    }

    public static final class MemoryStore0 extends MemoryStore {
        /**
         * Created once when the class is initialized and shared by every MemoryStore0 instance;
         * each other numbered class follows the same pattern with a store of its own.
         */
        private static final ContainerStore STORE = new ContainerStore(null);

        public MemoryStore0() {
            super(STORE);
        }
    }

    public static final class MemoryStore1 extends MemoryStore {
        private static final ContainerStore STORE = new ContainerStore(null);

        public MemoryStore1() {
            super(STORE);
        }
    }

    public static final class MemoryStore2 extends MemoryStore {
        private static final ContainerStore STORE = new ContainerStore(null);

        public MemoryStore2() {
            super(STORE);
        }
    }

    public static final class MemoryStore3 extends MemoryStore {
        private static final ContainerStore STORE = new ContainerStore(null);

        public MemoryStore3() {
            super(STORE);
        }
    }

    public static final class MemoryStore4 extends MemoryStore {
        private static final ContainerStore STORE = new ContainerStore(null);

        public MemoryStore4() {
            super(STORE);
        }
    }

    public static final class MemoryStore5 extends MemoryStore {
        private static final ContainerStore STORE = new ContainerStore(null);

        public MemoryStore5() {
            super(STORE);
        }
    }

    public static final class MemoryStore6 extends MemoryStore {
        private static final ContainerStore STORE = new ContainerStore(null);

        public MemoryStore6() {
            super(STORE);
        }
    }

    public static final class MemoryStore7 extends MemoryStore {
        private static final ContainerStore STORE = new ContainerStore(null);

        public MemoryStore7() {
            super(STORE);
        }
    }

    public static final class MemoryStore8 extends MemoryStore {
        private static final ContainerStore STORE = new ContainerStore(null);

        public MemoryStore8() {
            super(STORE);
        }
    }

    public static final class MemoryStore9 extends MemoryStore {
        private static final ContainerStore STORE = new ContainerStore(null);

        public MemoryStore9() {
            super(STORE);
        }
    }
}
