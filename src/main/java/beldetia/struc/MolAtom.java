/*
 * Holds one atom's element number, coordinates, formal charge, alias, residue number and
 * hybridization state, plus the list of bonds that Molecule.add(MolBond) fills. The bond getters
 * and the edge getters read that same list, in the order the bonds were added.
 */
package beldetia.struc;

import java.util.ArrayList;

/**
 * An atom: element, coordinates, formal charge, alias (its name in the file) and the bonds that
 * Molecule.add(MolBond) registers on it.
 */
public class MolAtom implements Cloneable {

    private int atno;
    private double x, y, z;
    private int charge = 0;
    private String aliasstr = null;
    private int residueSeq = 0;
    private int hybridizationState = 0;
    /**
     * Package-private so that Molecule can register bonds on the atom directly.
     */
    ArrayList<MolBond> bonds = new ArrayList<MolBond>();

    public MolAtom(int atno, double x, double y, double z) {
        this.atno = atno;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getAtno() {
        return atno;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public int getCharge() {
        return charge;
    }

    public void setCharge(int charge) {
        this.charge = charge;
    }

    public String getAliasstr() {
        return aliasstr;
    }

    public void setAliasstr(String aliasstr) {
        this.aliasstr = aliasstr;
    }

    public void setResidueSeq(int residueSeq) {
        this.residueSeq = residueSeq;
    }

    public int getHybridizationState() {
        return hybridizationState;
    }

    public void setHybridizationState(int state) {
        hybridizationState = state;
    }

    public int getBondCount() {
        return bonds.size();
    }

    public MolBond getBond(int i) {
        return bonds.get(i);
    }

    public int getEdgeCount() {
        return bonds.size();
    }

    public CEdge getEdge(int i) {
        return bonds.get(i);
    }

    /** Copies the atom without its bonds. */
    public Object clone() {
        try {
            MolAtom atom = (MolAtom) super.clone();
            // A fresh list keeps the copy from sharing the original's list, where a bond added to
            // one atom would also show up on the other.
            atom.bonds = new ArrayList<MolBond>();
            return atom;
        } catch (CloneNotSupportedException ex) {
            // Object.clone only throws this for a class that is not Cloneable, so this line is not
            // reached.
            throw new InternalError(ex);
        }
    }
}
