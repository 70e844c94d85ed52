package beldetia.marvin.modules;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Adds hydrogens (or lone pairs) to atoms in 3D.
 */
public class Hydrogenize {

    /**
     * Adds count atoms of the given atomic number to the molecule, each bonded to atom with a
     * single bond of the given length, in the free positions around it: tetrahedral, trigonal when
     * the atom has a double or aromatic bond, linear when it has a triple bond. Each new atom is
     * placed after the ones before it, which then count as neighbours.
     */
    public static void hydr3d(int atno, Molecule mol, MolAtom atom, int count, double length) {
        int geometry = 4;
        for (int i = 0; i < atom.getBondCount(); i++) {
            int type = atom.getBond(i).getType();
            if (type == 3)
                geometry = 2;
            else if ((type == 2 || type == 4) && geometry == 4)
                geometry = 3;
        }
        for (int n = 0; n < count; n++) {
            double[] d = newDirection(atom, geometry);
            MolAtom h = new MolAtom(atno,
                atom.getX() + length * d[0], atom.getY() + length * d[1], atom.getZ() + length * d[2]);
            mol.add(h);
            mol.add(new MolBond(atom, h, 1));
        }
    }

    /** A unit vector from the atom to the next free position of the given coordination. */
    private static double[] newDirection(MolAtom atom, int geometry) {
        int k = atom.getBondCount();
        double[] sum = new double[3];
        for (int i = 0; i < k; i++)
            sum = add(sum, 1, direction(atom, neighbor(atom, i)));
        if (k == 0)
            return new double[] {1, 0, 0};
        double[] d1 = direction(atom, neighbor(atom, 0));
        if (geometry == 2 || k >= geometry - 1) {
            double[] away = scale(sum, -1);
            return (norm(away) > 1e-6) ? unit(away) : perpendicular(d1, null);
        }
        if (k == 1) {
            // Ideal angle to the one neighbour, turned away from that neighbour's other neighbours.
            double angle = Math.toRadians((geometry == 3) ? 120 : 109.47);
            MolAtom nb = neighbor(atom, 0);
            double[] reference = null;
            for (int i = 0; i < nb.getBondCount() && reference == null; i++) {
                MolAtom far = neighbor(nb, i);
                if (far != atom)
                    reference = scale(direction(nb, far), -1);
            }
            double[] p = perpendicular(d1, reference);
            return add(scale(d1, Math.cos(angle)), Math.sin(angle), p);
        }
        // Tetrahedral with two neighbours: out of their plane, opposite to their bisector.
        double[] bisector = unit(add(d1, 1, direction(atom, neighbor(atom, 1))));
        double[] normal = cross(d1, direction(atom, neighbor(atom, 1)));
        normal = (norm(normal) > 1e-6) ? unit(normal) : perpendicular(bisector, null);
        double half = Math.toRadians(109.47 / 2);
        return add(scale(bisector, -Math.cos(half)), Math.sin(half), normal);
    }

    /** A unit vector perpendicular to d, along the part of reference perpendicular to d if it has one. */
    private static double[] perpendicular(double[] d, double[] reference) {
        double[] r = reference;
        if (r == null || norm(cross(d, r)) < 1e-6)
            r = (Math.abs(d[0]) < 0.9) ? new double[] {1, 0, 0} : new double[] {0, 1, 0};
        return unit(add(r, -dot(r, d), d));
    }

    private static MolAtom neighbor(MolAtom atom, int i) {
        return atom.getBond(i).getOtherAtom(atom);
    }

    private static double[] direction(MolAtom from, MolAtom to) {
        double[] d = {to.getX() - from.getX(), to.getY() - from.getY(), to.getZ() - from.getZ()};
        return (norm(d) > 1e-6) ? unit(d) : new double[] {0, 0, 1};
    }

    private static double[] add(double[] a, double f, double[] b) {
        return new double[] {a[0] + f * b[0], a[1] + f * b[1], a[2] + f * b[2]};
    }

    private static double[] scale(double[] a, double f) {
        return new double[] {f * a[0], f * a[1], f * a[2]};
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    private static double norm(double[] a) {
        return Math.sqrt(dot(a, a));
    }

    private static double[] unit(double[] a) {
        return scale(a, 1 / norm(a));
    }
}
