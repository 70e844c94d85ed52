/*
 * Exercises MacroMolecule as read from PDB text: iterators over a chain, a ligand and water with
 * or without hydrogens, residue ranges and partial charges, secondary structure seen through the
 * C-alpha iterator, merging of hetero groups, and bond typing by BondMaker and fixThis. Most tests
 * read the small.pdb resource through PdbText without hydrogenation; the others build records
 * inline with PdbText.atom and conect.
 */
package beldetia.marvin.modules;

import static beldetia.marvin.modules.PdbText.atom;
import static beldetia.marvin.modules.PdbText.conect;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class MacroMoleculeTest {

    /**
     * HYDROGENIZE_NO keeps the file's hydrogens, so counts below include or skip them only through
     * each iterator's flag.
     */
    private static MacroMolecule small() throws Exception {
        return PdbText.read(PdbText.resource("small.pdb"), PDBReader.HYDROGENIZE_NO);
    }

    @Test
    void iteratorsWithoutHydrogensSkipThem() throws Exception {
        MacroMolecule m = small();
        MacroMolecule.Polymer chain = m.getChain("A");
        int atoms = 0;
        // With false, hydrogens (atom type 1) are skipped: the chain has 24 atoms with them and 19
        // without.
        MoleculeIterators.AtomIteratorInterface ai = chain.getAtomIterator(false);
        for (ai.reset(); ai.hasNext(); ai.next(), atoms++)
            assertTrue(ai.getAtomType() != 1);
        assertEquals(19, atoms);
        MacroMolecule.Polymer.BondIterator bi = (MacroMolecule.Polymer.BondIterator) chain.getBondIterator(false);
        int bonds = 0;
        for (bi.reset(); bi.hasNext(); bi.next(), bonds++)
            assertTrue(bi.getAtomType(1) != 1 && bi.getAtomType(2) != 1);
        assertEquals(18, bonds);

        // The ligand holds 5 atoms and 4 bonds with hydrogens, so dropping its 2 hydrogens leaves
        // 3 atoms and 2 bonds.
        MacroMolecule.HeteroComponent ligand = PDBReaderTest.ligand(m);
        ai = ligand.getAtomIterator(false);
        for (atoms = 0, ai.reset(); ai.hasNext(); ai.next(), atoms++)
            assertTrue(ai.getAtomType() != 1);
        assertEquals(3, atoms);
        MoleculeIterators.BondIteratorInterface hb = ligand.getBondIterator(false);
        for (bonds = 0, hb.reset(); hb.hasNext(); hb.next())
            bonds++;
        assertEquals(2, bonds);
    }

    @Test
    void residueRangesAndPartialChargesOfTheChain() throws Exception {
        MacroMolecule.Polymer chain = small().getChain("A");
        // Both bounds are included: residues 2 and 3 count, residue 1 is left out.
        MacroMolecule.Polymer.AtomIterator range = (MacroMolecule.Polymer.AtomIterator) chain.getAtomIterator(2, 3);
        int atoms = 0;
        for (range.reset(); range.hasNext(); range.next(), atoms++)
            assertTrue(range.getSeqNo() >= 2);
        assertEquals(6 + 5, atoms); // heavy atoms of CYS 2 and ALA 3

        for (boolean withH : new boolean[] {true, false}) {
            MacroMolecule.Polymer.AtomIterator it = (MacroMolecule.Polymer.AtomIterator) chain.getAtomIterator(withH);
            // The loop has no hasNext guard, so it relies on ALA3 CB existing in both modes;
            // without hydrogens the expected charge works out to -0.1825 + 3 * 0.0603 = -0.0016.
            for (it.reset(); !it.getResidueAtomLabel().equals("ALA3 CB"); it.next())
                ;
            // with its hydrogens present, CB carries its own charge; without, theirs are added to it
            assertEquals(withH ? -0.1825f : -0.1825f + 3 * 0.0603f, it.getPartialAtomCharge(), 1e-4);
        }
    }

    @Test
    void proteinSecondaryStructureAndCAlphaAtoms() throws Exception {
        // HELIX covers residues 1 to 3, SHEET 3 to 4 and TURN only residue 2, so residues 2 and 3
        // each lie in two structures.
        MacroMolecule m = PdbText.read(PdbText.stream(
            "HEADER    TEST                                    01-JAN-00   1SEC",
            "HELIX    1   1 GLY A    1  GLY A    3  5                                   3",
            "SHEET    1   S 2 GLY A   3  GLY A   4  0",
            "TURN     1   T GLY A   2  GLY A   2",
            atom("ATOM", 1, "N", "GLY", "A", 1, 0, 0, 0, "N"), atom("ATOM", 2, "CA", "GLY", "A", 1, 1.46, 0, 0, "C"),
            atom("ATOM", 3, "CA", "GLY", "A", 2, 4, 0, 0, "C"), atom("ATOM", 4, "C", "GLY", "A", 2, 5, 1, 0, "C"),
            atom("ATOM", 5, "O", "GLY", "A", 2, 5, 2.2, 0, "O"),
            atom("ATOM", 6, "CA", "GLY", "A", 3, 8, 0, 0, "C"), atom("ATOM", 7, "CA", "GLY", "A", 4, 12, 0, 0, "C"),
            "END"), PDBReader.HYDROGENIZE_NO);
        MacroMolecule.Protein protein = (MacroMolecule.Protein) m.getChain("A");

        assertEquals("Right-handed 310\n (A) GLY1  GLY3 ", protein.getHelixIterator().next().getLabel());
        assertEquals("First\n (A) GLY3  GLY4 ", protein.getSheetIterator().next().getLabel());
        assertTrue(protein.getTurnIterator().next().containsResidue(2, ' '));

        MacroMolecule.Protein.CAlphaAtomIterator ca = protein.getCAlphaAtomIterator();
        MoleculeIterators.AtomPropertyInterface property = protein.getAtomProperty();
        List<String> visited = new ArrayList<>();
        // Each entry is the CA's x, its secondary-structure code, then O if a carbonyl oxygen was
        // found and N if a nitrogen was; only residue 1 has an N record and only residue 2 has an
        // O.
        for (ca.reset(); ca.hasNext(); ca.next())
            visited.add(ca.getX() + ":" + property.getSecondaryStructureType(ca.current())
                        + (ca.getCarbonylOxygen() != -1 ? "O" : "") + (ca.getNitrogen() != -1 ? "N" : ""));
        // sheet before turn before helix
        assertEquals(List.of("1.46:2N", "4.0:1O", "8.0:3", "12.0:3"), visited);
        // Matches the single O mark in the list above.
        assertEquals(1, ca.getCaCoCount());
    }

    @Test
    void heteroAndWaterAtomPropertiesComeFromTheirMolecules() throws Exception {
        MacroMolecule m = small();
        MacroMolecule.HeteroComponent ligand = PDBReaderTest.ligand(m);
        MoleculeIterators.AtomPropertyInterface p = ligand.getAtomProperty();
        assertNotNull(p);
        // Index 2 is the third ligand atom, an oxygen (type 8); this hetero atom gives -1 as its
        // residue type id.
        assertEquals(8, p.getType(2));
        assertEquals("O", p.getLabel(2));
        assertEquals(12.0f, p.getX(2));
        assertEquals(11.351f, p.getY(2));
        assertEquals(-1, p.getResidueTypeId(2));

        MacroMolecule.Water water = null;
        // No break: if there were several Water components, the last one would be kept.
        for (MacroMolecule.ComponentIterator it = m.getIterator(); it.hasNext();) {
            MacroMolecule.Component c = it.next();
            if (c instanceof MacroMolecule.Water)
                water = (MacroMolecule.Water) c;
        }
        p = water.getAtomProperty();
        assertNotNull(p);
        assertEquals(1, p.getType(2));
        assertEquals("H", p.getLabel(2));
        assertEquals(19.76f, p.getX(2));
        assertEquals(20.93f, p.getY(2));
        assertEquals(20f, p.getZ(2));
    }

    @Test
    void mergedGroupsKeepTheirBondsBetweenTheirOwnAtoms() throws Exception {
        // Two HET groups in one chain, each with its own CONECT bonds, come back as two separate
        // hetero components.
        MacroMolecule m = PdbText.read(PdbText.stream(
            "HEADER    TEST                                    01-JAN-00   1MRG",
            "HET    EOH  A   1       3", "HET    MOH  A   2       2",
            atom("HETATM", 1, "C1", "EOH", "A", 1, 10, 10, 10, "C"),
            atom("HETATM", 2, "C2", "EOH", "A", 1, 11.52, 10, 10, "C"),
            atom("HETATM", 3, "O", "EOH", "A", 1, 12.0, 11.351, 10, "O"),
            atom("HETATM", 4, "C", "MOH", "A", 2, 0, 0, 0, "C"),
            atom("HETATM", 5, "O", "MOH", "A", 2, 1.43, 0, 0, "O"),
            conect(1, 2), conect(2, 3), conect(4, 5), "END"), PDBReader.HYDROGENIZE_NO);
        List<MacroMolecule.HeteroComponent> groups = new ArrayList<>();
        // The cast relies on every component here being a hetero group, as only HETATM records are
        // given.
        for (MacroMolecule.ComponentIterator it = m.getIterator(); it.hasNext();)
            groups.add((MacroMolecule.HeteroComponent) it.next());
        MacroMolecule.HeteroComponent merged = groups.get(0);
        // After the merge the first group holds 3 + 2 = 5 atoms and 2 + 1 = 3 bonds.
        merged.merge(groups.get(1), 0, 0);

        Molecule mol = merged.getMolecule();
        assertEquals(5, mol.getAtomCount());
        assertEquals(3, mol.getBondCount());
        // Every bond must join two atoms of the merged molecule itself, not atoms left behind in
        // the absorbed group.
        for (int i = 0; i < mol.getBondCount(); i++)
            assertTrue(mol.indexOf(mol.getBond(i).getAtom1()) != -1 && mol.indexOf(mol.getBond(i).getAtom2()) != -1);
        assertTrue(merged.containsAtom(2) && merged.containsAtom(5));
        Molecule converted = new Molecule();
        merged.addToMolecule(converted);
        assertEquals(3, converted.getBondCount());
    }

    /** Six carbons of a planar ring, 1.40 apart, without bonds. */
    private static Molecule benzeneRing() {
        Molecule mol = new Molecule();
        // Atoms sit every 60 degrees on a radius of 1.4, so neighbours are 2 * 1.4 * sin 30 = 1.4
        // apart, while the other pairs are about 2.42 or 2.80 apart.
        for (int i = 0; i < 6; i++)
            mol.add(new MolAtom(6, 1.4 * Math.cos(i * Math.PI / 3), 1.4 * Math.sin(i * Math.PI / 3), 0));
        return mol;
    }

    @Test
    void bondMakerTypesRingBondsFoundFromDistancesAsAromatic() throws Exception {
        // Only the six neighbour distances give bonds, and all of them come back as type 4, which
        // the test name calls aromatic.
        Molecule mol = new MacroMolecule.BondMaker(benzeneRing()).getFixed(true, false, false);
        assertEquals(6, mol.getBondCount());
        for (int i = 0; i < 6; i++)
            assertEquals(4, mol.getBond(i).getType());

        Molecule given = benzeneRing(); // with the ring bonds given, as CONECT gives them
        for (int i = 0; i < 6; i++)
            given.add(new MolBond(given.getAtom(i), given.getAtom((i + 1) % 6), 0));
        // The ligand only supplies a receiver for fixThis; the six given bonds of type 0 come back
        // as type 4.
        given = PDBReaderTest.ligand(small()).fixThis(given);
        assertEquals(6, given.getBondCount());
        for (int i = 0; i < 6; i++)
            assertEquals(4, given.getBond(i).getType());
    }
}
