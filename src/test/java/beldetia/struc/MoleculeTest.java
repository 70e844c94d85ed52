package beldetia.struc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MoleculeTest {

    /** Carbons bonded along the given pairs of indexes, all bonds of the given type. */
    private static Molecule carbons(int atoms, int type, int... pairs) {
        Molecule mol = new Molecule();
        for (int i = 0; i < atoms; i++)
            mol.add(new MolAtom(6, i, 0, 0));
        for (int i = 0; i < pairs.length; i += 2)
            mol.add(new MolBond(mol.getAtom(pairs[i]), mol.getAtom(pairs[i + 1]), type));
        return mol;
    }

    @Test
    void sssrHasTheSmallestRingsOfEachPiece() {
        // naphthalene: two six-membered rings sharing the bond 0-5
        int[][] rings = carbons(10, 1, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 0, 5, 6, 6, 7, 7, 8, 8, 9, 9, 0).getSSSR();
        assertEquals(2, rings.length);
        assertEquals(6, rings[0].length);
        assertEquals(6, rings[1].length);

        // a cyclopropane and a cyclobutane, apart
        rings = carbons(7, 1, 0, 1, 1, 2, 2, 0, 3, 4, 4, 5, 5, 6, 6, 3).getSSSR();
        assertEquals(2, rings.length);
        assertEquals(3, rings[0].length);
        assertEquals(4, rings[1].length);

        assertEquals(0, carbons(3, 1, 0, 1, 1, 2).getSSSR().length);
    }

    @Test
    void smilesWritesRingClosuresBranchesBondTypesAndPieces() {
        assertEquals("C:1:C:C:C:C:C1", carbons(6, 4, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 0).toFormat("smiles"));

        Molecule mol = carbons(3, 1, 0, 1, 1, 2);
        MolAtom oxygen = new MolAtom(8, 0, 1, 0);
        mol.add(oxygen);
        mol.add(new MolBond(mol.getAtom(1), oxygen, 2));
        MolAtom iron = new MolAtom(26, 5, 5, 5);
        iron.setCharge(2);
        mol.add(iron);
        mol.add(new MolAtom(111, 0, 0, 0)); // a lone pair is left out
        assertEquals("CC(C)=O.[Fe+2]", mol.toFormat("smiles"));
    }

    @Test
    void elementLookupIgnoresCase() {
        assertEquals(26, PeriodicSystem.getAtomicNumber("Fe"));
        assertEquals(26, PeriodicSystem.getAtomicNumber("FE"));
        assertEquals(17, PeriodicSystem.getAtomicNumber("CL"));
        assertEquals(-1, PeriodicSystem.getAtomicNumber("XX"));
        assertEquals("Fe", PeriodicSystem.getSymbol(26));
        assertEquals("Iron", PeriodicSystem.getName(26));
    }
}
