package beldetia.marvin.io.formats.pdb;

import beldetia.formats.GeneralImportOptions;
import beldetia.formats.ImportFormat;
import beldetia.formats.ImportOption;

@ImportFormat(name = "pdb")
public class PDBImportOptions extends GeneralImportOptions {

    /**
     * Enum for controlling the behavior of the hydrogenize operation after importing a molecule
     * from a <code>pdb</code> file.
     */
    public static enum HydrogenizeOption {
        /** The value with which the hydrogenize behaviour will be the default one. */
        DEFAULT(""),
        /** To explicitly add hydrogen-s to the molecule. Corresponds to the <code>H</code> option. */
        EXPLICITIZE("H"),
        /** To remove all the hydrogen-s from the molecule. Corresponds to the <code>"-H"</code> option. */
        IMPLICITIZE("-H");

        private final String label;

        @Override
        public String toString() {
            // Returns the option label rather than the constant name, e.g. "-H" for IMPLICITIZE.
            return label;
        }

        private HydrogenizeOption(String label) {
            this.label = label;
        }
    }

    /**
     * Class for constructing a new instance of <code>PDBImportOptions</code>
     * using one of its descendants.
     *
     * @see PDBImportOptions#PDBImportOptions(AbstractBuilder)
     */
    public static abstract class AbstractBuilder<T extends AbstractBuilder<T>>
                extends GeneralImportOptions.Builder<T> {

        /**
         * Field initializers are the defaults used when a setter is never called.
         */
        private boolean omitCONECT = false;
        private boolean ignoreBondTypes = false;
        private HydrogenizeOption hydrogenizeOption = HydrogenizeOption.DEFAULT;

        public T omitCONECT(boolean omitCONECT) {
            this.omitCONECT = omitCONECT;
            return self();
        }

        public T ignoreBondTypes(boolean ignoreBondTypes) {
            this.ignoreBondTypes = ignoreBondTypes;
            return self();
        }

        /**
         * Stores the value without a null check, so null is kept and later returned by
         * getExplicitHydrogenOption.
         */
        public T explicitHyrogenOption(HydrogenizeOption hydrogenizeOption) {
            this.hydrogenizeOption = hydrogenizeOption;
            return self();
        }

        @Override
        public PDBImportOptions build() {
            return new PDBImportOptions(this);
        }
    }

    /**
     * Closes the recursive generic so that self() and every chained setter return PDBBuilder.
     */
    static class PDBBuilder extends AbstractBuilder<PDBBuilder> {

        @Override
        public PDBBuilder self() {
            return this;
        }
    }

    /** Creates a new insance of <code>AbstractBuilder</code>. */
    public static AbstractBuilder<?> builder() {
        // Returns PDBBuilder, whose setters can be chained before build().
        return new PDBBuilder();
    }

    @ImportOption(name = "omitCONECT",
                description = "CONECT records will be omitted.",
                string = "c",
                order = 1)
    private final boolean omitCONECT;

    @ImportOption(name="ignoreBondTypes",
                description = "Bond types will be ignored and read as ANY bonds.",
                string = "b",
                order = 2)
    private final boolean ignoreBondTypes;

    @ImportOption(name = "hydrogenizeOptions",
                description = "Remove or add explicit hydrogen atoms.",
                string = "%s",
                order = 3)
    private final HydrogenizeOption hydrogenizeOption;

    /** Creates a new instance with all attributes set to their default values. */
    public PDBImportOptions() {
        // Delegates to a fresh builder, so the defaults are the builder's field initializers: both
        // flags false and DEFAULT hydrogenize.
        this(builder());
    }

    /**
     * Copies the builder's values once, so changing the builder afterwards does not affect this
     * instance.
     */
    protected PDBImportOptions(AbstractBuilder<?> builder) {
        super(builder);
        omitCONECT = builder.omitCONECT;
        ignoreBondTypes = builder.ignoreBondTypes;
        hydrogenizeOption = builder.hydrogenizeOption;
    }

    /** Returns <code>true</code> if <code>CONECT</code> records should be omitted. */
    public boolean isCONECTOmitted() {
        return omitCONECT;
    }

    /** Returns <code>true</code> if the bond orders should be ignored. */
    public boolean areBondOrdersIgnored() {
        return ignoreBondTypes;
    }

    /**
     * Returns the explicit hydrogen option when importing. Its default value is
     * {@link HydrogenizeOption#DEFAULT}.
     */
    public HydrogenizeOption getExplicitHydrogenOption() {
        return hydrogenizeOption;
    }
}
