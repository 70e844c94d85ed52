package beldetia.formats;

/**
 * Base of the import options of the file formats. Each format's options are built by a builder
 * whose recursive generic lets the chained setters of subclasses return the subclass.
 */
public abstract class GeneralImportOptions {

    protected GeneralImportOptions(Builder<?> builder) {
    }

    public abstract static class Builder<T extends Builder<T>> {

        /** Returns this builder as its most derived type. */
        public abstract T self();

        public abstract GeneralImportOptions build();
    }
}
