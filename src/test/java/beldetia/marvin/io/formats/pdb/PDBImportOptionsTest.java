/*
 * Checks that PDBImportOptions built through its builder keep the values set before build(), that
 * a no-argument instance holds the defaults, and that the ImportFormat and ImportOption
 * annotations can be read by reflection.
 */
package beldetia.marvin.io.formats.pdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.ImportFormat;
import beldetia.formats.ImportOption;

import org.junit.jupiter.api.Test;

class PDBImportOptionsTest {

    @Test
    void builtOptionsKeepTheirValuesAndDefaults() {
        PDBImportOptions.AbstractBuilder<?> builder = PDBImportOptions.builder().omitCONECT(true).ignoreBondTypes(true)
            .explicitHyrogenOption(PDBImportOptions.HydrogenizeOption.IMPLICITIZE);
        PDBImportOptions options = builder.build();
        // Changing the builder after build() must not alter the options already built; the asserts
        // below read the earlier values.
        builder.omitCONECT(false).explicitHyrogenOption(PDBImportOptions.HydrogenizeOption.EXPLICITIZE);

        assertTrue(options.isCONECTOmitted());
        assertTrue(options.areBondOrdersIgnored());
        assertEquals(PDBImportOptions.HydrogenizeOption.IMPLICITIZE, options.getExplicitHydrogenOption());
        assertEquals("-H", options.getExplicitHydrogenOption().toString());

        PDBImportOptions defaults = new PDBImportOptions();
        assertFalse(defaults.isCONECTOmitted());
        assertFalse(defaults.areBondOrdersIgnored());
        assertEquals(PDBImportOptions.HydrogenizeOption.DEFAULT, defaults.getExplicitHydrogenOption());
    }

    @Test
    void annotationsDescribeTheOptionsAtRunTime() throws Exception {
        assertEquals("pdb", PDBImportOptions.class.getAnnotation(ImportFormat.class).name());
        // getAnnotation returns null for annotations without runtime retention, so these lookups
        // need RUNTIME retention; the annotation sits on the field ignoreBondTypes, while the
        // getter is areBondOrdersIgnored.
        ImportOption option = PDBImportOptions.class.getDeclaredField("ignoreBondTypes").getAnnotation(ImportOption.class);
        assertEquals("b", option.string());
        assertEquals(2, option.order());
    }
}
