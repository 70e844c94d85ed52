package beldetia.marvin.space;

import beldetia.marvin.modules.MoleculeIterators;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.StaticMolecule;

/**
 * Gives the atom properties of hetero groups (a Molecule) and of water (a StaticMolecule with
 * coordinate arrays). What a hetero atom has no data for answers B-factor 0, residue type -1,
 * secondary structure 0 and partial charge 0.
 */
public class AtomProperty {

    public AtomProperty() {
    }

    public Object getAtomProperty() {
        return new MoleculeAtomProperty();
    }

    public Object getStaticMoleculeAtomProperty() {
        return new StaticMoleculeAtomProperty();
    }

    private static String label(int atno, String alias) {
        if (atno == 111)
            return "LP";
        return (alias != null) ? alias : PeriodicSystem.getSymbol(atno);
    }

    public abstract static class HeteroAtomProperty implements MoleculeIterators.AtomPropertyInterface {

        public float getBFactor(int atomIndex) {
            return 0;
        }

        public float getPartialAtomCharge(int atomIndex) throws Exception {
            return 0;
        }

        public int getResidueTypeId(int atomIndex) {
            return -1;
        }

        public int getSecondaryStructureType(int atomIndex) {
            return 0;
        }
    }

    /** Properties of the atoms of a Molecule: element, coordinates, alias or symbol, charge. */
    public static class MoleculeAtomProperty extends HeteroAtomProperty {

        private Molecule molecule;

        public void setMolecule(Object molecule) {
            this.molecule = (Molecule) molecule;
        }

        public int getType(int atomIndex) {
            return molecule.getAtom(atomIndex).getAtno();
        }

        public float getX(int atomIndex) {
            return (float) molecule.getAtom(atomIndex).getX();
        }

        public float getY(int atomIndex) {
            return (float) molecule.getAtom(atomIndex).getY();
        }

        public float getZ(int atomIndex) {
            return (float) molecule.getAtom(atomIndex).getZ();
        }

        public String getLabel(int atomIndex) {
            MolAtom atom = molecule.getAtom(atomIndex);
            return label(atom.getAtno(), atom.getAliasstr());
        }

        public float getCharge(int atomIndex) {
            return molecule.getAtom(atomIndex).getCharge();
        }
    }

    /** Properties of the atoms of a StaticMolecule, whose coordinates lie in three arrays. */
    public static class StaticMoleculeAtomProperty extends HeteroAtomProperty {

        private StaticMolecule molecule;
        private float[][] coordinates = new float[3][];

        public void setMolecule(Object molecule) {
            this.molecule = (StaticMolecule) molecule;
        }

        /** Sets the coordinates along an axis: 0 for x, 1 for y, 2 for z. */
        public void setCoordinates(Object coords, int axis) {
            coordinates[axis] = (float[]) coords;
        }

        public int getType(int atomIndex) {
            return molecule.getAtomType(atomIndex);
        }

        public float getX(int atomIndex) {
            return coordinates[0][atomIndex];
        }

        public float getY(int atomIndex) {
            return coordinates[1][atomIndex];
        }

        public float getZ(int atomIndex) {
            return coordinates[2][atomIndex];
        }

        public String getLabel(int atomIndex) {
            return label(molecule.getAtomType(atomIndex), null);
        }

        public float getCharge(int atomIndex) {
            return 0;
        }
    }
}
