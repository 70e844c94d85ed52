/*
 * Walks the atoms and bonds of a Molecule or a StaticMolecule through one shared cursor scheme,
 * where the subclass supplies count() and accepts() and the Cursor base does the stepping. Each
 * iterator from the factory methods starts without a molecule, so setMolecule must come first: it
 * stores the molecule and the hydrogen flag, then calls reset(). Afterwards a caller loops while
 * hasNext() holds, reads the current item, then calls next(). Molecule iterators read atoms and
 * bond ends from the molecule itself. The StaticMolecule atom iterator instead reads coordinates
 * from three arrays set separately.
 */
package beldetia.marvin.modules;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.StaticMolecule;

/**
 * The iterator interfaces that the components of a MacroMolecule give, and iterators over the
 * atoms and bonds of a Molecule and of a StaticMolecule. reset() puts an iterator on its first
 * acceptable item, hasNext() is true while it stands on one and next() moves on. Without
 * hydrogens, hydrogen atoms and the bonds to them are skipped.
 */
public class MoleculeIterators {

    public interface AtomIteratorInterface {
        void reset();
        boolean hasNext();
        int next();
        int getCurrentAtomId();
        int getMaxIndex();
        int getAtomType();
        float getX();
        float getY();
        float getZ();
    }

    public interface BondIteratorInterface {
        void reset();
        boolean hasNext();
        void next();
        int getAtomIndex(int end);
        int getBondType();
    }

    public interface AtomPropertyInterface {
        void setMolecule(Object molecule);
        int getType(int atomIndex);
        float getX(int atomIndex);
        float getY(int atomIndex);
        float getZ(int atomIndex);
        String getLabel(int atomIndex);
        float getCharge(int atomIndex);
        float getBFactor(int atomIndex);
        float getPartialAtomCharge(int atomIndex) throws Exception;
        int getResidueTypeId(int atomIndex);
        int getSecondaryStructureType(int atomIndex);
    }

    /**
     * Each call returns a fresh iterator, so no position is shared between callers.
     */
    public MoleculeAtomIterator getMoleculeAtomIterator() {
        return new MoleculeAtomIterator();
    }

    public MoleculeBondIterator getMoleculeBondIterator() {
        return new MoleculeBondIterator();
    }

    public StaticMoleculeAtomIterator getStaticMoleculeAtomIterator() {
        return new StaticMoleculeAtomIterator();
    }

    public StaticMoleculeBondIterator getStaticMoleculeBondIterator() {
        return new StaticMoleculeBondIterator();
    }

    /** The cursor shared by the iterators: index walks over the items that accepts() lets pass. */
    private abstract static class Cursor {

        /**
         * Runs from -1 during reset() up to count(), which serves as the past-the-end marker.
         */
        protected int index = 0;
        /**
         * Accepts every item until a setMolecule call passes false.
         */
        protected boolean includeH = true;

        protected abstract int count();

        protected abstract boolean accepts(int i);

        public void reset() {
            // Starting one before the first item lets step() test item 0 too. For example, with
            // hydrogens excluded and atoms 0 and 1 both hydrogens, index settles on 2.
            index = -1;
            step();
        }

        protected void step() {
            // The do-while always advances at least once, so next() never stays on the current
            // item. It stops at count() even when nothing further is accepted; for example, with
            // count 3 and index 2, index becomes 3 and hasNext() turns false.
            do {
                index++;
            } while (index < count() && !accepts(index));
        }

        public boolean hasNext() {
            return index < count();
        }

        public boolean end() {
            return !hasNext();
        }
    }

    private abstract static class StaticCursor extends Cursor {

        protected StaticMolecule molecule;
        protected float[] xCoords, yCoords, zCoords;

        public void setXCoords(float[] coords) {
            xCoords = coords;
        }

        public void setYCoords(float[] coords) {
            yCoords = coords;
        }

        public void setZCoords(float[] coords) {
            zCoords = coords;
        }

        /**
         * Resets at once, so the coordinate arrays may be set before or after this call, as long
         * as they are set before getX, getY and getZ are used.
         */
        public void setMolecule(StaticMolecule molecule, boolean includeH) {
            this.molecule = molecule;
            this.includeH = includeH;
            reset();
        }
    }

    /** Atoms of a Molecule; the atom id is the atom's index in the molecule. */
    public static class MoleculeAtomIterator extends Cursor implements AtomIteratorInterface {

        private Molecule molecule;

        /**
         * With explicitHydrogens false, atoms of atomic number 1 are skipped.
         */
        public void setMolecule(Molecule molecule, boolean explicitHydrogens) {
            this.molecule = molecule;
            includeH = explicitHydrogens;
            reset();
        }

        protected int count() {
            return molecule.getAtomCount();
        }

        protected boolean accepts(int i) {
            return includeH || molecule.getAtom(i).getAtno() != 1;
        }

        /**
         * Returns the new position, which equals count() once the atoms are used up, so check
         * hasNext() before using it as an id.
         */
        public int next() {
            step();
            return index;
        }

        public int getCurrentAtomId() {
            return index;
        }

        /**
         * Counts all atoms, skipped hydrogens included, so every id this iterator yields stays
         * below it.
         */
        public int getMaxIndex() {
            return molecule.getAtomCount();
        }

        public int getAtomType() {
            return molecule.getAtom(index).getAtno();
        }

        public float getX() {
            return (float) molecule.getAtom(index).getX();
        }

        public float getY() {
            return (float) molecule.getAtom(index).getY();
        }

        public float getZ() {
            return (float) molecule.getAtom(index).getZ();
        }
    }

    /** Bonds of a Molecule; their ends are given as atom indexes in the molecule. */
    public static class MoleculeBondIterator extends Cursor implements BondIteratorInterface {

        private Molecule molecule;

        public void setMolecule(Molecule molecule, boolean includeH) {
            this.molecule = molecule;
            this.includeH = includeH;
            reset();
        }

        /**
         * Does not reset or re-check the current bond; the new filter only applies from the next
         * step.
         */
        public void setIncludeH(boolean includeH) {
            this.includeH = includeH;
        }

        protected int count() {
            return molecule.getBondCount();
        }

        /**
         * A bond is skipped when either end is a hydrogen.
         */
        protected boolean accepts(int i) {
            MolBond bond = molecule.getBond(i);
            return includeH || (bond.getAtom1().getAtno() != 1 && bond.getAtom2().getAtno() != 1);
        }

        public void next() {
            step();
        }

        private MolAtom getAtom(int end) {
            MolBond bond = molecule.getBond(index);
            // End 1 gives the first atom; any other value gives the second.
            return (end == 1) ? bond.getAtom1() : bond.getAtom2();
        }

        public int getAtomIndex(int end) {
            // Looks the atom up in the molecule, so the result matches the ids of
            // MoleculeAtomIterator.
            return molecule.indexOf(getAtom(end));
        }

        public int getAtomType(int end) {
            return getAtom(end).getAtno();
        }

        public int getBondType() {
            return molecule.getBond(index).getType();
        }

        /**
         * An atom bonded to end 1 other than end 2, else one bonded to end 2 other than end 1,
         * else end 1.
         */
        public int getNeighborIndex() {
            MolAtom atom1 = getAtom(1);
            MolAtom atom2 = getAtom(2);
            // When end 1 has no bond except the one to end 2, the search falls to end 2's
            // neighbours; with a lone two-atom molecule both searches give null and end 1 is
            // returned.
            MolAtom neighbor = otherNeighbor(atom1, atom2);
            if (neighbor == null)
                neighbor = otherNeighbor(atom2, atom1);
            return molecule.indexOf((neighbor == null) ? atom1 : neighbor);
        }

        /**
         * Returns the first such atom in the atom's bond order, or null when excluded is its only
         * neighbour.
         */
        private MolAtom otherNeighbor(MolAtom atom, MolAtom excluded) {
            for (int i = 0; i < atom.getBondCount(); i++) {
                MolAtom other = atom.getBond(i).getOtherAtom(atom);
                if (other != excluded)
                    return other;
            }
            return null;
        }
    }

    /** Atoms of a StaticMolecule, their coordinates taken from the arrays given. */
    public static class StaticMoleculeAtomIterator extends StaticCursor implements AtomIteratorInterface {

        protected int count() {
            return molecule.getAtomCount();
        }

        protected boolean accepts(int i) {
            // Uses the StaticMolecule's per-slot atom types instead of atom objects.
            return includeH || molecule.getAtomType(i) != 1;
        }

        public int next() {
            step();
            return index;
        }

        public int getCurrentAtomId() {
            return index;
        }

        public int getMaxIndex() {
            return molecule.getAtomCount();
        }

        public int getAtomType() {
            return molecule.getAtomType(index);
        }

        /**
         * Coordinates are indexed by atom slot, so each array needs at least getAtomCount()
         * entries.
         */
        public float getX() {
            return xCoords[index];
        }

        public float getY() {
            return yCoords[index];
        }

        public float getZ() {
            return zCoords[index];
        }
    }

    /** Bonds of a StaticMolecule; their ends are given as atom slots. */
    public static class StaticMoleculeBondIterator extends StaticCursor implements BondIteratorInterface {

        protected int count() {
            return molecule.getBondCount();
        }

        protected boolean accepts(int i) {
            // The same hydrogen rule as for Molecule bonds, applied through the atom slots of both
            // ends.
            return includeH || (molecule.getAtomType(molecule.getBondAtom(i, 1)) != 1
                                && molecule.getAtomType(molecule.getBondAtom(i, 2)) != 1);
        }

        public void next() {
            step();
        }

        public int getAtomIndex(int end) {
            // Returns the slot directly with no search, matching the ids of
            // StaticMoleculeAtomIterator.
            return molecule.getBondAtom(index, end);
        }

        public int getBondType() {
            return molecule.getBondType(index);
        }
    }
}
