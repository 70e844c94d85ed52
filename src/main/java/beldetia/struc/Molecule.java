/*
 * Holds a molecule's atoms, bonds and string properties, finds its smallest set of smallest rings
 * and writes it as SMILES. add(MolBond) appends a bond to the molecule's list and to the list on
 * each of its atoms, and the ring search, the piece count and the SMILES writer all walk those
 * per-atom lists. indexMap turns atoms into their list positions for these walks. Each bond must
 * therefore join atoms already added to this molecule; otherwise the lookup gives null and
 * unboxing it throws NullPointerException.
 */
package beldetia.struc;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.IdentityHashMap;

/**
 * A molecule: atoms, the bonds between them, a name, a dimension and named properties.
 */
public class Molecule {

    /**
     * Spaces around each symbol make the contains test match whole symbols only, so "B" matches "
     * B " and is not found inside " Br ".
     */
    private static final String ORGANIC_SUBSET = " B C N O P S F Cl Br I ";
    /**
     * Atoms with this number are skipped by SmilesWriter, both as starting atoms and as neighbors.
     */
    private static final int LONE_PAIR = 111;

    private ArrayList<MolAtom> atoms = new ArrayList<MolAtom>();
    private ArrayList<MolBond> bonds = new ArrayList<MolBond>();
    private HashMap<String, String> properties = new HashMap<String, String>();
    private String name = "";
    private int dim = 0;

    public void add(MolAtom atom) {
        atoms.add(atom);
    }

    /** Adds the bond and registers it on both of its atoms. */
    public void add(MolBond bond) {
        bonds.add(bond);
        // The per-atom lists are the adjacency that the ring search and the SMILES writer follow;
        // a bond added twice is listed twice.
        bond.getAtom1().bonds.add(bond);
        bond.getAtom2().bonds.add(bond);
    }

    public MolAtom getAtom(int i) {
        return atoms.get(i);
    }

    public int getAtomCount() {
        return atoms.size();
    }

    public MolBond getBond(int i) {
        return bonds.get(i);
    }

    public int getBondCount() {
        return bonds.size();
    }

    public int getEdgeCount() {
        return bonds.size();
    }

    /** Returns the index of the atom in this molecule, or -1 if it is not here. */
    public int indexOf(MolAtom atom) {
        for (int i = 0; i < atoms.size(); i++)
            if (atoms.get(i) == atom)
                return i;
        return -1;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDim() {
        return dim;
    }

    public void setDim(int dim) {
        this.dim = dim;
    }

    public String getProperty(String key) {
        return properties.get(key);
    }

    public void setProperty(String key, String value) {
        properties.put(key, value);
    }

    /** Empties the molecule before a file of the given format is read into it. */
    public void clearForImport(String format) {
        atoms.clear();
        bonds.clear();
        properties.clear();
        name = "";
        dim = 0;
    }

    /**
     * Returns the smallest set of smallest rings, each as the atom indexes along the ring. The
     * candidates are the cycles closed by one bond over two shortest paths from a root atom;
     * taken shortest first, each that is independent of those taken joins the set, until it has
     * bonds - atoms + connected pieces rings.
     */
    public int[][] getSSSR() {
        int n = atoms.size();
        IdentityHashMap<MolAtom, Integer> index = indexMap();
        // The ring count is the cycle rank of the graph: for naphthalene, 11 bonds - 10 atoms + 1
        // piece = 2 rings. When the count is 0, no search runs.
        int ringCount = bonds.size() - n + countPieces(index);
        ArrayList<int[]> candidates = new ArrayList<int[]>();
        // Every atom serves as a root in turn, so a ring is usually found many times; the
        // elimination below drops the repeats as dependent.
        for (int root = 0; ringCount > 0 && root < n; root++) {
            int[] parent = new int[n];
            MolBond[] parentBond = new MolBond[n];
            // -2 marks an atom the breadth-first search has not reached, and -1 marks the root,
            // which is where closeCycle stops walking up.
            java.util.Arrays.fill(parent, -2);
            parent[root] = -1;
            int[] queue = new int[n];
            int head = 0, tail = 0;
            queue[tail++] = root;
            while (head < tail) {
                MolAtom atom = atoms.get(queue[head++]);
                for (MolBond bond : atom.bonds) {
                    int next = index.get(bond.getOtherAtom(atom));
                    if (parent[next] == -2) {
                        parent[next] = index.get(atom);
                        parentBond[next] = bond;
                        queue[tail++] = next;
                    }
                }
            }
            for (MolBond bond : bonds) {
                int x = index.get(bond.getAtom1());
                int y = index.get(bond.getAtom2());
                // Skips bonds outside the root's piece, whose ends were never reached, and bonds
                // of the tree; each remaining bond closes a cycle through the root.
                if (parent[x] == -2 || parentBond[x] == bond || parentBond[y] == bond)
                    continue;
                int[] cycle = closeCycle(parent, root, x, y);
                if (cycle != null)
                    candidates.add(cycle);
            }
        }
        // List.sort is stable, so among candidates of equal size, those from earlier roots come
        // first.
        candidates.sort((a, b) -> a.length - b.length);

        ArrayList<int[]> rings = new ArrayList<int[]>();
        // Elimination over bits: basis[p] holds an accepted cycle whose lowest bond index is p.
        // XOR with it clears bit p and can only set higher bits, so the loop ends. A candidate
        // that reduces to empty is a sum of rings already taken, as the perimeter of naphthalene
        // is the XOR of its two six-rings.
        BitSet[] basis = new BitSet[bonds.size()];
        for (int i = 0; i < candidates.size() && rings.size() < ringCount; i++) {
            BitSet v = cycleBonds(candidates.get(i));
            while (!v.isEmpty()) {
                int pivot = v.nextSetBit(0);
                if (basis[pivot] == null) {
                    basis[pivot] = v;
                    rings.add(candidates.get(i));
                    break;
                }
                v.xor(basis[pivot]);
            }
        }
        return rings.toArray(new int[rings.size()][]);
    }

    /**
     * Joins the tree paths root..x and y..root into a cycle; null when the two paths meet before
     * the root.
     */
    private int[] closeCycle(int[] parent, int root, int x, int y) {
        // pathX runs from x up to and including the root, because parent[root] is -1.
        ArrayList<Integer> pathX = new ArrayList<Integer>();
        for (int a = x; a != -1; a = parent[a])
            pathX.add(a);
        ArrayList<Integer> cycle = new ArrayList<Integer>();
        // For a benzene ring 0..5 with root 0, breadth-first search gives the tree 0-1-2-3 and
        // 0-5-4. Bond 3-4 then gives pathX [3,2,1,0], the walk from 4 collects [4,5], and the
        // prepends produce [0,1,2,3,4,5].
        for (int a = y; a != root; a = parent[a]) {
            // A shared atom means the two paths meet below the root, so joining them would not
            // give a simple ring.
            if (pathX.contains(a))
                return null;
            cycle.add(a);
        }
        for (int i = 0; i < pathX.size(); i++)
            cycle.add(0, pathX.get(i));
        int[] result = new int[cycle.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = cycle.get(i);
        return result;
    }

    private BitSet cycleBonds(int[] cycle) {
        BitSet set = new BitSet(bonds.size());
        for (int i = 0; i < cycle.length; i++) {
            MolAtom a = atoms.get(cycle[i]);
            // The modulo pairs the last atom with the first to close the ring. Each bit is the
            // bond's position in the molecule's list, found by identity because MolBond does not
            // override equals.
            MolAtom b = atoms.get(cycle[(i + 1) % cycle.length]);
            for (MolBond bond : a.bonds)
                if (bond.getOtherAtom(a) == b)
                    set.set(bonds.indexOf(bond));
        }
        return set;
    }

    /**
     * Counts connected pieces with a stack-based depth-first walk from each unseen atom. An atom
     * with no bonds is a piece of its own, and an empty molecule has 0 pieces.
     */
    private int countPieces(IdentityHashMap<MolAtom, Integer> index) {
        boolean[] seen = new boolean[atoms.size()];
        int pieces = 0;
        for (int i = 0; i < atoms.size(); i++) {
            if (seen[i])
                continue;
            pieces++;
            ArrayList<MolAtom> stack = new ArrayList<MolAtom>();
            stack.add(atoms.get(i));
            seen[i] = true;
            while (!stack.isEmpty()) {
                MolAtom atom = stack.remove(stack.size() - 1);
                for (MolBond bond : atom.bonds) {
                    int j = index.get(bond.getOtherAtom(atom));
                    if (!seen[j]) {
                        seen[j] = true;
                        stack.add(atoms.get(j));
                    }
                }
            }
        }
        return pieces;
    }

    /**
     * Writes the molecule in the given format. Only "smiles" is known: a plain SMILES string in
     * the order of the atoms, without stereo, lone pairs left out.
     */
    public String toFormat(String format) {
        if (!"smiles".equalsIgnoreCase(format))
            throw new IllegalArgumentException("Unknown format: " + format);
        return new SmilesWriter().write();
    }

    /**
     * Writes each connected piece from its first atom: a depth-first numbering finds the bonds
     * that close rings, then the atoms are written in that order, branches in parentheses.
     */
    private class SmilesWriter {

        /**
         * order holds depth-first numbers, with -1 for atoms not yet reached; ringDigits maps each
         * ring bond to its digit, which stays 0 until write opens the ring; digitsInUse holds the
         * digits that are open at the moment.
         */
        private final IdentityHashMap<MolAtom, Integer> index = indexMap();
        private final int[] order = new int[atoms.size()];
        private final MolBond[] parentBond = new MolBond[atoms.size()];
        private final HashMap<MolBond, Integer> ringDigits = new HashMap<MolBond, Integer>();
        private final BitSet digitsInUse = new BitSet();
        private final StringBuilder sb = new StringBuilder();
        private int counter = 0;

        String write() {
            java.util.Arrays.fill(order, -1);
            for (int i = 0; i < atoms.size(); i++) {
                // Each atom not yet numbered starts a new piece, joined to the previous one by
                // '.'.
                if (order[i] != -1 || atoms.get(i).getAtno() == LONE_PAIR)
                    continue;
                if (sb.length() > 0)
                    sb.append('.');
                visit(i, null);
                write(i);
            }
            return sb.toString();
        }

        /** Depth-first numbering; a bond to an atom seen before, other than the parent, closes a ring. */
        private void visit(int a, MolBond from) {
            // write follows the same children in the same bond order, so its output order equals
            // this numbering; the ring closures in write rely on that.
            order[a] = counter++;
            parentBond[a] = from;
            MolAtom atom = atoms.get(a);
            for (MolBond bond : atom.bonds) {
                MolAtom o = bond.getOtherAtom(atom);
                if (bond == from || o.getAtno() == LONE_PAIR)
                    continue;
                int b = index.get(o);
                // A numbered neighbor reached by a bond other than the parent bond closes a ring.
                // In benzene, for example, visiting atom 5 meets atom 0 by bond 5-0.
                if (order[b] == -1)
                    visit(b, bond);
                else if (!ringDigits.containsKey(bond))
                    ringDigits.put(bond, 0);
            }
        }

        private void write(int a) {
            MolAtom atom = atoms.get(a);
            sb.append(atomSymbol(atom));
            ArrayList<Integer> children = new ArrayList<Integer>();
            for (MolBond bond : atom.bonds) { // ring closures first, then ring openings
                MolAtom o = bond.getOtherAtom(atom);
                // The lower-numbered end was written earlier and chose the digit, so writing the
                // digit here closes the ring and frees it for reuse.
                if (ringDigits.containsKey(bond) && order[index.get(o)] < order[a]) {
                    int digit = ringDigits.get(bond);
                    digitsInUse.clear(digit);
                    sb.append(ringDigit(digit));
                }
            }
            for (MolBond bond : atom.bonds) {
                MolAtom o = bond.getOtherAtom(atom);
                if (o.getAtno() == LONE_PAIR)
                    continue;
                int b = index.get(o);
                if (ringDigits.containsKey(bond) && order[b] > order[a]) {
                    // Takes the smallest digit from 1 up that is not open; the bond symbol is
                    // written only at the opening end.
                    int digit = digitsInUse.nextClearBit(1);
                    digitsInUse.set(digit);
                    ringDigits.put(bond, digit);
                    sb.append(bondSymbol(bond)).append(ringDigit(digit));
                } else if (parentBond[b] == bond) {
                    children.add(b);
                }
            }
            // All children but the last go in parentheses, and the last one continues the chain:
            // benzene written from atom 0 with single bonds gives C1CCCCC1.
            for (int i = 0; i < children.size(); i++) {
                int b = children.get(i);
                boolean branch = i < children.size() - 1;
                sb.append(branch ? "(" : "").append(bondSymbol(parentBond[b]));
                write(b);
                sb.append(branch ? ")" : "");
            }
        }
    }

    private static String ringDigit(int digit) {
        // Digits from 10 up take the % form, so 12 gives %12.
        return (digit < 10) ? String.valueOf(digit) : "%" + digit;
    }

    private static String bondSymbol(MolBond bond) {
        switch (bond.getType()) {
            case 2: return "=";
            case 3: return "#";
            case 4: return ":";
            default: return "";
        }
    }

    private static String atomSymbol(MolAtom atom) {
        String symbol = PeriodicSystem.getSymbol(atom.getAtno());
        int charge = atom.getCharge();
        // Uncharged atoms of the organic subset are written bare. Others go in brackets with the
        // sign and, when it is above 1, the size of the charge, as in [O-] or [Fe+2], or with *
        // for a number that has no symbol.
        if (symbol != null && charge == 0 && ORGANIC_SUBSET.contains(" " + symbol + " "))
            return symbol;
        String chargeText = (charge == 0) ? "" : ((charge > 0) ? "+" : "-")
            + ((Math.abs(charge) > 1) ? String.valueOf(Math.abs(charge)) : "");
        return "[" + ((symbol == null) ? "*" : symbol) + chargeText + "]";
    }

    private IdentityHashMap<MolAtom, Integer> indexMap() {
        // Keys are compared by identity, and an atom added twice maps to its last position.
        IdentityHashMap<MolAtom, Integer> index = new IdentityHashMap<MolAtom, Integer>();
        for (int i = 0; i < atoms.size(); i++)
            index.put(atoms.get(i), i);
        return index;
    }
}
