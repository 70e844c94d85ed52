package beldetia.struc;

/**
 * A bond of a given type between two atoms: 1, 2 and 3 for single, double and triple bonds, 4
 * for aromatic ones; other values are kept as they are given.
 */
public class MolBond extends CEdge {

    private int type;

    public MolBond(MolAtom atom1, MolAtom atom2, int type) {
        super(atom1, atom2);
        this.type = type;
    }

    public MolAtom getAtom1() {
        return node1;
    }

    public MolAtom getAtom2() {
        return node2;
    }

    /** Returns the atom at the other end of the bond from the given one. */
    public MolAtom getOtherAtom(MolAtom atom) {
        return (node1 == atom) ? node2 : node1;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /** The distance of the two atoms in space. */
    public double getLength() {
        double dx = node1.getX() - node2.getX();
        double dy = node1.getY() - node2.getY();
        double dz = node1.getZ() - node2.getZ();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
