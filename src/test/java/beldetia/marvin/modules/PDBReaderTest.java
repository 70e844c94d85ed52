/*
 * Tests PDBReader end to end: the main method's printed summary and error output, reading chains,
 * hetero groups and water from small.pdb or inline records, tolerance of bad records and unpadded
 * lines, hydrogen counting and removal, multiple models, skipping an entry, record-name checks,
 * conversion into a Molecule, CONECT versus distance-based bonds, and ligand hydrogenation with
 * lone pairs. The ligand helper here is shared with MacroMoleculeTest.
 */
package beldetia.marvin.modules;

import static beldetia.marvin.modules.PdbText.atom;
import static beldetia.marvin.modules.PdbText.conect;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolInputStream;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class PDBReaderTest {

    /**
     * Swaps System.out or System.err for an auto-flushing buffer while run executes; the finally
     * block restores the saved stream even when run throws, so later tests keep their console.
     */
    private static String captured(boolean err, Runnable run) {
        PrintStream saved = err ? System.err : System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        PrintStream stream = new PrintStream(buffer, true);
        if (err) System.setErr(stream); else System.setOut(stream);
        try {
            run.run();
        } finally {
            if (err) System.setErr(saved); else System.setOut(saved);
        }
        return buffer.toString();
    }

    @Test
    void mainPrintsHeaderComponentsAndChainBonds() throws Exception {
        // main takes a file name, so the classpath resource is turned into a filesystem path.
        String file = Paths.get(getClass().getResource("/small.pdb").toURI()).toString();
        String out = captured(false, () -> PDBReader.main(new String[] {file}));

        assertTrue(out.contains("header = HYDROLASE, deposited on 01-JAN-00, idCode: 1ABC"), out);
        assertTrue(out.contains("title = SMALL PEPTIDE WITH ETHANOL AND WATER"), out);
        assertTrue(out.contains("hetId=EOH name=EOH (ETHANOL)"), out);
        assertTrue(out.contains("Chain A"), out);
        assertFalse(out.contains("Infinity"), out);
        // Each bond line carries " bl = <length>"; every printed length must lie between 0.9 and
        // 1.9, and none may be infinite.
        Matcher m = Pattern.compile(" bl = ([0-9.]+)").matcher(out);
        int bonds = 0;
        for (; m.find(); bonds++) {
            float length = Float.parseFloat(m.group(1));
            assertTrue(length > 0.9 && length < 1.9, m.group());
        }
        assertEquals(23, bonds); // 21 template bonds of the residues and their atoms, 2 peptide links
        assertTrue(out.contains("ASP 6 1 7 CYS"), out);
    }

    @Test
    void mainPrintsTheExceptionForAMissingArgumentOrFile() {
        // main throws nothing here: it reports the exception on System.err, an index error for no
        // arguments and a missing-file error for a bad path.
        assertTrue(captured(true, () -> PDBReader.main(new String[0])).contains("ArrayIndexOutOfBoundsException"));
        assertTrue(captured(true, () -> PDBReader.main(new String[] {"no/such/file.pdb"}))
                   .contains("FileNotFoundException"));
    }

    @Test
    void readBuildsChainSequenceHeteroGroupAndWater() throws Exception {
        MacroMolecule m = PdbText.read(PdbText.resource("small.pdb"), PDBReader.HYDROGENIZE_NO);

        MacroMolecule.Polymer chain = m.getChain("A");
        assertTrue(chain instanceof MacroMolecule.Protein);
        assertEquals(3, chain.getResidueCount());
        assertEquals(3, chain.getSequenceResidueCount());
        // 24 includes the 5 chain hydrogens; removing hydrogens leaves 19.
        assertEquals(24, chain.getDefinedAtomCount());
        MoleculeIterators.AtomIteratorInterface ai = chain.getAtomIterator(true);
        ai.reset(); // slot 0 of ASP 1 is its C
        assertEquals(List.of(3.789f, -15.753f, 24.546f), List.of(ai.getX(), ai.getY(), ai.getZ()));
        MacroMolecule.Polymer.BondIterator bi = (MacroMolecule.Polymer.BondIterator) chain.getBondIterator(true);
        List<Double> links = new ArrayList<>();
        // A bond between different residue types counts as a link between residues, which works
        // because ASP, CYS and ALA all differ; nested hypot gives the three-dimensional distance
        // between the two ends.
        for (bi.reset(); bi.hasNext(); bi.next())
            if (bi.getResidueType(1) != bi.getResidueType(2))
                links.add(Math.hypot(Math.hypot(bi.getX(2) - bi.getX(1), bi.getY(2) - bi.getY(1)), bi.getZ(2) - bi.getZ(1)));
        assertEquals(2, links.size());
        for (double length : links)
            assertEquals(1.33, length, 0.01); // the peptide C-N links
        List<MacroMolecule.Component> components = new ArrayList<>();
        for (MacroMolecule.ComponentIterator it = m.getIterator(); it.hasNext();)
            components.add(it.next());
        // In order: the chain, the ethanol ligand, then water.
        assertEquals(3, components.size());
        MacroMolecule.HeteroComponent ligand = (MacroMolecule.HeteroComponent) components.get(1);
        assertEquals("EOH", ligand.getHetId());
        assertTrue(ligand.isLigand());
        assertEquals(5, ligand.getMolecule().getAtomCount());
        assertEquals(4, ligand.getMolecule().getBondCount());
        assertTrue(components.get(2) instanceof MacroMolecule.Water); // moved last at END
        assertEquals(3, components.get(2).getDefinedAtomCount());
    }

    @Test
    void aBadRecordIsLoggedAndSkippedAndABadModelSerialEndsTheRead() throws Exception {
        // The duplicated COMPND record is logged and skipped, and the read goes on to keep the one
        // ATOM.
        MacroMolecule m = PdbText.read(PdbText.stream(
            "HEADER    TEST                                    01-JAN-00   1DUP",
            "COMPND    MOL_ID: 1;", "COMPND    MOL_ID: 1;", // the second one is a BadMoleculeException
            atom("ATOM", 1, "CA", "GLY", "A", 1, 0, 0, 0, "C"), "END"), PDBReader.HYDROGENIZE_NO);
        assertEquals(1, m.getDefinedAtomCount());

        // A MODEL serial of 0 ends the read with an IOException instead of being skipped as a bad
        // record.
        assertThrows(IOException.class, () -> PdbText.read(PdbText.stream(
            "HEADER    TEST                                    01-JAN-00   1MOD",
            "MODEL        0", atom("ATOM", 1, "CA", "GLY", "A", 1, 0, 0, 0, "C"), "ENDMDL", "END"),
            PDBReader.HYDROGENIZE_NO));
    }

    /**
     * Strips the blanks before each newline, so lines end short of their full width; ISO-8859-1
     * keeps one byte per character.
     */
    private static MolInputStream unpadded(String text) {
        return new MolInputStream(new ByteArrayInputStream(text.replaceAll(" +\n", "\n").getBytes(StandardCharsets.ISO_8859_1)));
    }

    @Test
    void linesWithoutTrailingBlanksReadAsPaddedOnes() throws Exception {
        String small = new String(getClass().getResourceAsStream("/small.pdb").readAllBytes(), StandardCharsets.ISO_8859_1);
        // Rewrites the single SEQRES line as two short ones; getting the sequence ALA, ASP, CYS
        // needs the last token of each unpadded line.
        MacroMolecule m = PdbText.read(unpadded(small.replace("ASP CYS ALA", "ALA ASP\nSEQRES   2 A    3  CYS")),
                                       PDBReader.HYDROGENIZE_NO); // the last token of each line, not ALA (id 0)
        assertArrayEquals(new int[] {PDBResidues.getResidueTypeId("ALA"), PDBResidues.getResidueTypeId("ASP"),
                                     PDBResidues.getResidueTypeId("CYS")}, m.getChain("A").sequence);

        // Five-digit serials from 10001 give one long CONECT line listing three partners, followed
        // by a shorter one listing a single partner.
        m = PdbText.read(unpadded(String.join("\n",
            "HEADER    TEST                                    01-JAN-00   1IPA",
            "HET    IPA  A   1       4",
            atom("HETATM", 10001, "C1", "IPA", "A", 1, 1.5, 0, 0, "C"),
            atom("HETATM", 10002, "C2", "IPA", "A", 1, 0, 0, 0, "C"),
            atom("HETATM", 10003, "O2", "IPA", "A", 1, -0.7, 1.2, 0, "O"),
            atom("HETATM", 10004, "C3", "IPA", "A", 1, -0.75, -1.3, 0, "C"),
            conect(10002, 10001, 10003, 10004), conect(10003, 10002), "END", "")), PDBReader.HYDROGENIZE_NO);
        assertEquals(3, ligand(m).getMolecule().getBondCount()); // no bond O2-C3 from the longer line before
    }

    @Test
    void inputWithoutPdbRecordsGivesNull() throws Exception {
        // Text with no PDB record name gives null rather than an empty macromolecule.
        assertNull(PdbText.read(PdbText.stream("no PDB record here"), PDBReader.HYDROGENIZE_NO));
    }

    @Test
    void hydrogensAreCountedPerComponentAndRemovedOnRequest() throws Exception {
        // 9 = 5 chain hydrogens (24 - 19) + 2 ligand hydrogens (5 - 3) + 2 water hydrogens.
        assertEquals(9, PdbText.read(PdbText.resource("small.pdb"), PDBReader.HYDROGENIZE_NO).getHydrogenCount());
        MacroMolecule removed = PdbText.read(PdbText.resource("small.pdb"), PDBReader.HYDROGENIZE_REMOVE);
        assertEquals(0, removed.getHydrogenCount());
        assertEquals(19, removed.getChain("A").getDefinedAtomCount());
    }

    @Test
    void oldHydrogenNamesTakeTemplateNamesByPosition() throws Exception {
        MacroMolecule m = PdbText.read(PdbText.resource("small.pdb"), PDBReader.HYDROGENIZE_NO);
        // With hydrogens included, ALA3's hydrogens are listed under the template names H, HA and
        // HB1 to HB3.
        MacroMolecule.Polymer.AtomIterator it = (MacroMolecule.Polymer.AtomIterator) m.getChain("A").getAtomIterator(true);
        List<String> labels = new ArrayList<>();
        for (it.reset(); it.hasNext(); it.next())
            labels.add(it.getResidueAtomLabel());
        assertEquals(24, labels.size());
        assertTrue(labels.containsAll(List.of("ALA3 H", "ALA3 HA", "ALA3 HB1", "ALA3 HB2", "ALA3 HB3")), labels.toString());
    }

    @Test
    void laterModelsAreChosenWithSetModel() throws Exception {
        // Two models hold the same three atoms, the second shifted to z = 5.
        MacroMolecule m = PdbText.read(PdbText.stream(
            "HEADER    TEST                                    01-JAN-00   1MOD",
            "MODEL        1",
            atom("ATOM", 1, "N", "GLY", "A", 1, 0, 0, 0, "N"),
            atom("ATOM", 2, "CA", "GLY", "A", 1, 1.46, 0, 0, "C"),
            atom("ATOM", 3, "C", "GLY", "A", 1, 2.0, 1.42, 0, "C"),
            "ENDMDL",
            "MODEL        2",
            atom("ATOM", 1, "N", "GLY", "A", 1, 0, 0, 5, "N"),
            atom("ATOM", 2, "CA", "GLY", "A", 1, 1.46, 0, 5, "C"),
            atom("ATOM", 3, "C", "GLY", "A", 1, 2.0, 1.42, 5, "C"),
            "ENDMDL", "END"), PDBReader.HYDROGENIZE_NO);

        MacroMolecule.Polymer.BondIterator bi = (MacroMolecule.Polymer.BondIterator) m.getChain("A").getBondIterator(false);
        // Models are numbered from 1: the iterator starts on model 1 at z = 0, and setModel(2)
        // moves both bond ends to z = 5.
        assertEquals(2, bi.getModelCount());
        bi.reset();
        assertEquals(0, bi.getZ(1));
        bi.setModel(2);
        assertEquals(5, bi.getZ(1));
        assertEquals(5, bi.getZ(2));
    }

    @Test
    void skipMolStopsAfterTheFirstEnd() throws Exception {
        // Two entries in one stream, each closed by its own END.
        MolInputStream in = PdbText.stream(
            "HEADER    FIRST                                   01-JAN-00   1AAA",
            atom("ATOM", 1, "CA", "GLY", "A", 1, 0, 0, 0, "C"), "END",
            "HEADER    SECOND                                  01-JAN-00   2BBB",
            atom("ATOM", 1, "C", "ALA", "A", 1, 1.5, 0, 0, "C"),
            atom("ATOM", 2, "CA", "ALA", "A", 1, 0, 0, 0, "C"),
            atom("ATOM", 3, "N", "ALA", "A", 1, -0.5, 1.4, 0, "N"), "END");
        PDBReader first = new PDBReader();
        first.setInput(in);
        // skipMol consumes the first entry through its END, leaving the stream at the second
        // HEADER for the next read.
        assertTrue(first.skipMol());

        MacroMolecule second = PdbText.read(in, PDBReader.HYDROGENIZE_NO);
        assertTrue(second.getHeader().endsWith("idCode: 2BBB"), second.getHeader());
        assertEquals(3, second.getDefinedAtomCount());
    }

    @Test
    void recordNamesAreSixColumnsWide() {
        // Record names are matched as six-character fields, so END needs its three trailing
        // blanks.
        assertTrue(PDBReader.isPDBRecord("ATOM  "));
        assertTrue(PDBReader.isPDBRecord("END   "));
        assertFalse(PDBReader.isPDBRecord("END"));
        assertFalse(PDBReader.isPDBRecord("FOOBAR"));
    }

    @Test
    void convertGivesAllComponentsAtomsBondsAndProperties() throws Exception {
        PDBReader reader = new PDBReader();
        reader.setInput(PdbText.resource("small.pdb"));
        // Calling read directly after setInput gives the MacroMolecule that convert then flattens
        // into one Molecule.
        MacroMolecule m = reader.read();
        Molecule molecule = new Molecule();
        // convert clears this atom, as the counts below show.
        molecule.add(new MolAtom(6, 0, 0, 0)); // cleared by convert
        reader.convert(m, molecule);

        assertEquals(24 + 5 + 3, molecule.getAtomCount());
        assertEquals(23 + 4 + 2, molecule.getBondCount()); // chain, CONECT and water O-H bonds
        assertEquals(3, molecule.getDim());
        assertEquals("1ABC", molecule.getProperty("pdb.idcode"));
        // The title property keeps the trailing blank of its record.
        assertEquals("SMALL PEPTIDE WITH ETHANOL AND WATER ", molecule.getProperty("pdb.title"));
        assertEquals("HYDROLASE", molecule.getProperty("pdb.classification"));
    }

    @Test
    void omitConnectGuessesLigandBondsFromDistances() throws Exception {
        // C1-C2 is 1.52 apart and C2-O about 1.43, but the CONECT pair C1-O is about 2.41 apart.
        String[] lines = {
            "HEADER    TEST                                    01-JAN-00   1ETH",
            "HET    EOH  A   1       3",
            atom("HETATM", 1, "C1", "EOH", "A", 1, 10, 10, 10, "C"),
            atom("HETATM", 2, "C2", "EOH", "A", 1, 11.52, 10, 10, "C"),
            atom("HETATM", 3, "O", "EOH", "A", 1, 12.0, 11.351, 10, "O"),
            conect(1, 3), "END"}; // a CONECT bond that the distances do not give
        PDBReader reader = new PDBReader();
        reader.setInput(PdbText.stream(lines));
        Molecule withConect = ligand(reader.read()).getMolecule();
        // With CONECT read, the ligand has just that one bond.
        assertEquals(1, withConect.getBondCount());

        reader = new PDBReader();
        // Omitting CONECT makes the reader find bonds from distances, giving C1-C2 and C2-O.
        reader.setOmitConnect(true);
        reader.setInput(PdbText.stream(lines));
        Molecule guessed = ligand(reader.read()).getMolecule();
        // Once fixed, the first guessed bond is typed as single (1).
        assertEquals(2, guessed.getBondCount());
        assertEquals(1, guessed.getBond(0).getType());

        reader = new PDBReader();
        reader.setFixBondTypes(false);
        reader.setInput(PdbText.stream(lines));
        assertEquals(0, ligand(reader.read()).getMolecule().getBond(0).getType()); // CONECT bonds left untyped
    }

    /**
     * Returns the first hetero component that is not water, or null when there is none.
     */
    static MacroMolecule.HeteroComponent ligand(MacroMolecule m) {
        for (MacroMolecule.ComponentIterator it = m.getIterator(); it.hasNext();) {
            MacroMolecule.Component c = it.next();
            if (c instanceof MacroMolecule.HeteroComponent && !(c instanceof MacroMolecule.Water))
                return (MacroMolecule.HeteroComponent) c;
        }
        return null;
    }

    @Test
    void hydrogenizeLigandAddsHydrogensAndLonePairsAtBondLengths() throws Exception {
        // Hydrogenating the ligand gives 9 atoms in all.
        MacroMolecule.HeteroComponent ethanol = ligand(PdbText.read(PdbText.ethanol(), PDBReader.HYDROGENIZE_LIGAND));
        Molecule mol = ethanol.getMolecule();
        assertEquals(9, mol.getAtomCount());
        // Added hydrogens follow the original atoms from index 3 on, each with its parent as atom
        // 1 of its first bond.
        for (int i = 3; i < mol.getAtomCount(); i++) {
            MolAtom h = mol.getAtom(i);
            assertEquals(1, h.getAtno());
            MolAtom parent = h.getBond(0).getAtom1();
            // Each hydrogen sits 0.96 from an oxygen parent and 1.09 from a carbon parent.
            assertEquals(parent.getAtno() == 8 ? 0.96 : 1.09, h.getBond(0).getLength(), 1e-3);
            // Every other neighbour of the parent must stay more than 1.5 from the hydrogen, so
            // hydrogens point away from the existing bonds.
            for (int j = 0; j < parent.getBondCount(); j++) {
                MolAtom other = parent.getBond(j).getAtom1() == parent ? parent.getBond(j).getAtom2() : parent.getBond(j).getAtom1();
                if (other != h)
                    assertTrue(new beldetia.struc.MolBond(h, other, 1).getLength() > 1.5);
            }
        }

        // Flags combine by bitwise OR; ADD_LP adds the oxygen's 2 lone pairs, each labelled LP and
        // bonded to it: 9 + 2 = 11.
        ethanol = ligand(PdbText.read(PdbText.ethanol(), PDBReader.HYDROGENIZE_LIGAND | PDBReader.ADD_LP));
        mol = ethanol.getMolecule();
        assertEquals(11, mol.getAtomCount());
        int lonePairs = 0;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (ethanol.getAtomLabel(i).equals("LP")) {
                lonePairs++;
                assertEquals(8, mol.getAtom(i).getBond(0).getAtom1().getAtno());
            }
        }
        assertEquals(2, lonePairs);
    }
}
