package entry;

/**
 * Named entries addressed by package, section and name.
 */
public final class Entries {

    private Entries() {
    }

    /**
     * One entry's address; value is the entry's content once set.
     */
    public static final class Entry<T> {
        public final String pack;
        public final String section;
        public final String name;
        private T value;

        public Entry(String pack, String section, String name) {
            this.pack = pack;
            this.section = section;
            this.name = name;
        }

        public T getValue() {
            return value;
        }

        public void setValue(T value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return pack + "/" + section + "/" + name;
        }
    }
}
