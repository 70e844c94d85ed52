package beldetia.struc;

/**
 * A molecule of fixed capacity kept in arrays: an element per atom slot and bonds as pairs of
 * slots with a type. Coordinates are kept by the user.
 */
public class StaticMolecule {

    private String name = "";
    private byte[] atomTypes;
    private int atomCount = 0;
    private int[] bondAtoms1 = new int[4];
    private int[] bondAtoms2 = new int[4];
    private byte[] bondTypes = new byte[4];
    private int bondCount = 0;

    public StaticMolecule(int capacity) {
        atomTypes = new byte[capacity];
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Puts an atom of the given element into a slot; the atom count is the number of atoms added. */
    public void addAtom(int index, byte type) {
        atomTypes[index] = type;
        atomCount++;
    }

    public int getAtomCount() {
        return atomCount;
    }

    public int getAtomType(int index) {
        return atomTypes[index];
    }

    public void setAtomType(int index, byte type) {
        atomTypes[index] = type;
    }

    public boolean areNeighbors(int i, int j) {
        for (int k = 0; k < bondCount; k++)
            if ((bondAtoms1[k] == i && bondAtoms2[k] == j) || (bondAtoms1[k] == j && bondAtoms2[k] == i))
                return true;
        return false;
    }

    public void addBond(int i, int j, byte type) {
        if (bondCount == bondTypes.length) {
            bondAtoms1 = java.util.Arrays.copyOf(bondAtoms1, 2 * bondCount);
            bondAtoms2 = java.util.Arrays.copyOf(bondAtoms2, 2 * bondCount);
            bondTypes = java.util.Arrays.copyOf(bondTypes, 2 * bondCount);
        }
        bondAtoms1[bondCount] = i;
        bondAtoms2[bondCount] = j;
        bondTypes[bondCount] = type;
        bondCount++;
    }

    public int getBondCount() {
        return bondCount;
    }

    /** Returns the slot of end 1 or 2 of a bond. */
    public int getBondAtom(int bond, int end) {
        return (end == 1) ? bondAtoms1[bond] : bondAtoms2[bond];
    }

    public int getBondType(int bond) {
        return bondTypes[bond];
    }
}
