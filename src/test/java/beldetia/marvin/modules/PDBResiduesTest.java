/*
 * Checks PDBResidues data and how the reader uses it: template partial charges summing to each
 * standard residue's net charge, a two-residue DNA chain read as a nucleic acid with a phosphorus
 * backbone and an O3'-P link, and a selenomethionine bonded by its MET template through MODRES, by
 * CONECT records, or from coordinates when its name is unknown.
 */
package beldetia.marvin.modules;

import static beldetia.marvin.modules.PdbText.atom;
import static beldetia.marvin.modules.PdbText.conect;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class PDBResiduesTest {

    @Test
    void standardResidueChargesAddUpToTheirNetCharge() {
        String names = "ALA ARG ASN ASP CYS GLN GLU GLY HIS ILE LEU LYS MET PHE PRO SER THR TRP TYR VAL DA DC DG DT A C G U";
        // Leading and trailing blanks make " NAME+" or " NAME-" match whole names only: " A-" is
        // not found inside "DA-1".
        String charged = " ARG+1 LYS+1 HIS+1 ASP-1 GLU-1 DA-1 DC-1 DG-1 DT-1 A-1 C-1 G-1 U-1 ";
        for (String name : names.split(" ")) {
            int id = PDBResidues.getResidueTypeId(name);
            assertTrue(PDBResidues.isStandardResidue(name), name);
            double sum = 0;
            for (int i = 0; i < PDBResidues.getResidueAtomCount(id); i++)
                sum += PDBResidues.getPartialAtomCharge(id, i);
            // Worked: for DA, " DA+" is absent, so " DA-" is searched, and the two characters
            // after the name, "-1", parse to -1; ALA is found with neither sign and gets 0.
            int at = charged.indexOf(" " + name + (charged.contains(" " + name + "+") ? "+" : "-"));
            int net = (at == -1) ? 0 : Integer.parseInt(charged.substring(at + name.length() + 1, at + name.length() + 3).trim());
            assertEquals(net, sum, 0.001, name);
        }
    }

    @Test
    void dnaFragmentGivesNucleicAcidWithPhosphorusBackbone() throws Exception {
        // Sugar-phosphate atoms of DT without its base; each element symbol is taken from the
        // first letter of the atom name.
        String[] names = {"P", "OP1", "OP2", "O5'", "C5'", "C4'", "O4'", "C1'", "C3'", "C2'", "O3'"};
        double[][] xyz = {{2.314, 1.777, -0.478}, {1.933, 3.073, -1.082}, {3.157, 0.872, -1.292}, {2.994, 2.142, 0.923},
                          {2.156, 2.552, 2.020}, {3.008, 2.848, 3.243}, {3.228, 1.605, 3.977}, {4.559, 1.151, 3.778},
                          {4.416, 3.378, 2.961}, {5.230, 2.096, 2.779}, {5.030, 4.129, 3.998}};
        List<String> lines = new ArrayList<>();
        lines.add("HEADER    DNA                                     01-JAN-00   1DNA");
        int serial = 0;
        // Worked: the second P sits at (2.314 + 4.316, 1.777 + 2.352, -0.478 + 4.476) = (6.63,
        // 4.129, 3.998), 1.6 along x from the first O3' at (5.03, 4.129, 3.998).
        for (int res = 1; res <= 2; res++)
            for (int i = 0; i < names.length; i++) // the second residue's P lies 1.6 from the first O3'
                lines.add(atom("ATOM", ++serial, names[i], "DT", "B", res, xyz[i][0] + (res - 1) * 4.316,
                               xyz[i][1] + (res - 1) * 2.352, xyz[i][2] + (res - 1) * 4.476, names[i].substring(0, 1)));
        lines.add("END");
        MacroMolecule m = PdbText.read(PdbText.stream(lines.toArray(new String[0])), PDBReader.HYDROGENIZE_NO);

        MacroMolecule.NucleicAcid chain = (MacroMolecule.NucleicAcid) m.getChain("B");
        MacroMolecule.NucleicAcid.BackboneAtomIterator it = chain.getBackboneAtomIterator();
        List<Float> xs = new ArrayList<>();
        for (it.reset(); it.hasNext(); it.next()) {
            // Only the phosphorus atoms (type 15) are visited, one per residue.
            assertEquals(15, it.getAtomType());
            xs.add(it.getX());
        }
        assertEquals(List.of(2.314f, 6.63f), xs);

        MacroMolecule.Polymer.BondIterator bi = (MacroMolecule.Polymer.BondIterator) chain.getBondIterator(false);
        String last = null;
        // Only the last bond is kept; the expected 8-15 is the O3'-P link between the two
        // residues.
        for (bi.reset(); bi.hasNext(); bi.next())
            last = bi.getAtomType(1) + "-" + bi.getAtomType(2);
        assertEquals("8-15", last); // O3'-P link
    }

    /** A chain of a selenomethionine (under the given name, with MODRES and HETATM records) and an alanine. */
    private static MacroMolecule modifiedResidueChain(String name, boolean modres, boolean withConect) throws Exception {
        String[] names = {"N", "CA", "C", "O", "CB", "CG", "SE", "CE"};
        double[][] xyz = {{1.201, 0.847, 0}, {0, 0, 0}, {-1.25, 0.881, 0}, {-2.185, 0.66, -0.784}, {0.022, -0.966, 1.181},
                          {1.224, -1.872, 1.131}, {1.131, -2.818, -0.431}, {-0.436, -3.661, -0.189}};
        List<String> lines = new ArrayList<>();
        lines.add("HEADER    TEST                                    01-JAN-00   1MSE");
        // MODRES maps the name onto standard MET; without it the residue is written as plain ATOM
        // records.
        if (modres)
            lines.add("MODRES 1MSE " + name + " A    1  MET  SELENOMETHIONINE");
        lines.add("SEQRES   1 A    2  " + name + " ALA");
        for (int i = 0; i < names.length; i++)
            lines.add(atom(modres ? "HETATM" : "ATOM", i + 1, names[i], name, "A", 1, xyz[i][0], xyz[i][1], xyz[i][2],
                           names[i].equals("SE") ? "SE" : names[i].substring(0, 1)));
        // ALA's N lies about 1.33 from the modified residue's C, which gives the peptide link.
        lines.add(atom("ATOM", 9, "N", "ALA", "A", 2, -2.05, 1.941, 0, "N"));
        lines.add(atom("ATOM", 10, "CA", "ALA", "A", 2, -3.4, 2.4, 0, "C"));
        lines.add(atom("ATOM", 11, "C", "ALA", "A", 2, -3.6, 3.9, 0, "C"));
        if (withConect) {
            // Each row lists an atom serial followed by its partners, so each bond appears from
            // both ends: 7 distinct bonds.
            int[][] bonds = {{1, 2}, {2, 3, 5}, {3, 2, 4}, {4, 3}, {5, 2, 6}, {6, 5, 7}, {7, 6, 8}, {8, 7}};
            for (int[] b : bonds)
                lines.add(conect(b));
        }
        lines.add("END");
        return PdbText.read(PdbText.stream(lines.toArray(new String[0])), PDBReader.HYDROGENIZE_NO);
    }

    /**
     * Labels each bond end as residue name, sequence number, a blank and the atom name, such as
     * MSE1 CA.
     */
    private static List<String> bondNames(MacroMolecule m) {
        MacroMolecule.Polymer chain = m.getChain("A");
        MacroMolecule.Polymer.BondIterator bi = (MacroMolecule.Polymer.BondIterator) chain.getBondIterator(false);
        List<String> bonds = new ArrayList<>();
        for (bi.reset(); bi.hasNext(); bi.next())
            bonds.add(chain.getAtomLabel(bi.getAtomIndex(1)) + "-" + chain.getAtomLabel(bi.getAtomIndex(2)));
        return bonds;
    }

    @Test
    void modifiedResiduesGoIntoTheChainWithTheirBonds() throws Exception {
        // No bond reaches SE or CE, since only names shared with MET get template bonds.
        List<String> bonds = bondNames(modifiedResidueChain("MSE", true, false)); // MET's bonds between the same names
        assertTrue(PDBResidues.isStdResKnown("MSE"));
        assertTrue(PDBResidues.isAminoAcid("MSE"));
        assertEquals(List.of("MSE1 C-MSE1 CA", "MSE1 C-MSE1 O", "MSE1 CA-MSE1 N", "MSE1 CA-MSE1 CB", "MSE1 CB-MSE1 CG",
                             "ALA2 C-ALA2 CA", "ALA2 CA-ALA2 N", "MSE1 C-ALA2 N"), bonds);

        bonds = bondNames(modifiedResidueChain("MSC", true, true)); // the CONECT bonds
        // 7 CONECT bonds within the residue, 2 inside ALA and 1 peptide link.
        assertEquals(7 + 2 + 1, bonds.size());
        assertTrue(bonds.containsAll(List.of("MSC1 CG-MSC1 SE", "MSC1 SE-MSC1 CE", "MSC1 C-ALA2 N")), bonds.toString());

        // With neither MODRES nor a known name, an 8-atom template is built, and N and C, about
        // 2.45 apart, get no bond.
        MacroMolecule m = modifiedResidueChain("MSU", false, false); // an unknown name: bonds from the coordinates
        assertFalse(PDBResidues.isStdResKnown("MSU"));
        Molecule template = PDBResidues.getResidue(PDBResidues.getResidueTypeId("MSU"));
        assertEquals(8, template.getAtomCount());
        assertTrue(bondNames(m).containsAll(List.of("MSU1 N-MSU1 CA", "MSU1 CG-MSU1 SE", "MSU1 C-ALA2 N")), bondNames(m).toString());
        assertFalse(bondNames(m).contains("MSU1 N-MSU1 C"));
    }
}
