package beldetia.struc;

/**
 * An edge of the molecular graph, joining two atoms.
 */
public class CEdge {

    protected MolAtom node1;
    protected MolAtom node2;

    public CEdge(MolAtom node1, MolAtom node2) {
        this.node1 = node1;
        this.node2 = node2;
    }

    public MolAtom getNode1() {
        return node1;
    }

    public MolAtom getNode2() {
        return node2;
    }
}
