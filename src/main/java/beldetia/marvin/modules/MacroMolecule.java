/*
 * Collects the records of a PDB structure, fed in one at a time through the add and model calls,
 * into an ordered list of components: polymer chains (Protein or NucleicAcid), hetero groups and
 * Water, plus header text, compounds and secondary structure. The constructor must receive
 * per-chain residue and atom counts and per-hetero atom counts, keyed through Hashtables, because
 * chains and groups allocate fixed-size arrays when they are first created. The select methods
 * move the cursor fields currentChain, currentHetero and currentComponent, so consecutive atoms of
 * one residue reuse the last match before any list search. A polymer stores each residue's atoms
 * in the slots of its residue template, and a positive-infinity x coordinate marks a slot never
 * read. After end() lets each hetero group repair its bonds, toMolecule copies every component's
 * atoms and bonds into a Molecule.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.GeomCalc;
import beldetia.struc.CEdge;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.StaticMolecule;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public
class MacroMolecule {

    /**
     * Header texts start empty, not null; the add methods below append each record's text plus a
     * space, so continuation lines join in arrival order.
     */
    private String classification = new String();
    private String depositionDate = new String();
    private String idCode = new String();
    private String title = new String();
    private String source = new String();
    private String keywords = new String();
    private String expData = new String();
    private String author = new String();

    /**
     * Number of models; Polymer sizes its model array from it, so model serials 1 to modelCount
     * index that array directly.
     */
    private int modelCount = 1;

    /**
     * Maps a chain id to its index in chainResidueCounts and chainAtomCounts; startChain unboxes
     * the lookup, so every chain id met in the records must be a key.
     */
    private Hashtable chainIndexes = null;
    private int[] chainResidueCounts = null;
    private int[] chainAtomCounts = null;

    /**
     * Maps a hetero id to its index in hetAtomCounts; addAtom throws when a new hetero group's id
     * is not a key.
     */
    private Hashtable hetIndexes = null;
    private int[] hetAtomCounts = null;

    /**
     * Compounds in the order addCompound was called; addChain always attaches to the last one.
     */
    private Vector compounds = new Vector();
    /**
     * Every chain, hetero group and water in creation order; all searches, totals and the final
     * Molecule walk this list.
     */
    private Vector components = new Vector();

    private boolean hasWater = false;

    /**
     * Last accepted molecule id; it starts at 0, so the first addMolId must pass 1.
     */
    private int molId = 0;
    /**
     * Null until the first name arrives; later addMolName calls append to it.
     */
    private String molName = null;
    /**
     * Model serial set by beginModel; atoms read while it is 1 create chains and fill model 1,
     * later serials only fill extra coordinate sets.
     */
    private int currentModel = 1;
    /**
     * Cursor left by the last select call; selectChain uses it without a search while it is a
     * Polymer of the wanted chain.
     */
    private Component currentComponent = null;
    private Polymer currentChain = null;
    private HeteroComponent currentHetero = null;

    /**
     * Totals cached by the count getters; zero means not yet computed, so a structure whose total
     * really is zero is summed again on every call.
     */
    private int cachedAtomCount = 0;
    private int cachedDefinedAtomCount = 0;
    private int cachedHydrogenCount = 0;

    static double square(double value) {
	return value * value;
    }	   

    /**
     * Euclidean distance in the atoms' coordinate units; BondMaker.createBonds passes it to
     * guessBondType for comparison with tabulated bond lengths.
     */
    static double distance(MolAtom atom1, MolAtom atom2) {
	return Math.sqrt(square(atom1.getX() - atom2.getX()) + square(atom1.getY() - atom2.getY()) + square(atom1.getZ() - atom2.getZ()));
    }

    /**
     * The arrays and maps are kept by reference; the maps must already contain every chain and
     * hetero id that later records name.
     */
    public MacroMolecule(int modelCount, Hashtable chainIndexes, int[] chainResidueCounts, int[] chainAtomCounts, Hashtable hetIndexes, int[] hetAtomCounts) {
	this.modelCount = modelCount;
	this.chainIndexes = chainIndexes;
	this.chainResidueCounts = chainResidueCounts;
	this.chainAtomCounts = chainAtomCounts;
	this.hetIndexes = hetIndexes;
	this.hetAtomCounts = hetAtomCounts;
    }

    /**
     * Replaces, rather than appends, the three values that getHeader combines.
     */
    public void addHeader(String classification, String depositionDate, String idCode) {
	this.classification = classification;
	this.depositionDate = depositionDate;
	this.idCode = idCode;
    }

    /**
     * Appends the text and a trailing space, so title lines "A" and "B" become "A B " and the
     * result always ends with a space.
     */
    public void addTitle(String title) {
	this.title = this.title + title + " ";
    }

    public void addSource(String source) {
	this.source = this.source + source + " ";
    }

    public void addKeywords(String keywords) {
	this.keywords = this.keywords + keywords + " ";
    }

    public void addExpData(String expData) {
	this.expData = this.expData + expData + " ";
    }

    public void addAuthor(String author) {
	this.author = this.author + author + " ";
    }

    /**
     * Ids must arrive as 1, 2, 3 in order: after 2 has been accepted, passing 2 again throws the
     * already-defined message and passing 4 throws because 3 is missing; only 3 is stored.
     */
    public void addMolId(int molId) throws BadMoleculeException {
        if (this.molId == molId) {
	    throw new BadMoleculeException("Bad molecule id " + molId + ", this id has already been defined.");
        } else if (this.molId + 1 != molId) {
	    throw new BadMoleculeException("Bad molecule id " + molId + ", MOL_ID " + (this.molId + 1) + " has not been defined.");
	}
        this.molId = molId;
    }

    /**
     * The first part is copied as given; each later part is appended followed by a space.
     */
    public void addMolName(String name) throws BadMoleculeException {
	if (molName == null) {
	    molName = new String(name);
	} else {
	    molName = molName.concat(name).concat(" ");
	}
    }

    /**
     * The first compound name also becomes the molecule name unless a name was already set; the
     * compound records the current molId.
     */
    public void addCompound(String name) throws BadMoleculeException {
	if (molName == null) {
	    molName = new String(name);
	}
	compounds.addElement(new Compound(molId, name));
    }

    /**
     * Attaches the chain id to the most recently added compound; calling this before any
     * addCompound makes elementAt(-1) throw.
     */
    public void addChain(String id) throws BadMoleculeException {
	Compound compound = (Compound)compounds.elementAt(compounds.size() - 1);
	compound.addChain(id);
    }


    /**
     * Selects the chain or creates it as a protein with no sequence length, then stores the range;
     * addSeqRange also rewinds the sequence index so the next SEQRES residue lands at index 0.
     */
    public void addSeqNoRange(String chainId, int from, int to) throws BadMoleculeException {
        selectChain(chainId);
	if (currentChain == null) {
	    startChain(chainId, 0, true);
	}
        currentChain.addSeqRange(from, to);
    }
	
    /**
     * Returns false and does nothing when the residue is neither an amino acid nor a nucleic acid.
     * Otherwise the first such residue of an unseen chain decides whether it is created as Protein
     * or NucleicAcid and sets its sequence length; a chain created earlier without a length, for
     * example by addSeqNoRange, receives the length now.
     */
    public boolean addSeqres(String chainId, int residueCount, String residue) throws BadMoleculeException {

	boolean protein = PDBResidues.isAminoAcid(residue);
	boolean nucleicAcid = PDBResidues.isNucleicAcid(residue);
	if (!protein && !nucleicAcid) return false;

	selectChain(chainId);

	if (currentChain == null && (protein || nucleicAcid)) {
	    startChain(chainId, residueCount, protein);
	} else if (currentChain != null && currentChain.getSequenceResidueCount() == 0) {
	    currentChain.setSequenceResidueCount(residueCount);
	}

	return true;
    }

    /**
     * Appends one residue type to the chain selected by the preceding addSeqres(String, int,
     * String) call, which must have returned true for that chain.
     */
    public void addSeqres(int type) throws BadMoleculeException {
	if (currentChain == null) {
	    throw new BadMoleculeException("Bad usage: Chain id has not been defined in SEQRES");
	}
	currentChain.addSequenceResidue(type);
    }

    /**
     * Looks the group up as model 1 and creates it only when absent, so a repeated HET line for
     * the same group, chain, residue and insertion code adds nothing; the atom count presizes the
     * group's serial array.
     */
    public void addHet(String name, String chainId, int residueNo, char iCode, int atomCount) {
	
        if (!selectHetero(name, 1, chainId, iCode, residueNo)) {
	    currentHetero = new HeteroComponent(name, currentModel, chainId, residueNo, iCode, atomCount);
	    components.addElement(currentHetero);
	}
    }

    /**
     * Names every hetero group with this id, in all chains and models; HeteroComponent.setName
     * appends the text in parentheses.
     */
    public void addHetNam(String resName, String hetNam) {

	HeteroComponent het;
	ComponentIterator iter = getIterator();
	while (iter.hasNext()) {
	    Component component = iter.next();
	    if (!(component instanceof HeteroComponent)) continue;
	    het = (HeteroComponent)component;
	    if (het.getHetId().equals(resName)) {
		het.setName(hetNam);
	    }
	}
    }

    public void addHelix(
			   int num,
			   String helixId, 
			   String chainId, 
			   int initSeqNum,
			   char initICode, 
			   int endSeqNum,
			   char endICode, 
			   int helixClass, 
			   int length)
    {

	// An unseen chain is created here as a protein, so helix records may come before the chain's
	// atoms; an existing nucleic acid chain with this id throws.
	selectChain(chainId);
	if (currentChain == null) {
	    startChain(chainId, 0, true);
	}

	if (!(currentChain instanceof Protein)) {
	    throw new RuntimeException("No such protein chain:" + chainId);
	}

	((Protein)currentChain).addHelix(num, 
			     helixId, 
			     chainId, 
			     initSeqNum,
			     initICode, 
			     endSeqNum, 
			     endICode,
			     helixClass, 
			     length);
    }


    public void addSheet(int num,
			 String sheetId, 
			 String chainId, 
			 int initSeqNum,
			 char initICode, 
			 int endSeqNum,
			 char endICode, 
			 int sense, 
			 int numStrands)
    {
	// Unlike addHelix, sheets never create a chain: it must already exist and be a Protein,
	// otherwise a RuntimeException is thrown.
	selectChain(chainId);

	if (currentChain == null) {
	    throw new RuntimeException("No such protein chain:" + chainId);
	}
	if (!(currentChain instanceof Protein)) {
	    throw new RuntimeException("No such protein chain:" + chainId);
	}
	
	((Protein)currentChain).addSheet(num, 
			     sheetId, 
			     chainId, 
			     initSeqNum,
			     initICode, 
			     endSeqNum, 
			     endICode,
			     sense, 
			     numStrands);
    }

    public void addTurn(int num,
			 String sheetId, 
			 String chainId, 
			 int initSeqNum,
			 char initICode, 
			 int endSeqNum,
			 char endICode)
    {
	// Same rule as addSheet: the protein chain must already exist.
	selectChain(chainId);

	if (currentChain == null) {
	    throw new RuntimeException("No such protein chain:" + chainId);
	}
	if (!(currentChain instanceof Protein)) {
	    throw new RuntimeException("No such protein chain:" + chainId);
	}
	
	((Protein)currentChain).addTurn(num, 
			     sheetId, 
			     chainId, 
			     initSeqNum,
			     initICode, 
			     endSeqNum, 
			     endICode);
    }


    /**
     * In model 1 the chain is created with residue and atom arrays sized from the constructor
     * tables and appended to the components; in later models it is only reselected from the chains
     * model 1 created. A nonzero sequence count is applied afterwards.
     */
    private void startChain(String chainId, int sequenceResidueCount, boolean protein) {
	int chainIndex = ((Integer)chainIndexes.get(chainId)).intValue();
	if (currentModel == 1) {
	    currentComponent = currentChain = (protein)?
		new Protein(chainId, modelCount, chainResidueCounts[chainIndex], chainAtomCounts[chainIndex]):
		new NucleicAcid(chainId, modelCount, chainResidueCounts[chainIndex], chainAtomCounts[chainIndex]);
	    components.addElement(currentComponent);
	} else {
	    selectChain(chainId);
	}

	if (sequenceResidueCount != 0) {
	    currentChain.setSequenceResidueCount(sequenceResidueCount);
	}
    }

    /**
     * Only records the serial; atoms read afterwards use it to choose between filling model 1 and
     * filling an extra model.
     */
    public void beginModel(int num) throws BadMoleculeException {
	currentModel = num;
    }

    public void endModel() throws BadMoleculeException {
    }

    /**
     * Atoms go one of two ways. Those flagged hetero, or whose residue name is not a known residue
     * type, go into a HeteroComponent matched by name, model, chain, residue number and insertion
     * code, created on first use. All others go into the slot storage of their chain, created on
     * first use as a nucleic acid when the residue name is one and as a protein otherwise.
     */
    public void addAtom(int serial, String name, char altLoc, String resName, String chainId, int residueNo, char iCode, float x, float y, float z, String symbol, int charge, boolean hetero, float bfactor)
	throws BadMoleculeException
    {
	// An atom without a name is ignored.
	if (name == null) return;

	int residueType = PDBResidues.getResidueTypeId(resName);

	if (hetero || residueType == -1) {
	    
	    // On a match this moves currentHetero to that group; otherwise it leaves it null and a new
	    // group is made below.
	    selectHetero(resName, currentModel, chainId, iCode, residueNo);
	    if (currentHetero == null) {
		// Every new hetero group needs a size, taken from the FORMUL-derived table.
		if (!hetIndexes.containsKey(resName)) {
		    throw new RuntimeException("FORMUL record is missing, cannot add water (or other hetero group).");
		}
		// A modified residue is sized by its residue template's atom count rather than by the
		// table entry.
		if (PDBResidues.isModRes(resName)) {
		    int modResType = PDBResidues.getResidueTypeId(resName);
		    currentHetero = new HeteroComponent(resName, currentModel, chainId, residueNo, iCode, PDBResidues.getResidueAtomCount(modResType));
		    components.addElement(currentHetero);
		} else {
		    int index = ((Integer)hetIndexes.get(resName)).intValue();
		    currentHetero = new HeteroComponent(resName, currentModel, chainId, residueNo, iCode, hetAtomCounts[index]);
		    components.addElement(currentHetero);		    
		}
	    } 
	    residueType = PDBResidues.getResidueTypeId(resName);

	    // On the first atom of a modified residue, a residue entry is also reserved in the current
	    // chain, so the chain keeps a residue for it alongside its other residues.
	    if (PDBResidues.isModRes(resName) && currentHetero.getDefinedAtomCount() == 0) {
		currentChain.addModRes(residueType, PDBResidues.getResidueAtomCount(residueType), residueNo);
	    }
	    currentHetero.addAtom(serial, name, residueNo, iCode, x, y, z, symbol, charge);

	} else { // build a residue level chain
	    
	    selectChain(chainId);
	    if (currentChain == null) {
		startChain(chainId, 0, !PDBResidues.isNucleicAcid(resName));
	    }
	    // Slot of this atom name within the residue template; -1 for an unknown name, which the
	    // chain then drops.
	    int atomType = PDBResidues.getResidueAtomIndex(residueType, name);
	    // Model 1 defines residues, offsets and serials; later models only write coordinates into
	    // slots laid out by model 1.
	    if (currentModel == 1) {
		currentChain.addAtom(serial, residueType, atomType, residueNo, iCode, x, y, z, bfactor);
	    } else {
		currentChain.addModelAtom(currentModel, residueType, atomType, residueNo, iCode, x, y, z, bfactor);
	    }
	}
    }

    /**
     * Returns the offset, within the chain's current residue, of the heavy atom nearest the point,
     * not an absolute atom index.
     */
    protected int findParentAtom(float x, float y, float z) {
	return currentChain.findNearestAtom(x, y, z);
    }

    /**
     * Takes a connection record as five serials: the atom first, then up to four neighbours. Only
     * neighbours lying in the same hetero group as the first atom get a bond; if the first atom is
     * in no group findable by serial, such as a chain atom, the record is ignored. The array must
     * hold at least five entries.
     */
    public void addBond(int[] atoms) {

	int[] in = new int[5];
	in[0] = findHeteroIndex(atoms[0]);
	if (in[0] == -1) {
	    return;
	}
	for (int i = 1; i < 5; i++) {
	    in[i] = findHeteroIndex(atoms[i]);
	}
	currentHetero = (HeteroComponent)components.elementAt(in[0]);
	for (int i = 1; i < 5; i++) {
	    if (in[0] == in[i]) {
		currentHetero.addBond(atoms[0], atoms[i]);  // these atoms are in the same hetero group
	    }
	}
    }

    /**
     * Registers one Water component for all water atoms; its arrays are sized to oCount plus
     * hCount, so no more atoms than that may be added.
     */
    public void addWater(String name, int oCount, int hCount) {
	components.addElement(new Water(name, oCount, hCount));
	hasWater = true;
    }

    public boolean hasWater() {
	return hasWater;
    }

    public void addTer() {}

    /**
     * The HYDROGENIZE_LIGAND bit turns on implicit hydrogens and ADD_LP lone pairs for every
     * hetero group, Water included through its own fixBonds. A water component at the front of the
     * list is then moved to the end. Only element 0 is checked, and an empty component list throws
     * ArrayIndexOutOfBoundsException here.
     */
    public void end(int flags, boolean enhanceChirality) {
	ComponentIterator iter = getIterator();
	while (iter.hasNext()) {
	    Component component = iter.next();
	    if (!(component instanceof HeteroComponent)) continue;
	    HeteroComponent hetero = (HeteroComponent)component;
	    hetero.fixBonds(enhanceChirality, (flags & PDBReader.HYDROGENIZE_LIGAND) != 0, (flags & PDBReader.ADD_LP) != 0);
	}
	if (components.elementAt(0) instanceof Water) {
	    components.add(components.elementAt(0));
	    components.remove(0);
	}
    }

    /**
     * Each call starts a fresh iterator over the live component list, so components added
     * meanwhile are seen.
     */
    public ComponentIterator getIterator() {
	return new ComponentIterator(components);
    }

    public String getName() {
	return molName;
    }

    /**
     * All three parts are empty strings until addHeader is called.
     */
    public String getHeader() {
	return 
	    classification
	    + ", deposited on "
	    + depositionDate
	    + ", idCode: "
	    + idCode;
    }

    public String getTitle() {
	return title;
    }
    
    public String getSource() {
	return source;
    }

    public String getKeywords() {
	return keywords;
    }

    public String getExpData() {
	return expData;
    }

    public String getAuthor() {
	return author;
    }

    /**
     * Moves the chain cursor as a side effect and returns null when no chain has this id.
     */
    public Polymer getChain(String chainId) {
	selectChain(chainId);
	return currentChain;
    }

    //  Private

    private void selectChain(String chainId) {
        // Fast path when the cursor already points at this chain; otherwise a linear search takes
        // the first Polymer whose id matches and updates both cursors, or clears them when none
        // matches.
        if (currentComponent == null 
	    || !(currentComponent instanceof Polymer) 
	    || !(((Polymer)currentComponent).hasChain(chainId)))
	{
	    ComponentIterator iter = getIterator();
	    while (iter.hasNext()) {
		Component component = iter.next();
		if (!(component instanceof Polymer)) continue;
		Polymer polymer = (Polymer)component;
		if (polymer.hasChain(chainId)) {
		    currentComponent = currentChain = polymer;
		    return;
		}
	    }
	    currentComponent = currentChain = null;
	}
    }

    /**
     * Returns true with the cursor on a group of this id that, unless it is Water, also matches
     * residue number, chain, insertion code and model; Water matches on the id alone, so every
     * water atom collects in the single Water component. On failure both cursors are cleared.
     */
    private boolean selectHetero(String hetId, int modelSerial, String chainId, char insertion, int residueNo) {

	if (currentHetero == null 
	    || !(currentHetero.getHetId().equals(hetId))
	    || hetId != null && 
	    !(currentHetero instanceof Water) &&  
	    (currentHetero.getSeqNum() != residueNo 
	    || !currentHetero.getChainId().equals(chainId) 
	    || currentHetero.getICode() != insertion
	    || currentHetero.getModelSerial() != modelSerial))
	{
	    HeteroComponent hetero;
	    ComponentIterator iter = getIterator();
	    while (iter.hasNext()) {
		Component component = iter.next();
		if (!(component instanceof HeteroComponent)) continue;
		hetero = (HeteroComponent)component;
		if (hetero.getHetId().equals(hetId) &&
		    (hetero instanceof Water ||
		    hetero.getSeqNum() == residueNo &&
		    hetero.getChainId().equals(chainId) &&
		    hetero.getICode() == insertion &&
		    hetero.getModelSerial() == modelSerial))
		{
		    currentHetero = hetero;
		    currentComponent = hetero;
		    return true;
		}
	    }
	    currentComponent = currentHetero = null;
	    return false;
	} else {
	    return true;
	}
    }	

    /**
     * Index in components of the hetero group holding this serial, or -1.
     */
    private int findHeteroIndex(int atomIndex) {
	return findComponentIndex(atomIndex, HeteroComponent.class);
    }

    /**
     * Looks for the atom in a Protein first and tries nucleic acid chains only when no protein
     * holds it; either way the index is returned only if that component's chain id matches, else
     * -1.
     */
    private int findChainIndex(int atomIndex, String chainId) {
	int proteinIndex;
	int index;
	proteinIndex = findComponentIndex(atomIndex, Protein.class);
	index = (proteinIndex != -1 && 
	    ((Component)components.elementAt(proteinIndex)).getChainId().equals(chainId))?
	    proteinIndex: -1;
	if (proteinIndex == -1) {
	    int nucleicIndex = findComponentIndex(atomIndex, NucleicAcid.class);
	    index = (nucleicIndex != -1 && 
		((Component)components.elementAt(nucleicIndex)).getChainId().equals(chainId))?
		nucleicIndex: -1;
	}
	return index;
    }

    /**
     * Compares exact runtime classes, so a Water, though a HeteroComponent, never matches
     * HeteroComponent.class; returns the first component holding the serial.
     */
    private int findComponentIndex(int atomIndex, Class clazz) {
	for (int i = 0; i < components.size(); i++) {
	    Component component = ((Component)components.elementAt(i));
	    if (!component.getClass().equals(clazz)) continue;
	    if (component.containsAtom(atomIndex)) return i;
	} 
	return -1;
    }

    /**
     * Keeps the cursor when it already holds the serial; otherwise searches by serial and clears
     * both cursors when no group has it.
     */
    private void selectHeteroByAtom(int atomIndex) {
	if (currentHetero == null || !currentHetero.containsAtom(atomIndex)) {
	    int index = findHeteroIndex(atomIndex);
	    if (index != -1) {
		currentComponent = currentHetero = 
		(HeteroComponent)components.elementAt(index);
	    } else {
		currentHetero = null;
		currentComponent = null;
	    }
	}
    }
    
    /**
     * Matches on the hetero id alone, taking the first group in list order whatever its chain,
     * residue or model.
     */
    private boolean selectHeteroById(String hetId) {
	if (currentHetero == null || !currentHetero.getHetId().equals(hetId)) {
	    HeteroComponent hetero;
	    ComponentIterator iter = getIterator();
	    while (iter.hasNext()) {
		Component component = iter.next();
		if (!(component instanceof HeteroComponent)) continue;
		hetero = (HeteroComponent)component;
		if (hetero.getHetId().equals(hetId)) {
		    currentHetero = hetero;
		    currentComponent = hetero;
		    return true;
		}
	    }
	    currentComponent = null;
	    currentHetero = null;
	    return false;
	}
	return true;
    }
    
    /**
     * Returns true as soon as any component is a HeteroComponent, Water included.
     */
    private boolean hasHetero(char chainId) {
	ComponentIterator iter = getIterator();
	while (iter.hasNext()) {
	    if (iter.next() instanceof HeteroComponent) {
		return true;
	    }
	}
	return false;
    }

    /**
     * Sums Component.getAtomCount over all components; for chains this counts template slots, read
     * or not. The total is cached once nonzero and is not refreshed by components added later.
     */
    public int getAtomCount() {

	if (cachedAtomCount != 0) return cachedAtomCount;

	ComponentIterator iter = getIterator();
	while (iter.hasNext()) {
	    Component component = iter.next();
	    cachedAtomCount += component.getAtomCount();
	}
	return cachedAtomCount;
    }

    /**
     * Sums only atoms actually read; cached the same way as getAtomCount.
     */
    public int getDefinedAtomCount() {

	if (cachedDefinedAtomCount != 0) return cachedDefinedAtomCount;

	ComponentIterator iter = getIterator();
	while (iter.hasNext()) {
	    Component component = iter.next();
	    cachedDefinedAtomCount += component.getDefinedAtomCount();
	}
	return cachedDefinedAtomCount;
    }

    /**
     * Sums hydrogens read; cached like the other totals.
     */
    public int getHydrogenCount() {

	if (cachedHydrogenCount != 0) return cachedHydrogenCount;

	ComponentIterator iter = getIterator();
	while (iter.hasNext()) {
	    Component component = iter.next();
	    cachedHydrogenCount += component.getHydrogenCount();
	}
	return cachedHydrogenCount;
    }

    /**
     * Each component appends its own atoms and bonds in list order, so after end() has moved a
     * leading Water to the back the water atoms follow the rest. The header texts are then
     * attached as properties.
     */
    public void toMolecule(Molecule molecule) {
	ComponentIterator iter = getIterator();
	while (iter.hasNext()) {
	    iter.next().addToMolecule(molecule);
	}
	molecule.setDim(3);

	molecule.setProperty("pdb.classification", classification);
	molecule.setProperty("pdb.idcode", idCode);
	molecule.setProperty("pdb.title", title);
	molecule.setProperty("pdb.source", source);
	molecule.setProperty("pdb.keywds", keywords);
	molecule.setProperty("pdb.expdta", expData);
	molecule.setProperty("pdb.author", author);
    }

    /**
     * Prints compounds, then components, to standard output.
     */
    void dump() {
	for (int i = 0; i < compounds.size(); i++) {
	    ((Compound)compounds.elementAt(i)).dump();
	}
	ComponentIterator iter = getIterator();
	while (iter.hasNext()) {
	    iter.next().dump();
	}
    }

    /**
     * A cursor over a Vector: index starts at -1, next pre-increments and returns the element, and
     * current returns the element last given by next, so calling current before next throws.
     */
    public class ComponentIterator {

	private int index = -1;
	private Vector components = null;

	protected ComponentIterator(Vector components) {
	    this.components = components;
	    index = -1;
	}

	public boolean hasNext() {
	    return index + 1 < components.size();
	}

	public Component current() {
	    return (Component)components.elementAt(index);
	}

	public Component next() {
	    return (Component)components.elementAt(++index);
	}
    }

    
    public class BadMoleculeException extends Exception {
	
	public BadMoleculeException(String message) {
	    super(message);
	}
    }

    /**
     * Base of every structure part. For chains atomCount counts template slots and
     * definedAtomCount only atoms read; for hetero groups both grow by one per atom.
     */
    public class Component {

	protected String name = null;
	protected String chainId;
	protected char iCode;
	protected int atomCount = 0;
	protected int hCount = 0;
	protected int definedAtomCount = 0;
	protected int definedHCount = 0;
	protected int bondCount = 0;
	/**
	 * Serials of the component's atoms by local atom index; chains fill it by slot.
	 */
	int[] atomSerials = null;

	/**
	 * The single-argument form gives a blank chain id.
	 */
	public Component(String name) {
	    this.name = name;
	    this.chainId = new String(" ");
	}

	public Component(String name, String chainId, char iCode) {
	    this.name = name;
	    this.chainId = chainId;
	    this.iCode = iCode;
	}

	public void setName(String name) {
	    this.name = name;
	}

	public String getName() {
	    return name;
	}

	/**
	 * The base has no labels and returns an empty string.
	 */
	public String getAtomLabel(int atomIndex) {
	    return "";
	}

	public String getChainId() {
	    return chainId;
	}

	public char getICode() {
	    return iCode;
	}

	public int getAtomCount() {
	    return atomCount;
	}

	public int getDefinedAtomCount() {
	    return definedAtomCount;
	}

	public int getHydrogenCount() {
	    return hCount;
	}

	/**
	 * Linear scan used by chains; HeteroComponent replaces it with a lookup in its serial map.
	 */
	public boolean containsAtom(int atomSerial) {
	    for (int i = 0; i < atomSerials.length; i++) {
		if (atomSerials[i] == atomSerial) {
		    return true;
		}
	    }
	    return false;
	}

	/**
	 * Base components have no atoms; a null iterator makes addToMolecule add nothing.
	 */
	public MoleculeIterators.AtomIteratorInterface getAtomIterator(boolean explicitHydrogens) {
	    return null;
	}

	public MoleculeIterators.BondIteratorInterface getBondIterator(boolean explicitHydrogens) {
	    return null;
	}

	public MoleculeIterators.AtomPropertyInterface getAtomProperty() {
	    return null;
	}

	/**
	 * Atoms are created in iterator order and remembered by slot index in an array sized by
	 * getMaxIndex, so bond ends given as slot indices map back to the new MolAtom objects. A bond
	 * is added only when both ends were emitted, which drops bonds to slots the atom iterator
	 * skipped.
	 */
	public void addToMolecule(Molecule mol) {
	    MolAtom[] atoms;
	    int atomIndex1, atomIndex2;
	    MoleculeIterators.AtomIteratorInterface atomIter = getAtomIterator(true);
	    
	    // No atom iterator means no atoms and no bonds for this component.
	    if (atomIter == null) return;
	    atoms = new MolAtom[atomIter.getMaxIndex()];
	    atomIter.reset();
	    MolAtom atom;
	    while (atomIter.hasNext()) {
		atom = new MolAtom(atomIter.getAtomType(), 
				   atomIter.getX(), 
				   atomIter.getY(), 
				   atomIter.getZ());
		mol.add(atom);
		atoms[atomIter.getCurrentAtomId()] = atom;
		atomIter.next();
	    }
	    MoleculeIterators.BondIteratorInterface bondIter = getBondIterator(true);
	    bondIter.reset();
	    while (bondIter.hasNext()) {
		atomIndex1 = bondIter.getAtomIndex(1);
		atomIndex2 = bondIter.getAtomIndex(2);
		if (atoms[atomIndex1] != null && atoms[atomIndex2] != null) {
		    mol.add(new MolBond(atoms[atomIndex1],
				    atoms[atomIndex2],
				    bondIter.getBondType()));
		}
		bondIter.next();
	    }
	}

	void dump() {
	    System.out.println("Component:: name: "+ name);
	}

    } // end Component

    /**
     * Holds all water atoms in a fixed-capacity StaticMolecule with parallel coordinate arrays,
     * and bonds them by distance in fixBonds.
     */
    public class Water extends HeteroComponent {
	
	int oxygenCount;
	int otherAtomCount;
	StaticMolecule molecule;

	/**
	 * Coordinates by atom index, filled by addAtom in arrival order.
	 */
	public float[] xCoords = null;
	public float[] yCoords = null;
	public float[] zCoords = null;

	/**
	 * The capacity oCount plus otherCount is fixed here; addAtom fills indices 0 up to that total
	 * minus one.
	 */
	public Water(String name, int oCount, int otherCount) {
	    super(name);
	    this.oxygenCount = oCount;
	    this.otherAtomCount = otherCount;
	    this.hetId = name;
	    molecule = new StaticMolecule(oCount + otherCount);
	    this.name = name;
	    molecule.setName(name);
	    xCoords = new float[oCount + otherCount];
	    yCoords = new float[oCount + otherCount];
	    zCoords = new float[oCount + otherCount];
	}

	public boolean isWater() {
	    return true;
	}

	/**
	 * The pairwise pass is skipped above 3000 atoms. For each oxygen, every later atom closer than
	 * 1 gets a bond of type 5 if not yet bonded; oxygen pairs that close are also counted per
	 * atom, and afterwards each atom with exactly one such oxygen contact is retyped to atomic
	 * number 1.
	 */
	protected void fixBonds(boolean enhanceChirality, boolean implicitHydrogens, boolean addLonePair) {
	    if (oxygenCount + otherAtomCount > 3000) return;

	    int[] waterBonds = null;
	    for (int i = 0; i < molecule.getAtomCount(); i++) {
		if (molecule.getAtomType(i) == 8) {
		    for (int j = i + 1; j < molecule.getAtomCount(); j++) {
			// j starts after i, so each pair is tested once.
			if (GeomCalc.distance(xCoords[i], yCoords[i], zCoords[i], xCoords[j], yCoords[j], zCoords[j]) < 1) {
			    if (molecule.getAtomType(j) == 8) {
				if (waterBonds == null) {
				    waterBonds = new int[molecule.getAtomCount()];
				}
				waterBonds[i]++;
				waterBonds[j]++;
			    }
			    if (!molecule.areNeighbors(i, j)) {
				molecule.addBond(i, j, (byte) 5);
			    }
			}
		    }
		}
	    }
	    if (waterBonds != null) {
		for (int i = 0; i < waterBonds.length; i++) {
		    if (waterBonds[i] == 1) {
			molecule.setAtomType(i, (byte) 1);
		    }
		}
	    }
	}

	/**
	 * Type 111 is shown as LP, anything else by its element symbol.
	 */
	public String getAtomLabel(int atomIndex) {
	    int type = molecule.getAtomType(atomIndex);
	    if (type == 111) return "LP";
	    return PeriodicSystem.getSymbol(type);
	}

	/**
	 * The StaticMolecule index is the running atomCount, matching the coordinate arrays; the
	 * serial and atom name are not kept, so water bonds address atoms by this index.
	 */
	public void addAtom(int num, String name, int residueNo, char iCode, float x, float y, float z, String symbol, int charge) {
	    int atomicNumber = PeriodicSystem.getAtomicNumber(symbol);
	    molecule.addAtom(atomCount, (byte)atomicNumber);
	    xCoords[atomCount] = x;
	    yCoords[atomCount] = y;
	    zCoords[atomCount] = z;
	    atomCount++;
	    definedAtomCount++;
	    hCount += (atomicNumber == 1)? 1: 0;
	}

	/**
	 * Treats the two values as atom indices into the StaticMolecule, skips -1 and adds a type-5
	 * bond only once per pair.
	 */
	protected void addBond(int atomSerialNum1, int atomSerialNum2) {
	    if (atomSerialNum2 == -1) return;
	    if (!molecule.areNeighbors(atomSerialNum1, atomSerialNum2)) {
		molecule.addBond(atomSerialNum1, atomSerialNum2, (byte) 5);
	    }
	}

	/**
	 * The iterator reads the live coordinate arrays and molecule of this component.
	 */
	public MoleculeIterators.AtomIteratorInterface getAtomIterator(boolean explicitHydrogens) {
	    MoleculeIterators.StaticMoleculeAtomIterator iter = 
		(new MoleculeIterators()).getStaticMoleculeAtomIterator();

	    iter.setXCoords(xCoords);
	    iter.setYCoords(yCoords);
	    iter.setZCoords(zCoords);
	    iter.setMolecule(molecule, explicitHydrogens);
	    return iter;
	}

	public MoleculeIterators.BondIteratorInterface getBondIterator(boolean explicitHydrogens) {
	    MoleculeIterators.StaticMoleculeBondIterator iter = 
		(new MoleculeIterators()).getStaticMoleculeBondIterator();

	    iter.setXCoords(xCoords);
	    iter.setYCoords(yCoords);
	    iter.setZCoords(zCoords);
	    iter.setMolecule(molecule, explicitHydrogens);
	    return iter;
	}

	/**
	 * Builds the property object by reflection: the class is loaded by name, and the result of its
	 * getStaticMoleculeAtomProperty receives the molecule and the x, y and z arrays as axes 0, 1
	 * and 2. Any reflection failure prints the stack trace and returns null.
	 */
	public MoleculeIterators.AtomPropertyInterface getAtomProperty() {
	    Object obj;
	    try {
		Class atomPropertyClass = Class.forName("beldetia.marvin.space.AtomProperty");
		obj = atomPropertyClass.newInstance();
		obj = 
		atomPropertyClass.getMethod("getStaticMoleculeAtomProperty", (Class[]) null).
		invoke(obj, (Object[]) null);
		obj.getClass().getMethod("setMolecule", new Class[] {Object.class}).
		invoke(obj, new Object[] {molecule});
		Class[] coordParamTypes = new Class[] {Object.class, int.class};
		Method setMethod = obj.getClass().getMethod("setCoordinates", coordParamTypes);
		setMethod.invoke(obj, new Object[] {xCoords, new Integer(0)});
		setMethod.invoke(obj, new Object[] {yCoords, new Integer(1)});
		setMethod.invoke(obj, new Object[] {zCoords, new Integer(2)});
	    } catch (java.lang.ClassNotFoundException ex) {
		ex.printStackTrace();
		return null;
	    } catch (java.lang.IllegalAccessException ex) {
		ex.printStackTrace();
		return null;
	    } catch (java.lang.InstantiationException ex) {
		ex.printStackTrace();
		return null;
	    } catch (java.lang.NoSuchMethodException ex) {
		ex.printStackTrace();
		return null;
	    } catch (InvocationTargetException ex) {
		ex.printStackTrace();
		return null;
	    }
	    return (MoleculeIterators.AtomPropertyInterface) obj;
	}
	
	protected void dump() {
	    System.out.println("--> Water.dump()");
	    System.out.println("oCount = " + oxygenCount);
	    System.out.println("<-- Water.dump()");
	}

    } // end Water

    /**
     * A ligand, ion or hetero group held as a Molecule, with a map from record serial number to
     * atom index so connection records can address its atoms.
     */
    public class HeteroComponent extends Component {

	/**
	 * Values kept in typeFlags: a group expecting exactly one atom is an ION, any other sized
	 * group a LIGAND; HETERO_GROUP stays only for groups made with the single-argument
	 * constructor.
	 */
	private static final int LIGAND = 1;
	private static final int ION = 2;
	private static final int HETERO_GROUP = 8;	
	protected int modelSerial = 1;
	protected String hetId = null;
	private int seqNum;
	private char insertionCode;
	protected Molecule mol = null;
	private int expectedAtomCount = 0;
	private Hashtable atomIndexBySerial = new Hashtable();
	private int typeFlags = HETERO_GROUP;

	/**
	 * Wraps an existing molecule in a temporary group and runs BondMaker with bond types fixed but
	 * without hydrogens or lone pairs, returning the resulting molecule.
	 */
	public Molecule fixThis(Molecule molecule) {
	    HeteroComponent hetero = new HeteroComponent(molecule.getName());
	    hetero.mol = molecule;
	    hetero.fixBonds(true, false, false);
	    return hetero.mol;
	}
	
	/**
	 * Used by Water and fixThis: no Molecule or serial array is created here.
	 */
	public HeteroComponent(String hetId) {
	    super(hetId);
	    this.hetId = new String(hetId);
	}

	/**
	 * The expected atom count sizes the serial array; a group expecting one atom becomes an ION,
	 * whose atoms are not entered in the serial map.
	 */
	public HeteroComponent(String hetId, int modelSerial, String chainId, int seqNum, char insertionCode, int expectedAtomCount) {
	    super(hetId, chainId, insertionCode);
	    this.modelSerial = modelSerial;
	    this.hetId = new String(hetId);
	    this.seqNum = seqNum;
	    this.insertionCode = insertionCode;
	    this.expectedAtomCount = expectedAtomCount;
	    typeFlags = (this.expectedAtomCount == 1)? ION: LIGAND;
	    mol = new Molecule();
	    mol.setName(name);
	    atomSerials = new int[expectedAtomCount];

	}

	/**
	 * A null or empty name replaces both names; any other text is appended in parentheses, so
	 * group "ABC" given "extra" becomes "ABC (extra)".
	 */
	public void setName(String name) {
	    if (name == null || name.length() == 0) {
		super.setName(name);
		mol.setName(name);
	    } else {
		super.setName(this.name + " (" + name + ")");
		mol.setName(mol.getName() + " (" + name + ")");
	    }
	}

	public int getModelSerial() {
	    return modelSerial;
	}

	/**
	 * Type 111 reads LP; otherwise the atom name stored as alias by addAtom is preferred over the
	 * element symbol.
	 */
	public String getAtomLabel(int atomIndex) {
	    MolAtom atom = mol.getAtom(atomIndex);
	    int atomType = atom.getAtno();
	    if (atomType == 111) return "LP";
	    String label = atom.getAliasstr();
	    return (label != null)? label: PeriodicSystem.getSymbol(atomType);
	}

	/**
	 * The atom name goes into the alias string and the residue number onto the atom. Only LIGAND
	 * groups record the serial, so ions cannot be found by serial and never receive connection
	 * bonds.
	 */
	public void addAtom(int num, String name, int residueNo, char iCode, float x, float y, float z, String symbol, int charge) {
	    int atomicNumber = PeriodicSystem.getAtomicNumber(symbol);
	    MolAtom atom = new MolAtom(atomicNumber, x, y, z);
	    atom.setCharge(charge);
	    atom.setAliasstr(name);
	    atom.setResidueSeq(residueNo);
	    mol.add(atom);
	    int atomIndex = mol.indexOf(atom);
	    if (typeFlags == LIGAND) {
		atomSerials[atomIndex] = num;
		atomIndexBySerial.put(new Integer(num), new Integer(atomIndex));
	    }
	    atomCount++;
	    definedAtomCount++;
	    hCount += (atomicNumber == 1)? 1: 0;
	}
	    
	/**
	 * Both serials are translated to atom indices through the map; a -1 or unknown second serial
	 * and an existing bond are skipped, so repeated connection records add one bond. The first
	 * serial must be in the map. New bonds get type 0.
	 */
	protected void addBond(int atomSerialNum1, int atomSerialNum2) {
	    int atomIndex1 = ((Integer)atomIndexBySerial.get(new Integer(atomSerialNum1))).intValue();
	    if (atomSerialNum2 == -1) return;
	    Integer atomIndex2Int = (Integer)atomIndexBySerial.get(new Integer(atomSerialNum2));
	    if (atomIndex2Int == null) return;

	    int atomIndex2 = atomIndex2Int.intValue();

	    if (areBonded(atomIndex1, atomIndex2)) {
		return;
	    }
	    MolBond bond = new MolBond(mol.getAtom(atomIndex1), mol.getAtom(atomIndex2), 0);
	    mol.add(bond);
	}

	/**
	 * Appends clones of the other group's atoms, extends the serial array by their number and
	 * copies their serials into both the array and the map, then recreates each of its bonds
	 * between the clones at the same relative positions; the name becomes "this+other".
	 */
	public void merge(HeteroComponent hetero, int atomOffs, int bondOffs) {

	    Hashtable heteroIndexBySerial = hetero.atomIndexBySerial;

	    growAtomIndex(hetero.mol.getAtomCount());
	    for (int i = 0; i < hetero.mol.getAtomCount(); i++) {
		MolAtom atom = (MolAtom)hetero.mol.getAtom(i).clone();
		mol.add(atom);
		int atomIndex = mol.indexOf(atom);
		int atomSerial = hetero.atomSerials[i];
		atomIndexBySerial.put(new Integer(atomSerial), new Integer(atomIndex));
		atomSerials[atomIndex] = atomSerial;
	    }

	    // Index of the first appended clone; adding the other group's atom index gives the clone's
	    // index. With 10 atoms here and 4 appended, firstAtom is 10.
	    int firstAtom = mol.getAtomCount() - hetero.mol.getAtomCount();
	    for (int i = 0; i < hetero.mol.getBondCount(); i++) {
		MolBond bond = hetero.mol.getBond(i);
		mol.add(new MolBond(mol.getAtom(firstAtom + hetero.mol.indexOf(bond.getAtom1())),
				    mol.getAtom(firstAtom + hetero.mol.indexOf(bond.getAtom2())), bond.getType()));
	    }

	    this.setName(this.name + "+" + hetero.name);
	}

	/**
	 * Grows the serial array by growSize, keeping the existing entries.
	 */
	private void growAtomIndex(int growSize) {
	    int[] nextAtomSerials = new int[atomSerials.length + growSize];
	    for (int i = 0; i < atomSerials.length; i++) {
		nextAtomSerials[i] = atomSerials[i];
	    }
	    atomSerials = nextAtomSerials;
	}

	/**
	 * True when any edge of atom i has atom j at either end.
	 */
	private boolean areBonded(int i, int j) {
	    MolAtom atom = mol.getAtom(i);
	    int edgeCount = atom.getEdgeCount();
	    CEdge edge;
	    for (int k = 0; k < edgeCount; k++) {
		edge = atom.getEdge(k);
		if (mol.indexOf(edge.getNode1()) == j
		    || mol.indexOf(edge.getNode2()) == j)
		{
		    return true;
		}
	    }
	    return false;
	}

	/**
	 * BondMaker runs only when some option is set; it then also derives bonds by distance, but
	 * only for a molecule that has none yet, so groups bonded by connection records keep those
	 * bonds.
	 */
	protected void fixBonds(boolean enhanceChirality, boolean implicitHydrogens, boolean addLonePair) {
	    if (enhanceChirality || addLonePair || implicitHydrogens) {
		mol = (new BondMaker(mol)).getFixed(enhanceChirality, implicitHydrogens, addLonePair);
	    }
	}

	public Molecule getMolecule() {
	    return mol;
	}

	public String getHetId() {
	    return hetId;
	}

	public int getSeqNum() {
	    return seqNum;
	}

	/**
	 * Uses the serial map, so only LIGAND atoms are found.
	 */
	public boolean containsAtom(int atomSerial) {
	    return atomIndexBySerial.containsKey(new Integer(atomSerial));
	}

	public boolean isLigand() {
	    return (typeFlags & LIGAND) != 0;
	}

	public boolean isWater() {
	    return false;
	}

	public boolean isIon() {
	    return (typeFlags & ION) != 0;
	}

	public MoleculeIterators.AtomIteratorInterface getAtomIterator(boolean explicitHydrogens) {
	    MoleculeIterators.MoleculeAtomIterator iter = 
		(new MoleculeIterators()).getMoleculeAtomIterator();
	    iter.setMolecule(mol, explicitHydrogens);
	    return iter;
	}

	public MoleculeIterators.BondIteratorInterface getBondIterator(boolean explicitHydrogens) {
	    MoleculeIterators.MoleculeBondIterator iter = 
		(new MoleculeIterators()).getMoleculeBondIterator();
	    iter.setMolecule(mol, explicitHydrogens);
	    return iter;
	}

	/**
	 * Same reflection steps as in Water, but through getAtomProperty and with only the molecule
	 * set.
	 */
	public MoleculeIterators.AtomPropertyInterface getAtomProperty() {
	    Object obj;
	    try {
		Class atomPropertyClass = Class.forName("beldetia.marvin.space.AtomProperty");
		obj = atomPropertyClass.newInstance();
		obj = 
		atomPropertyClass.getMethod("getAtomProperty", (Class[]) null).
		invoke(obj, (Object[]) null);
		obj.getClass().getMethod("setMolecule", new Class[] {Object.class}).
		invoke(obj, new Object[] {mol});
	    } catch (java.lang.ClassNotFoundException ex) {
		ex.printStackTrace();
		return null;
	    } catch (java.lang.IllegalAccessException ex) {
		ex.printStackTrace();
		return null;
	    } catch (java.lang.InstantiationException ex) {
		ex.printStackTrace();
		return null;
	    } catch (java.lang.NoSuchMethodException ex) {
		ex.printStackTrace();
		return null;
	    } catch (InvocationTargetException ex) {
		ex.printStackTrace();
		return null;
	    }
	    return (MoleculeIterators.AtomPropertyInterface) obj;
	}
	
	/**
	 * Prints one summary line per type; a LIGAND is also rendered as SMILES.
	 */
	protected void dump() {
	    System.out.println("--> HeteroGroup.dump()");
	    switch (typeFlags) {
		case LIGAND: 	
		System.out.println("LIGAND " 
		    + name + " "
		    + hetId + " "
		    + chainId + " "
		    + seqNum + " "
		    + mol.getAtomCount() + " atoms, "
		    + mol.getBondCount() + " bonds ("
		    + mol.toFormat("smiles") + ")"
	    	);
		break;
		case ION: 	
		System.out.println("ION " + name + " " + PeriodicSystem.getName(mol.getAtom(0).getAtno()));
		break;
		case HETERO_GROUP: 	
		System.out.println("HETERO_GROUP ...");
		break;
	    }
	    System.out.println("<-- HeteroGroup.dump()");
	}

    } // end HeteroComponent

    /**
     * Stores a chain of residues in template slots: residue i occupies atoms from residueOffset[i]
     * for its template's atom count, and the template gives each atom name a fixed slot.
     * Coordinates live per model in Model objects; bonds are not stored but produced by
     * BondIterator from the residue templates plus links between consecutive residues.
     */
    public class Polymer extends Component{ // basic class for Protein and NucleicAcid

	protected int molId = 1;
	/**
	 * Sequence range set by addSeqRange or setSequenceResidueCount; seqBegin 0 means no range has
	 * been set yet.
	 */
	protected int seqBegin = 0;
	protected int seqEnd = -1;
	/**
	 * SEQRES residue types, filled by addSequenceResidue from index 0.
	 */
	protected int[] sequence = null;
	/**
	 * Residue type per residue index, in the order residues were met in model 1.
	 */
	protected int[] residues = null;
	protected int[] seqNo = null;
	protected char[] iCode = null;
	protected int[] residueOffset = null; // residueOffset[i] is the index of the first atom of the i-th residue
	protected Model[] models = null;
	/**
	 * Model read by the getters and iterators; AtomIterator.reset sets it back to 1.
	 */
	protected int currentModelSerial = 1;
	protected int currentSequenceIndex = -1;
	/**
	 * Index and identity of the residue now receiving atoms; a change in number, insertion code or
	 * type starts the next residue.
	 */
	protected int currentResidueIndex = -1;
	protected int currentResidueType = -1;
	protected int currentSeqNo = -1;
	protected char currentICode = ' ';

	/**
	 * Atoms read that the template does not mark as hydrogen; used by the hydrogen-free counts of
	 * the iterators.
	 */
	private int heavyAtomCount = 0;

	/**
	 * Arrays are sized from the constructor tables and never grow; models has one extra entry so
	 * serial n is models[n], and only model 1 is allocated here.
	 */
	public Polymer(String chainId, int modelCount, int residueCount, int atomCount) {
	    super("Chain " + chainId);
	    this.chainId = chainId;
	    residues = new int[residueCount];
	    seqNo = new int[residueCount];
	    residueOffset = new int[residueCount];
	    iCode = new char[residueCount];

	    models = new Model[modelCount + 1];
	    models[1] = new Model(atomCount, 1);
	    currentResidueIndex = -1;
	    currentSequenceIndex = 0;
	    atomSerials = new int[atomCount];
	}

	/**
	 * Allocates the sequence array; if no range was set yet it sets the range 1 to count - 1 and
	 * rewinds the index to -1, because the constructor leaves it at 0 and the first SEQRES residue
	 * would otherwise land at index 1.
	 */
	public void setSequenceResidueCount(int count) {
	    sequence = new int[count];

	    if (seqBegin == 0) {
		seqBegin = 1;
		seqEnd = count - 1;
		currentSequenceIndex = -1;
	    }
	}

	public void addSeqRange(int begin, int end) {
	    seqBegin = begin;
	    seqEnd = end;
	    currentSequenceIndex = -1;
	}

	/**
	 * Pre-increments, so after a rewind the first residue goes to index 0; more residues than the
	 * allocated count throw.
	 */
	public void addSequenceResidue(int residueType) {
	    sequence[++currentSequenceIndex] = residueType;
	}

	/**
	 * Reserves the next residue entry for a modified residue read as a hetero group, advancing the
	 * offset by its template atom count and counting its template bonds plus one link bond.
	 */
	public void addModRes(int type, int atomCount, int seqNoItem) {
	    residues[++currentResidueIndex] = type;
	    currentResidueType = type;
	    seqNo[currentResidueIndex] = seqNoItem;
	    currentSeqNo = seqNoItem;
	    residueOffset[currentResidueIndex] = residueOffset[currentResidueIndex - 1] + atomCount;
	    this.atomCount += PDBResidues.getResidueAtomCount(type);
	    bondCount += PDBResidues.getResidue(type).getBondCount() + 1;
	}

	/**
	 * A new residue entry starts whenever number, insertion code or type differs from the last
	 * atom. Its offset is the previous offset plus the previous template's atom count: if residue
	 * 0 has a 10-atom template and residue 1 an 8-atom one, residue 1 starts at 10 and residue 2
	 * at 18. The atom then fills slot offset plus template index.
	 */
	public void addAtom(int num, int type, int atomIndex, int residueNo, char iCode, float x, float y, float z, float bfactor) throws BadMoleculeException {

	    // Atom names the template does not know are dropped.
	    if (atomIndex == -1) return;

	    if (currentSeqNo != residueNo || currentICode != iCode || currentResidueType != type) {
		currentResidueIndex++;
		residues[currentResidueIndex] = type;
		currentResidueType = type;
		seqNo[currentResidueIndex] = residueNo;
		currentSeqNo = residueNo;
		this.iCode[currentResidueIndex] = iCode;
		currentICode = iCode;
		residueOffset[currentResidueIndex] = (currentResidueIndex == 0)? 
		    0: 
		    residueOffset[currentResidueIndex - 1] + PDBResidues.getResidueAtomCount(residues[currentResidueIndex - 1]);
		// atomCount counts template slots and bondCount the template bonds plus one link bond per
		// residue, whether or not atoms arrive for them.
		this.atomCount += PDBResidues.getResidueAtomCount(type);
		bondCount += PDBResidues.getResidue(type).getBondCount() + 1;
	    }
	    atomSerials[residueOffset[currentResidueIndex] + atomIndex] = num;
	    models[1].xCoords[residueOffset[currentResidueIndex] + atomIndex] = x;
	    models[1].yCoords[residueOffset[currentResidueIndex] + atomIndex] = y;
	    models[1].zCoords[residueOffset[currentResidueIndex] + atomIndex] = z;
	    models[1].bFactor[residueOffset[currentResidueIndex] + atomIndex] = bfactor;
	    definedAtomCount++;

	    heavyAtomCount += (PDBResidues.isHydrogen(type, atomIndex))? 0: 1;
	    hCount += (PDBResidues.isHydrogen(type, atomIndex))? 1: 0;
	}

	/**
	 * Writes coordinates of a later model into the slots laid out by model 1, so residues must
	 * arrive in the same order as in model 1. The model's arrays are created on its first atom,
	 * sized like model 1, with the residue index set back to 0.
	 */
	public void addModelAtom(int modelSerial, int type, int atomIndex, int residueNo, char iCode, float x, float y, float z, float bFactor)
	throws BadMoleculeException {
	    
	    if (atomIndex == -1) return;
	    
	    if (currentSeqNo != residueNo || currentICode != iCode || currentResidueType != type) {
		currentResidueIndex++;
		currentResidueType = type;
		currentSeqNo = residueNo;
		currentICode = iCode;
	    }
	    if (models[modelSerial] == null) {
		currentResidueIndex = 0;
		models[modelSerial] = new Model(models[1].xCoords.length, modelSerial);
	    }
	    models[modelSerial].xCoords[residueOffset[currentResidueIndex] + atomIndex] = x;
	    models[modelSerial].yCoords[residueOffset[currentResidueIndex] + atomIndex] = y;
	    models[modelSerial].zCoords[residueOffset[currentResidueIndex] + atomIndex] = z;
	    models[modelSerial].bFactor[residueOffset[currentResidueIndex] + atomIndex] = bFactor;
	}

	/**
	 * Compares squared distances from the current residue's heavy-atom slots in the current model,
	 * starting at the residue's first slot; missing slots count as infinitely far. Returns the
	 * offset within the residue, 0 when every slot is missing.
	 */
	private int findNearestAtom(float x, float y, float z) {
	    int residueAtomCount = PDBResidues.getResidueHeavyAtomCount(currentResidueType);
	    int minAtomIndex = 0;
	    int atomIndex = residueOffset[currentResidueIndex];
	    float distance;
	    float minDistance = squaredDistance(models[currentModelSerial].xCoords[atomIndex], models[currentModelSerial].yCoords[atomIndex], models[currentModelSerial].zCoords[atomIndex], x, y, z);
	    for (int i = 1; i < residueAtomCount; i++) {
		atomIndex++;
		distance = squaredDistance(models[currentModelSerial].xCoords[atomIndex], models[currentModelSerial].yCoords[atomIndex], models[currentModelSerial].zCoords[atomIndex], x, y, z);
		if (distance < minDistance) {
		    minAtomIndex = i;
		    minDistance = distance;
		}
	    }
	    return minAtomIndex;
	}

	/**
	 * A missing slot is marked only by an infinite x, so that value alone decides.
	 */
	private float squaredDistance(float x0, float y0, float z0, float x1, float y1, float z1) {
	    if (x0 == Float.POSITIVE_INFINITY) return Float.POSITIVE_INFINITY;
	    return (x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0) + (z1 - z0) * (z1 - z0);
	}

	public boolean hasChain(String chainId) {
	    return this.chainId.equals(chainId);
	}

	public int getSequenceResidueCount() {
	    return sequence == null? 0: sequence.length;
	}

	public int getResidueCount() {
	    return residues == null? 0: residues.length;
	}

	/**
	 * Converts an absolute slot index to a residue and the offset within it; null when no residue
	 * is found.
	 */
	public String getAtomLabel(int atomIndex) {
	    int residueIndex = findResidueIndex(atomIndex);
	    if (residueIndex == -1) return null;
	    return PDBResidues.getResidueAtomLabel(atomIndex - residueOffset[residueIndex], seqNo[residueIndex], iCode[residueIndex], residues[residueIndex]);
	}

	public float getX(int atomIndex) {
	    return models[currentModelSerial].xCoords[atomIndex];
	}

	public float getY(int atomIndex) {
	    return models[currentModelSerial].yCoords[atomIndex];
	}

	public float getZ(int atomIndex) {
	    return models[currentModelSerial].zCoords[atomIndex];
	}

	public MoleculeIterators.AtomIteratorInterface getAtomIterator(boolean explicitHydrogens) {
	    return new AtomIterator(explicitHydrogens);
	}

	public MoleculeIterators.AtomIteratorInterface getAtomIterator(int seqNoBegin, int seqNoEnd) {
	    return new AtomIterator(seqNoBegin, seqNoEnd);
	}

	public MoleculeIterators.BondIteratorInterface getBondIterator(boolean explicitHydrogens) {
	    return new BondIterator(explicitHydrogens);
	}

	public MoleculeIterators.AtomPropertyInterface getAtomProperty() {
	    return new AtomProperty();
	}

	/**
	 * Binary search for the residue whose slot range holds atomIndex. With offsets 0, 10, 18 and
	 * atomIndex 12, the loop ends with nextIndex 2, the range test on offsets 10 and 18 matches
	 * and residue 1 is returned; atomIndex 18 returns 2 through the exact match. Returns -1 only
	 * when the offset array is empty.
	 */
	private int findResidueIndex(int atomIndex) {
	    int upperIndex = -1;
	    int lowerIndex = residueOffset.length;
	    int nextIndex = lowerIndex;
	    while (upperIndex + 1 != lowerIndex) {
		nextIndex = (upperIndex + lowerIndex) / 2;
		if (residueOffset[nextIndex] < atomIndex) {
		    upperIndex = nextIndex;
		} else {
		    lowerIndex = nextIndex;
		}
	    }
	    if (nextIndex >= residueOffset.length) {
		return -1;
	    } else if (residueOffset[nextIndex] == atomIndex) {
		return nextIndex;
	    } else if (nextIndex > 0 && residueOffset[nextIndex-1] < atomIndex && atomIndex < residueOffset[nextIndex]) {
		return nextIndex -1;
	    } else if (nextIndex + 1 < residueOffset.length && residueOffset[nextIndex] < atomIndex && atomIndex < residueOffset[nextIndex + 1]) {
		return nextIndex;
	    } else if (nextIndex + 1 == residueOffset.length) {
		return nextIndex;
	    }
	    return nextIndex + 1;

	}

	/**
	 * Linear search on residue number alone, first match wins; an unmatched number returns 0, the
	 * first residue, not -1.
	 */
	int findResidueBySeqNo(int seqNo) {
	    for (int i = 0; i < residues.length; i++) {
		if (this.seqNo[i] == seqNo) {
		    return i;
		}
	    }
	    return 0;
	}

	/**
	 * Also requires the insertion code to match; 0 when nothing matches.
	 */
	int findResidueBySeqNoAndICode(int seqNo, char iCode) {
	    for (int i = 0; i < residues.length; i++) {
		if (this.iCode[i] == iCode && this.seqNo[i] == seqNo) {
		    return i;
		}
	    }
	    return 0;
	}

	/**
	 * Prints the sequence, each residue with its number and offset, and the current model's x
	 * values.
	 */
	void dump() {
	    System.out.print("Polymer:: chainId: "+ chainId + " modelSerialNumber: " + currentModelSerial + " atomCount: " + atomCount + " sequence: ");
	    for (int i = 0; sequence != null && i < sequence.length; i++) {
		System.out.print(PDBResidues.getResidueName(sequence[i]) + " ");
	    }
	    System.out.println();

	    for (int i = 0; i < seqNo.length; i++) {
		System.out.println(PDBResidues.getResidueName(residues[i]) + ", " + seqNo[i] + ", " + residueOffset[i]);
	    }

	    for (int i = 0; i < models[currentModelSerial].xCoords.length; i++) {
		System.out.println(models[currentModelSerial].xCoords[i]);
	    }

	    super.dump();
	    System.out.println();
	}

	/**
	 * Answers per-atom questions by absolute slot index; findAtom caches the residue and offset
	 * for the getter that follows.
	 */
	public class AtomProperty implements MoleculeIterators.AtomPropertyInterface {

	    protected int residueIndex;
	    private int residueType;
	    private int atomOffset;

	    /**
	     * When no residue is found, residueType and atomOffset keep the values of the previous
	     * lookup.
	     */
	    protected void findAtom(int atomIndex) {
		residueIndex = findResidueIndex(atomIndex);
		if (residueIndex != -1) {
		    residueType = residues[residueIndex];
		    atomOffset = atomIndex - residueOffset[residueIndex];
		}
	    }

	    /**
	     * Empty: the data comes from the enclosing chain.
	     */
	    public void setMolecule(Object mob) {
	    }

	    public int getType(int atomIndex) {
		findAtom(atomIndex);
		return PDBResidues.getResidueAtomType(residueType, atomOffset);
	    }	

	    public float getX(int atomIndex) {
		return models[currentModelSerial].xCoords[atomIndex];
	    }

	    public float getY(int atomIndex) {
		return models[currentModelSerial].yCoords[atomIndex];
	    }

	    public float getZ(int atomIndex) {
		return models[currentModelSerial].zCoords[atomIndex];
	    }

	    public String getLabel(int atomIndex) {
		findAtom(atomIndex);
		return PDBResidues.getResidueAtomLabel(atomOffset, seqNo[residueIndex], iCode[residueIndex], residueType);
	    }

	    public float getCharge(int atomIndex) {
		findAtom(atomIndex);
		return 0;
	    }

	    public float getBFactor(int atomIndex) {
		return models[currentModelSerial].bFactor[atomIndex];
	    }
	
	    public float getPartialAtomCharge(int atomIndex) throws Exception {
		findAtom(atomIndex);
		return PDBResidues.getPartialAtomCharge(residueType, atomOffset);
	    }
	
	    public int getResidueTypeId(int atomIndex) {
		findAtom(atomIndex);
		return residueType;
	    }

	    public int getSecondaryStructureType(int atomIndex) {
		return 0;
	    }
	
	} // end AtomProperty

	/**
	 * Walks read atom slots of a residue range in slot order. findNextAtom scans forward from
	 * currentAtom and, through advanceNextAtom, keeps nextResidue in step with slot boundaries;
	 * reset and next copy the found slot and residue into the current fields, and has records
	 * whether one was found.
	 */
	public class AtomIterator implements MoleculeIterators.AtomIteratorInterface {

	    protected int currentAtom = -1;
	    protected int nextAtom = -1;
	    protected int currentResidue = -1;
	    protected int nextResidue = -1;
	    protected char currentICode = 0;
	    protected char nextICode = 0;
	    protected boolean has = false;
	    protected boolean lastResidue = false;
	    protected boolean includeH = false;

	    /**
	     * Residue index range to walk, both ends inclusive; the no-argument and boolean
	     * constructors cover the whole chain.
	     */
	    protected int fromResidue = -1;
	    protected int toResidue = -1;
	    protected char fromICode = ' ';
	    protected char toIcode = ' ';

	    public AtomIterator() {
		fromResidue = 0;
		toResidue = residues.length - 1;
		currentResidue = 0;
	    }

	    public AtomIterator(boolean includeH) {
		this.includeH = includeH;
		fromResidue = 0;
  		toResidue = residues.length - 1;
		currentResidue = 0;
	    }

	    /**
	     * Start and end residues by number; a number that matches no residue selects residue 0.
	     */
	    public AtomIterator(int fromSeqNo, int toSeqNo) {
		fromResidue = findResidueBySeqNo(fromSeqNo);
		toResidue = findResidueBySeqNo(toSeqNo);
		currentResidue = fromResidue;
		// positions the iteration before the first atom of the first residue
		if (currentResidue < residues.length) {
		    nextAtom = residueOffset[currentResidue] - 1;
		}
	    }

	    /**
	     * A blank insertion code matches on number alone.
	     */
	    public AtomIterator(int fromSeqNo, char fromICode, int toSeqNo, char toICode) {
		this.fromICode = fromICode;
		this.toIcode = toICode;
		fromResidue = (fromICode == ' ')? 
				findResidueBySeqNo(fromSeqNo): 
				findResidueBySeqNoAndICode(fromSeqNo, fromICode);
		toResidue = (toICode == ' ')? 
				findResidueBySeqNo(toSeqNo): 
				findResidueBySeqNoAndICode(toSeqNo, toICode);
		currentResidue = fromResidue;
		// positions the iteration before the first atom of the first residue
		if (currentResidue < residues.length) {
		    nextAtom = residueOffset[currentResidue] - 1;
		}
	    }

	    public void setIncludeHydrogens(boolean includeH) {
		this.includeH = includeH;
	    }

	    public int getModelCount() {
		return modelCount;
	    }

	    /**
	     * Sets currentModelSerial of the enclosing Polymer, so it changes the model for every
	     * reader of this chain; reset sets it back to 1.
	     */
	    public void setModel(int modelNumber) {
		currentModelSerial = modelNumber;
	    }

	    /**
	     * Positions just before the first slot of fromResidue and finds the first acceptable atom;
	     * the constructors do not, so an iterator must be reset before use.
	     */
	    public void reset() {
		currentModelSerial = 1;
		nextResidue = currentResidue = fromResidue;
		nextICode = currentICode = fromICode;
		currentAtom = residueOffset[currentResidue] - 1;
		nextAtom = residueOffset[currentResidue] - 1;
		lastResidue = false;
		has = findNextAtom();
		currentAtom = nextAtom;
		currentResidue = nextResidue;
	    }

	    /**
	     * Done when the scan ran off the end of the slot arrays or found no acceptable slot.
	     */
	    public boolean end() {
		return currentAtom == models[currentModelSerial].xCoords.length || !has;
	    }

	    public boolean hasNext() {
		return !end();
	    }

	    public int current() {
		return currentAtom;
	    }

	    public int getCurrentAtomId() {
		return currentAtom;
	    }

	    /**
	     * Counts atoms read, not slots: all atoms read with hydrogens, heavy atoms read without.
	     */
	    public int getCount() {
		return includeH? definedAtomCount: heavyAtomCount;
	    }

	    /**
	     * Size of the slot arrays, so callers can index by slot.
	     */
	    public int getMaxIndex() {
		return models[currentModelSerial].xCoords.length;
	    }

	    public int next() {
		has = findNextAtom();
		currentAtom = nextAtom;
		currentResidue = nextResidue;
		return currentAtom;
	    }

	    /**
	     * Tests slot nextAtom + 1 before advancing, so after the loop nextAtom is the accepted
	     * slot when isAcceptable is true, or the last slot otherwise.
	     */
	    private boolean findNextAtom() {
		nextAtom = currentAtom;
		boolean isAcceptable = false;

		while (nextAtom + 1 != models[currentModelSerial].xCoords.length && !isAcceptable) {
		    isAcceptable = isAcceptableAtom(nextAtom + 1);
		    advanceNextAtom();
		}

		return isAcceptable;
	    }

	    /**
	     * Rejects a missing slot, a slot past toResidue and, unless hydrogens are included, a
	     * template hydrogen. The residue is worked out for the candidate slot, which may already
	     * belong to the residue after nextResidue.
	     */
	    private boolean isAcceptableAtom(int atom) {

		if (models[currentModelSerial].xCoords[atom] == Float.POSITIVE_INFINITY) {
		    return false;
		}

		int nextRes = nextResidue;
		if (nextResidue + 1 < residueOffset.length && residueOffset[nextResidue + 1] <= atom) {
		    nextRes++;
		}
		if (nextRes > toResidue) {
		    return false;
		}
		boolean isHydrogen = PDBResidues.isHydrogen(residues[nextRes], atom - residueOffset[nextRes]);
		return includeH || !isHydrogen;
	    }

	    /**
	     * Moves into the next residue once the slot reaches that residue's offset.
	     */
	    private void advanceNextAtom() {

		nextAtom++;
		if (nextResidue + 1 < residueOffset.length && residueOffset[nextResidue + 1] <= nextAtom) {
		    nextResidue++;
		}
	    }

	    public int getSeqNo() {
		return seqNo[currentResidue];
	    }

	    public int getResidueType() {
		return residues[currentResidue];
	    }

	    public String getResidueAtomLabel() {
		return PDBResidues.getResidueAtomLabel(currentAtom - residueOffset[currentResidue], seqNo[currentResidue], iCode[currentResidue], residues[currentResidue]);
	    }

	    public boolean sameResidue(int atomIndex1, int atomIndex2) {
		return findResidueIndex(atomIndex1) == findResidueIndex(atomIndex2);
	    }

	    public int getSecondaryStructureType() {
		return 0;
	    }

	    public char getICode() {
		return iCode[currentResidue];
	    }

	    public int getAtomType() {
		return PDBResidues.getResidueAtomType(residues[currentResidue], currentAtom - residueOffset[currentResidue]);
	    }

	    public int getNeighborCount() {
		return -1;
	    }

	    /**
	     * With explicit hydrogens that have coordinates the atom's own charge is used; otherwise
	     * the cumulated value PDBResidues gives for the atom.
	     */
	    public float getPartialAtomCharge() {
		return hasDefinedHydrogen()? 
		    PDBResidues.getPartialAtomCharge(residues[currentResidue], currentAtom - residueOffset[currentResidue]):
		    PDBResidues.getCummulatedPartialAtomCharge(residues[currentResidue], currentAtom - residueOffset[currentResidue]);
	    }

	    /**
	     * True only when hydrogens are included and at least one of the atom's template hydrogens
	     * was read.
	     */
	    private boolean hasDefinedHydrogen() {
		if (!includeH) return false;
		int residueType = residues[currentResidue];
		int atomIndex = currentAtom - residueOffset[currentResidue];
		int hydrogenCount = PDBResidues.getHydrogenCountOfAtom(residueType, atomIndex);
		int hydrogenIndex;
		for (int i = 0; i < hydrogenCount; i++) {
		    hydrogenIndex = PDBResidues.getHydrogenIndex(residueType, atomIndex, i);
		    if (models[currentModelSerial].xCoords[residueOffset[currentResidue] + hydrogenIndex] != Float.POSITIVE_INFINITY) {
			return true;
		    }
		}
		return false;
	    }

	    public void getCoords(float[] coords) {
		coords[0] = models[currentModelSerial].xCoords[currentAtom];
		coords[1] = models[currentModelSerial].yCoords[currentAtom];
		coords[2] = models[currentModelSerial].zCoords[currentAtom];
	    }

	    public float getX() {
		return models[currentModelSerial].xCoords[currentAtom];
	    }

	    public float getY() {
		return models[currentModelSerial].yCoords[currentAtom];
	    }

	    public float getZ() {
		return models[currentModelSerial].zCoords[currentAtom];
	    }

	    protected void dump() {
		System.out.println("--> Polymer.AtomIterator.dump");
		System.out.println("    currentAtom = " + currentAtom);
		System.out.println("    nextAtom = " + nextAtom);
		System.out.println("    currentResidue = " + currentResidue);
		System.out.println("    nextResidue = " + nextResidue);
		System.out.println("    fromResidue = " + fromResidue);
		System.out.println("    toResidue = " + toResidue);
		System.out.println("<-- Polymer.AtomIterator.dump");
	    }

	} // end AtomIterator

	/**
	 * Produces the chain's bonds in two phases: first, residue by residue, the template bonds of
	 * each residue through a MoleculeBondIterator, skipping bonds with a missing end; then, with
	 * polymerBond set, one link bond per pair of consecutive residues. Atom indices are absolute
	 * slots: residue offset plus the template or link atom index.
	 */
	public class BondIterator implements MoleculeIterators.BondIteratorInterface {
	    
	    protected MoleculeIterators.MoleculeBondIterator bit = null;
	    /**
	     * False during template bonds, true during the link phase.
	     */
	    protected boolean polymerBond = false;
	    protected int fromResidue = -1;
	    protected int toResidue = -1;
	    protected int currentResidue = 0;
	    private boolean includeH = false;

	    public BondIterator() {
		includeH = false;
		bit = (new MoleculeIterators()).getMoleculeBondIterator();
		fromResidue = 0;
		toResidue = residues.length - 1;

		setResidue();
	    }

	    public BondIterator(boolean includeH) {
		this.includeH = includeH;
		bit = (new MoleculeIterators()).getMoleculeBondIterator();
		bit.setIncludeH(this.includeH);
		fromResidue = 0;
		toResidue = residues.length - 1;

		setResidue();
	    }

	    public int getModelCount() {
		return modelCount;
	    }

	    public void setModel(int modelNumber) {
		currentModelSerial = modelNumber;
	    }

	    /**
	     * Starts at the first residue's template and skips forward while the current template
	     * offers no bond.
	     */
	    public void reset() {
		setResidue();
		bit.reset();
		polymerBond = false;
		while (bit.end() && hasNext()) {
		    next();
		}
	    }

	    /**
	     * Always true in the template phase; in the link phase true while a next residue exists
	     * within the range.
	     */
	    public boolean hasNext() {
		return !polymerBond || currentResidue + 1 <= toResidue;
	    }

	    /**
	     * In the link phase moves to the next residue pair, skipping pairs with a gap in residue
	     * numbers, a missing end atom or ends more than 2 apart on any axis. In the template phase
	     * advances to the next bond with both ends present; when a residue's bonds run out it
	     * loads the next residue's template, and after the last residue switches to the link phase
	     * at residue 0.
	     */
	    public void next() {
		if (polymerBond) {
		    currentResidue++;
		    // Example: residue numbers 5 then 7 leave a gap, since 5 + 1 < 7, so that pair gets no
		    // link bond.
		    while (currentResidue + 1 < toResidue && 
			(seqNo[currentResidue] + 1 < seqNo[currentResidue + 1]
			|| getX(1) == Float.POSITIVE_INFINITY
			|| getX(2) == Float.POSITIVE_INFINITY
			|| isBrokenBond()))
		    {
			currentResidue++;
		    }
		    return;
		}

		if (bit.hasNext()) {
		    bit.next();
		    while (bit.hasNext()) {
			if (getX(1) != Float.POSITIVE_INFINITY && getX(2) != Float.POSITIVE_INFINITY) {
			    return;
			}
			bit.next();
		    }
		}

		currentResidue++;
		if (currentResidue <= toResidue) {
		    bit.setMolecule(PDBResidues.getResidue(residues[currentResidue]), includeH);
		    bit.reset();
		} else {
		    polymerBond = true;
		    currentResidue = 0;
		    while (currentResidue + 1 < toResidue && 
			(seqNo[currentResidue] + 1 < seqNo[currentResidue + 1]
			|| getX(1) == Float.POSITIVE_INFINITY
			|| getX(2) == Float.POSITIVE_INFINITY)
		    ) {
			currentResidue++;
		    }
		}
	    }

	    private void setResidue() {
		currentResidue = fromResidue;
		polymerBond = false;
		bit.setMolecule(PDBResidues.getResidue(residues[currentResidue]), includeH);
	    }

	    /**
	     * Link bonds are always order 1.
	     */
	    public int getBondType() {
		return polymerBond? 1: bit.getBondType();
	    }

	    public int getSecondaryStructureType(int neighbor) {
		return 0;
	    }

	    public int getResidueType(int neighbor) {
		// In the link phase neighbor picks the residue: 1 is the current residue, 2 the next
		// one.
		return polymerBond? residues[currentResidue + neighbor - 1]: residues[currentResidue];
	    }

	    public boolean sameResidue(int atomIndex1, int atomIndex2) {
		return findResidueIndex(atomIndex1) == (polymerBond? currentResidue + atomIndex2 - 1: currentResidue);
	    }

	    /**
	     * Counts per residue its template bonds plus one link; without hydrogens it subtracts one
	     * bond for each slot that is not a heavy atom read.
	     */
	    public int getCount() {
		return includeH? bondCount: bondCount - (atomCount - heavyAtomCount);
	    }

	    /**
	     * Neighbour 0 has no atom index. In the link phase neighbour 1 lies in the current residue
	     * and neighbour 2 in the next, each at the template's link position for that side.
	     */
	    public int getAtomIndex(int neighbor) {
		if (neighbor == 0) return -1;
		return polymerBond? 
		    residueOffset[currentResidue + neighbor - 1] + 
			PDBResidues.getPolymerAtomIndex(residues[currentResidue + neighbor - 1], neighbor):
		    residueOffset[currentResidue] + bit.getAtomIndex(neighbor);
	    }

	    public int getAtomType(int neighbor) {
		return polymerBond?
		    PDBResidues.getPolymerAtomType(residues[currentResidue + neighbor - 1], neighbor):
		    bit.getAtomType(neighbor);
	    }

	    public float getX(int neighbor) {
		return getCoord(models[currentModelSerial].xCoords, neighbor);
	    }

	    public float getY(int neighbor) {
		return getCoord(models[currentModelSerial].yCoords, neighbor);
	    }

	    public float getZ(int neighbor) {
		return getCoord(models[currentModelSerial].zCoords, neighbor);
	    }

	    /**
	     * Neighbour 0 reads the neighbour slot named by the template or link tables; other
	     * neighbours read the bond ends as getAtomIndex locates them.
	     */
	    private float getCoord(float[] coords, int neighbor) {
		if (neighbor == 0) {
		    return polymerBond? 
		    coords[residueOffset[currentResidue] + PDBResidues.getPolymerAtomNeighborIndex(residues[currentResidue])]:
		    coords[residueOffset[currentResidue] + bit.getNeighborIndex()];
		}
		return polymerBond?
		    coords[
			residueOffset[currentResidue + neighbor - 1] + 
			PDBResidues.getPolymerAtomIndex(residues[currentResidue + neighbor - 1], neighbor)
		    ]:
		    coords[residueOffset[currentResidue] + bit.getAtomIndex(neighbor)];
	    }

	    /**
	     * Any axis difference above 2 between the link ends counts as broken, for example x values
	     * 10.0 and 12.5.
	     */
	    private boolean isBrokenBond() {
		if (Math.abs(getX(1) - getX(2)) > 2) return true;
		if (Math.abs(getY(1) - getY(2)) > 2) return true;
		if (Math.abs(getZ(1) - getZ(2)) > 2) return true;
		return false;
	    }

	} // end BondIterator

	/**
	 * One coordinate set; x starts at positive infinity in every slot as the mark of an atom not
	 * read, while y, z and B-factor start at 0.
	 */
	public class Model {

	    protected int modelSerialNumber;
	    public float[] xCoords = null;
	    public float[] yCoords = null;
	    public float[] zCoords = null;
	    public float[] bFactor = null;

	    public Model(int atomCount, int modelSerialNumber) {
		this.modelSerialNumber = modelSerialNumber;
		xCoords = new float[atomCount];
		yCoords = new float[atomCount];
		zCoords = new float[atomCount];
		for (int i = 0; i < atomCount; i++) {
		    xCoords[i] = Float.POSITIVE_INFINITY;
		}
		bFactor = new float[atomCount];
	    }
	}
    } // end Polymer
    
    /**
     * Adds helix, sheet and turn ranges and iterators that report which of them holds an atom's
     * residue.
     */
    public class Protein extends Polymer {

	protected Vector helixes = new Vector();
	protected Vector sheets = new Vector();
	protected Vector turns = new Vector();

	public Protein(String chainId, int modelCount, int residueCount, int atomCount) {
	    super(chainId, modelCount, residueCount, atomCount);
	}

	public void addHelix(
			   int num,
			   String helixId, 
			   String chainId, 
			   int initSeqNum,
			   char initICode, 
			   int endSeqNum,
			   char endICode, 
			   int helixClassCode, 
			   int length)
	{
	    // Maps the record's class code to handedness and type bits; codes outside 1 to 10 fall
	    // back to right-handed alpha.
	    int helixClass;
	    switch (helixClassCode) {
		case 1:
		helixClass = Helix.RIGHT_HANDED | Helix.ALPHA;
		break;
		case 2:
		helixClass = Helix.RIGHT_HANDED | Helix.OMEGA;
		break;
		case 3:
		helixClass = Helix.RIGHT_HANDED | Helix.PI;
		break;
		case 4:
		helixClass = Helix.RIGHT_HANDED | Helix.GAMMA;
		break;
		case 5:
		helixClass = Helix.RIGHT_HANDED | Helix.H310;
		break;
		case 6:
		helixClass = Helix.LEFT_HANDED | Helix.ALPHA;
		break;
		case 7:
		helixClass = Helix.LEFT_HANDED | Helix.OMEGA;
		break;
		case 8:
		helixClass = Helix.LEFT_HANDED | Helix.GAMMA;
		break;
		case 9:
		helixClass = Helix.RIBBON27;
		break;
		case 10:
		helixClass = Helix.POLYPROLINE;
		break;
		default:
		helixClass = Helix.RIGHT_HANDED | Helix.ALPHA;
		break;
	    }

	    Helix helix = new Helix(num, 
			     helixId, 
			     chainId, 
			     initSeqNum,
			     initICode, 
			     endSeqNum, 
			     endICode,
			     helixClass, 
			     length);
	    helixes.addElement(helix);
	}


	public void addSheet( 
			 int num,
			 String sheetId, 
			 String chainId, 
			 int initSeqNum,
			 char initICode, 
			 int endSeqNum,
			 char endICode, 
			 int sense,
			 int numStrands)
	{
	    Sheet sheet;
	    // Sense -1, 0 and 1 map to anti-parallel, first and parallel; any other value stays 0, for
	    // which getLabel prints no sense word.
	    int senseValue = 0;
	    switch (sense) {
		case -1:
		senseValue = Sheet.ANTIPARALLEL;
		break;
		case 0:
		senseValue = Sheet.FIRST;
		break;
		case 1:
		senseValue = Sheet.PARALLEL;
		break;
	    }
	    sheet = new Sheet(num, 
			       sheetId, 
			       chainId, 
			       initSeqNum,
			       initICode, 
			       endSeqNum, 
			       endICode,
			       senseValue, 
			       numStrands);
	    sheets.addElement(sheet);
	}

	public void addTurn(
			   int num,
			   String turnId, 
			   String chainId, 
			   int initSeqNum,
			   char initICode, 
			   int endSeqNum,
			   char endICode)
	{
	    Turn turn = new Turn(num,
				     turnId, 
				     chainId, 
				     initSeqNum,
				     initICode, 
				     endSeqNum, 
				     endICode);
	    turns.addElement(turn);
	}

	public AtomIterator getAtomIterator() {
	    return new AtomIterator();
	}

	/**
	 * Visits one slot per residue; see CAlphaAtomIterator.
	 */
	public CAlphaAtomIterator getCAlphaAtomIterator() {
	    return new CAlphaAtomIterator();
	}

	public BondIterator getBondIterator() {
	    return new BondIterator();
	}

	public MoleculeIterators.AtomIteratorInterface getAtomIterator(boolean explicitHydrogens) {
	    return new AtomIterator(explicitHydrogens);
	}

	public MoleculeIterators.BondIteratorInterface getBondIterator(boolean explicitHydrogens) {
	    return new BondIterator(explicitHydrogens);
	}
	
	public MoleculeIterators.AtomPropertyInterface getAtomProperty() {
	    return new AtomProperty();
	}

	public HelixIterator getHelixIterator(){
	    return new HelixIterator();
	}

	public SheetIterator getSheetIterator(){
	    return new SheetIterator();
	}

	public TurnIterator getTurnIterator(){
	    return new TurnIterator();
	}

	void dump() {
	    System.out.print("Protein:: ");
	    super.dump();
	    HelixIterator helixIter = getHelixIterator();
	    while (helixIter.hasNext()) {
		helixIter.next().dump();
	    }
	    SheetIterator sheetIter = getSheetIterator();
	    while (sheetIter.hasNext()) {
		sheetIter.next().dump();
	    }
	    TurnIterator turnIter = getTurnIterator();
	    while (turnIter.hasNext()) {
		turnIter.next().dump();
	    }
	}

	/**
	 * True when any structure in the list covers the residue number and insertion code.
	 */
	private boolean containsResidueIn(Vector structures, int seqNo, char iCode) {
	    
	    SecondaryStructure ss;
	    for (int i = 0; i < structures.size(); i++) {
		ss = ((SecondaryStructure)structures.elementAt(i));
		if (ss.containsResidue(seqNo, iCode)) {
		    return true;
		}
	    }
	    return false;
	}

	/**
	 * A residue range given by first and last number and insertion code.
	 */
	public class SecondaryStructure {

	    protected String id;
	    protected String chainId;
 	    protected int initSeqNum;
	    protected char initICode;
	    protected int endSeqNum;
	    protected char endICode;

	    public SecondaryStructure() {}

	    public SecondaryStructure(
			   String helixId, 
			   String chainId, 
			   int initSeqNum,
			   char initICode, 
			   int endSeqNum,
			   char endICode)
	    {
		this.id = helixId;
		this.chainId = chainId;
		this.initSeqNum = initSeqNum;
		this.initICode = initICode;
		this.endSeqNum = endSeqNum;
		this.endICode = endICode;
	    }

	    public CAlphaAtomIterator getCAlphaAtomIterator() {
		return new CAlphaAtomIterator(initSeqNum, initICode, endSeqNum, endICode);
	    }

	    /**
	     * When all three insertion codes are blank only the number range counts; otherwise the
	     * code must also lie between the start and end codes by character value, so with range 10A
	     * to 20B residue 15 with a blank code is outside, since blank sorts before A.
	     */
	    public boolean containsResidue(int seqNo, char iCode) {
		
		boolean between = initSeqNum <= seqNo && seqNo <= endSeqNum;
		return (iCode == ' ' && initICode == ' ' && endICode == ' ')? between: between && initICode <= iCode && iCode <= endICode;
	    }

	    /**
	     * Residue names come from findResidueBySeqNo, which falls back to residue 0 when a number
	     * is not found.
	     */
	    public String getLabel() {
		return
		    " ("
		    + chainId
		    + ") "
		    + PDBResidues.getResidueName(residues[findResidueBySeqNo(initSeqNum)])
		    + initSeqNum
		    + initICode
		    + " "
		    + PDBResidues.getResidueName(residues[findResidueBySeqNo(endSeqNum)])
		    + endSeqNum
		    + endICode;
	    }
	} // end SecondaryStructure

	/**
	 * Helix classes as bit flags: bits 1 and 2 for handedness, 0x10 and up for the helix type.
	 */
	public class Helix extends SecondaryStructure {

	    public static final int RIGHT_HANDED = 1;
	    public static final int LEFT_HANDED = 2;

	    public static final int ALPHA = 0x10;
	    public static final int OMEGA = 0x20;
	    public static final int PI = 0x40;
	    public static final int GAMMA = 0x80;
	    public static final int H310 = 0x100;
	    public static final int RIBBON27 = 0x200;
	    public static final int POLYPROLINE = 0x400;

	    private int serialNum;
	    private int helixClass;
	    private int length;

	    public Helix() {
	    }

	    public Helix(
			   int num,
			   String helixId, 
			   String chainId, 
			   int initSeqNum,
			   char initICode, 
			   int endSeqNum,
			   char endICode, 
			   int helixClass, 
			   int length)
	    {
		super(
		    helixId, 
		    chainId, 
		    initSeqNum,
		    initICode, 
		    endSeqNum,
		    endICode);
		serialNum = num;
		this.helixClass = helixClass;
		this.length = length;
	    }

	    public String getLabel() {
		return 
		    describeClass()
		    + "\n"
		    + super.getLabel();
	    }

	    void dump() {
		System.out.println(
		    "HELIX serNum="
		    + serialNum 
		    + " helixId="
		    + id
		    + " chainId="
		    + chainId
		    + " initSeqNum="
		    + initSeqNum
		    + " initICode="
		    + initICode
		    + " endSeqNum="
		    + endSeqNum
		    + " endICode="
		    + endICode
		    + " helixClass="
		    + helixClass
		    + " length="
		    + length
		);
	    }

	    /**
	     * Handedness comes from the RIGHT_HANDED bit alone, so any class without it reads
	     * Left-handed. The mask drops the handedness bits: code 6 stores LEFT_HANDED | ALPHA,
	     * 0x12, which gives "Left-handed alpha".
	     */
	    private String describeClass() {
		String helix = ((helixClass & RIGHT_HANDED) != 0)? "Right-handed ": "Left-handed ";
		switch (helixClass & 0xffff0) {
		case ALPHA:
		helix += "alpha";
		break;
		case OMEGA:
		helix += "omega";
		break;
		case PI:
		helix += "pi";
		break;
		case GAMMA:
		helix += "gamma";
		break;
		case H310:
		helix += "310";
		break;
		case RIBBON27:
		helix += "ribbon 27";
		break;
		case POLYPROLINE:
		helix += "polyproline";
		break;
		default: break;
		}		
		return helix;
	    }
	} // end Helix

	/**
	 * Walks the turns in the order they were added; each iterator has its own index.
	 */
	public class TurnIterator {
	    
	    private int index = 0;

	    public boolean hasNext() {
		return index < turns.size();
	    }

	    public Turn next() {
		return (Turn)turns.elementAt(index++);
	    }
	}

	public class Turn extends SecondaryStructure {

	    private int serialNum;

	    public Turn() {}

	    public Turn(
			   int num,
			   String turnId, 
			   String chainId, 
			   int initSeqNum,
			   char initICode, 
			   int endSeqNum,
			   char endICode)
	    {
		super(
		    turnId, 
		    chainId, 
		    initSeqNum,
		    initICode, 
		    endSeqNum,
		    endICode);
		serialNum = num;
	    }

	    void dump() {
		System.out.println(
		    "TURN serNum="
		    + serialNum 
		    + " sheetId="
		    + id
		    + " chainId="
		    + chainId
		    + " initSeqNum="
		    + initSeqNum
		    + " initICode="
		    + initICode
		    + " endSeqNum="
		    + endSeqNum
		    + " endICode="
		    + endICode
		);
	    }
	} // end Turn

	public class SheetIterator {

	    private int index = 0;

	    public boolean hasNext() {
		return index < sheets.size();
	    }

	    public Sheet next() {
		return (Sheet)sheets.elementAt(index++);
	    } 
	}

	/**
	 * FIRST, PARALLEL and ANTIPARALLEL are distinct single bits for the sense.
	 */
	public class Sheet extends SecondaryStructure {

	    public static final int FIRST = 1;
	    public static final int PARALLEL = 2;
	    public static final int ANTIPARALLEL = 4;

	    private int serialNum;
	    private int sense;
	    private int strandCount;

	    public Sheet() {}

	    public Sheet( 
			 int num,
			 String sheetId, 
			 String chainId, 
			 int initSeqNum,
			 char initICode, 
			 int endSeqNum,
			 char endICode, 
			 int sense,
			 int strandCount)
	    {
		super(
		    sheetId, 
		    chainId, 
		    initSeqNum,
		    initICode, 
		    endSeqNum,
		    endICode);
		serialNum = num;
		this.sense = sense;
		this.strandCount = strandCount;
	    }

	    public String getLabel() {
		String sheet = "";
		switch (sense) {
		case FIRST:
		sheet += "First";
		break;
		case PARALLEL:
		sheet += "Parallel";
		break;
		case ANTIPARALLEL:
		sheet += "Anti-parallel";
		break;
		default: break;
		}

		return 
		    sheet 
		    + "\n"
		    + super.getLabel();
	    }

	    void dump() {
		System.out.println(
		    "SHEET serNum="
		    + serialNum 
		    + " sheetId="
		    + id
		    + " chainId="
		    + chainId
		    + " initSeqNum="
		    + initSeqNum
		    + " initICode="
		    + initICode
		    + " endSeqNum="
		    + endSeqNum
		    + " endICode="
		    + endICode
		    + " sense="
		    + sense
		    + " numStrands="
		    + strandCount
		);
	    }
	} // end Sheet

	/**
	 * When one residue lies in several structures, sheet wins over turn and turn over helix.
	 */
	public class AtomProperty extends Polymer.AtomProperty {

	    public int getSecondaryStructureType(int atomIndex) {
		findAtom(atomIndex);
		if (containsResidueIn(sheets, seqNo[residueIndex], iCode[residueIndex])) {
		    return Protein.AtomIterator.SECONDARY_SHEET;
		} else if (containsResidueIn(turns, seqNo[residueIndex], iCode[residueIndex])) {
		    return Protein.AtomIterator.SECONDARY_TURN;
		} else if (containsResidueIn(helixes, seqNo[residueIndex], iCode[residueIndex])) {
		    return Protein.AtomIterator.SECONDARY_HELIX;
		}
		return 0;
	    }
	}

	public class HelixIterator {

	    private int index = 0;

	    public boolean hasNext() {
		return index < helixes.size();
	    }

	    public Helix next() {
		return (Helix)helixes.elementAt(index++);
	    }
	}

	/**
	 * Reports secondary structure for bond ends with the same sheet, turn, helix priority.
	 */
	public class BondIterator extends Polymer.BondIterator {

	    /**
	     * Runs the no-argument Polymer.BondIterator constructor, which leaves hydrogens out.
	     */
	    public BondIterator() {}

	    public BondIterator(boolean explicitHydrogens) {
		super(explicitHydrogens);
	    }

	    public int getSecondaryStructureType(int neighbor) {
		if (hasStructure(sheets, neighbor)) {
		    return Protein.AtomIterator.SECONDARY_SHEET;
		} else if (hasStructure(turns, neighbor)) {
		    return Protein.AtomIterator.SECONDARY_TURN;
		} else if (hasStructure(helixes, neighbor)) {
		    return Protein.AtomIterator.SECONDARY_HELIX;
		}
		return 0;
	    }

	    /**
	     * The residue is the current one in the template phase; in the link phase neighbour 1
	     * picks the current residue and 2 the next.
	     */
	    private boolean hasStructure(Vector structures, int neighbor) {
		SecondaryStructure ss;
		for (int i = 0; i < structures.size(); i++) {
		    ss = ((SecondaryStructure)structures.elementAt(i));
		    int residueIndex = currentResidue + (polymerBond? neighbor - 1: 0);
		    if (ss.containsResidue(seqNo[residueIndex], iCode[residueIndex])) {
			return true;
		    }
		}
		return false;
	    }
	} // end BondIterator

	/**
	 * The SECONDARY_* values are the codes every secondary structure getter returns; NucleicAcid
	 * adds 4.
	 */
	public class AtomIterator extends Polymer.AtomIterator {

	    public static final int SECONDARY_TURN = 1;
	    public static final int SECONDARY_HELIX = 2;
	    public static final int SECONDARY_SHEET = 3;

	    public AtomIterator() {
		super();
	    }

	    public AtomIterator(boolean explicitHydrogens) {
		super(explicitHydrogens);
	    }

	    public AtomIterator(int fromSeqNo, char fromICode, int toSeqNo, char toICode) {
		super(fromSeqNo, fromICode, toSeqNo, toICode);
	    }

	    public int getSecondaryStructureType() {
		if (containsResidueIn(sheets, seqNo[currentResidue], iCode[currentResidue])) {
		    return SECONDARY_SHEET;
		} else if (containsResidueIn(turns, seqNo[currentResidue], iCode[currentResidue])) {
		    return SECONDARY_TURN;
		} else if (containsResidueIn(helixes, seqNo[currentResidue], iCode[currentResidue])) {
		    return SECONDARY_HELIX;
		}
		return 0;
	    }
	} // end AtomIterator

	/**
	 * Visits one atom per residue, the slot at offset 1, walking residues from fromResidue to
	 * toResidue without checking presence; getCount and getCaCoCount filter by coordinates. Other
	 * backbone atoms are taken from model 1 at offsets 0, 2 and 3, or -1 when not read.
	 */
	public class CAlphaAtomIterator extends AtomIterator {

	    private int cachedCount;
	    private int cachedCaCoCount;

	    public CAlphaAtomIterator() {
		super();
	    }

	    public CAlphaAtomIterator(int fromSeqNo, char fromICode, int toSeqNo, char toICode) {
		super(fromSeqNo, fromICode, toSeqNo, toICode);
	    }

	    /**
	     * Counts residues whose offset-1 slot was read. The walk resets the iterator and leaves it
	     * at the end, and a zero result is recomputed on every call because 0 means not cached.
	     */
	    public int getCount() {
		if (cachedCount != 0) return cachedCount;
		reset();
		while (hasNext()) {
		    if (getX() != Float.POSITIVE_INFINITY) {
			cachedCount++;
		    }
		    next();
		}
		return cachedCount;
	    }

	    public int getCaCoCount() {
		if (cachedCaCoCount != 0) return cachedCaCoCount;
		reset();
		while (hasNext()) {
		    if (getX() != Float.POSITIVE_INFINITY 
			&& getCarbonylOxygen() != -1)
		    {
			cachedCaCoCount++;
		    }
		    next();
		}
		return cachedCaCoCount;
	    }

	    /**
	     * Unlike the parent reset there is no scan: the current atom is simply the offset-1 slot
	     * of the first residue.
	     */
	    public void reset() {
		currentResidue = fromResidue;
		currentAtom = residueOffset[currentResidue] + 1;
		lastResidue = false;
	    }

	    /**
	     * Stays true until next has been called on the last residue, so a loop testing hasNext
	     * before next visits each residue in the range once.
	     */
	    public boolean hasNext() {
		return !lastResidue;
	    }

	    public int current() {
		return currentAtom;
	    }

	    /**
	     * Returns -1 and ends the walk once the last residue was current.
	     */
	    public int next() {

		if (lastResidue || currentResidue == toResidue) {
		    lastResidue = true;
		    return -1;
		} else {
		    currentAtom = residueOffset[++currentResidue] + 1;
		}
		return currentAtom; // alpha carbon of the next residue
	    }

	    public int getCarbonylOxygen() {
		return models[1].xCoords[residueOffset[currentResidue] + 3] != Float.POSITIVE_INFINITY? residueOffset[currentResidue] + 3: -1;
	    }

	    public int getNitrogen() {
		return models[1].xCoords[residueOffset[currentResidue] + 2] != Float.POSITIVE_INFINITY? residueOffset[currentResidue] + 2: -1;
	    }

	    public int getCarbon() {
		return models[1].xCoords[residueOffset[currentResidue]] != Float.POSITIVE_INFINITY? residueOffset[currentResidue]: -1;
	    }

	    protected void dump() {
		System.out.println("--> Protein::CAlphaAtomIterator.dump");
		super.dump();
		System.out.println("    fromICode = " + fromICode);
		System.out.println("    toIcode = " + toIcode);
		System.out.println("<-- Protein::CAlphaAtomIterator.dump");
	    }

	} // end CAlphaAtomIterator
    } // end Protein

    /**
     * Besides the residue slots, records the slot of each atom named P, in arrival order, as the
     * backbone.
     */
    public class NucleicAcid extends Polymer {

	protected int[][] backBoneAtomIndex;
	protected int[] residueIndex;
	protected int backBoneAtomCount = 0;
	protected int currentBackBoneAtomIndex;
	protected int lastModelSerial = -1;

	public NucleicAcid(String chainId, int modelCount, int residueCount, int atomCount) {
	    super(chainId, modelCount, residueCount, atomCount);

	    backBoneAtomIndex = new int[modelCount + 1][residueCount * 2]; // [0] is not used.
	    residueIndex = new int[residueCount * 2]; // filled for the first model only
	}

	/**
	 * After the parent stores the atom, its template name decides whether it is a backbone P atom;
	 * the position counter restarts when currentModelSerial differs from its value at the previous
	 * atom.
	 */
	public void addAtom(int serial, int type, int atomIndex, int residueNo, char iCode, float x, float y, float z, float bfactor) throws BadMoleculeException {
	    super.addAtom(serial, type, atomIndex, residueNo, iCode, x, y, z, bfactor);
	    String name = PDBResidues.getResidueAtomName(type, atomIndex);
	    
	    if (lastModelSerial != currentModelSerial) {
		currentBackBoneAtomIndex = 0;
	    }
	    lastModelSerial = currentModelSerial;
	    if (name.equals("P")) {
		// Capacity is twice the residue count, so at most that many P atoms per model fit.
		backBoneAtomIndex[currentModelSerial][currentBackBoneAtomIndex] = residueOffset[currentResidueIndex] + atomIndex;
		backBoneAtomCount++;
		if (currentModelSerial == 1) {
		    residueIndex[currentBackBoneAtomIndex] = currentResidueIndex;
		}
		currentBackBoneAtomIndex++;
	    }
	}

	public BackboneAtomIterator getBackboneAtomIterator() {
	    return new BackboneAtomIterator();
	}

	public MoleculeIterators.AtomPropertyInterface getAtomProperty() {
	    return new AtomProperty();
	}

	void dump() {
	    System.out.print("NucleicAcid:: ");
	    super.dump();
	}

	public class AtomProperty extends Polymer.AtomProperty {

	    public int getSecondaryStructureType(int atomIndex) {
		return BackboneAtomIterator.SECONDARY_NUCLEIC;
	    }
	}

	/**
	 * Walks the recorded P slots of model 1 in order, driven by the backbone count rather than the
	 * parent's slot scan.
	 */
	public class BackboneAtomIterator extends AtomIterator {

	    boolean includeHydrogens = false;

	    public static final int SECONDARY_NUCLEIC = 4;

	    public BackboneAtomIterator() {
		super();
	    }

	    public BackboneAtomIterator(int fromSeqNo, char fromICode, int toSeqNo, char toICode) {
		super(fromSeqNo, fromICode, toSeqNo, toICode);
	    }

	    public int getCount() {
		return backBoneAtomCount;
	    }

	    public void reset() {
		super.reset();
		currentModelSerial = 1;
		currentBackBoneAtomIndex = 0;
		// The parent reset runs first for its other fields, then the position moves to the first P
		// atom and its residue.
		currentResidue = residueIndex[currentBackBoneAtomIndex];
		currentAtom = backBoneAtomIndex[currentModelSerial][currentBackBoneAtomIndex];
	    }

	    public boolean hasNext() {
		return currentBackBoneAtomIndex < backBoneAtomCount;
	    }

	    public int current() {
		return currentAtom;
	    }

	    /**
	     * Returns -1 once every recorded P atom has been passed.
	     */
	    public int next() {

		currentBackBoneAtomIndex++;
		if (currentBackBoneAtomIndex == backBoneAtomCount) {
		    return -1;
		}
		currentResidue = residueIndex[currentBackBoneAtomIndex];
		currentAtom = backBoneAtomIndex[currentModelSerial][currentBackBoneAtomIndex];
		return currentAtom;
	    }

	    /**
	     * Absolute slot of the named atom in the current residue, or -1 when the template lacks
	     * that name.
	     */
	    public int getAtom(String atomName) {
		int idx = PDBResidues.getResidueAtomIndex(residues[currentResidue], atomName);
		return (idx == -1)? -1: residueOffset[currentResidue] + idx;
	    }

	    public int getSecondaryStructureType() {
		return SECONDARY_NUCLEIC;
	    }
	}
    } // end NucleicAcid

    /**
     * Molecule id, name and chain ids of one compound; the chain array grows by one copy per
     * addChain.
     */
    public class Compound {
	private int molId;
	private String name = null;
	private String[] chains = null;

	public Compound(int molId, String name) {
	    this.molId = molId;
	    this.name = name;
	}

	public void addChain(String chain) {
	    if (chains == null) {
		chains = new String[1];
		chains[0] = chain;
	    } else {
		String[] tmpChains = chains;
		chains = new String[chains.length + 1];
		for (int i = 0; i < tmpChains.length; i++) {
		    chains[i] = tmpChains[i];
		}
		chains[chains.length - 1] = chain;
		tmpChains = null;
	    }
	}

	public boolean hasChain(String chain) {
	    if (chains == null) return false;
	    for (int i = 0; i < chains.length; i++) {
		if (chains[i].equals(chain)) return true;
	    }
	    return false;
	}

	public String getName() {
	    return name;
	}

	void dump() {
	    System.out.print("Compound:: molId: "+ molId + " name: " + name);
	    if (chains != null) {
		System.out.print(" chains: " + chains[0]);
		for (int i = 1; i < chains.length; i++) {
		    System.out.print("," + chains[i]);
		}
	    }
	    System.out.println();
	}
    } // end Compound

    /**
     * Derives bonds for a molecule that has none from interatomic distances and tabulated lengths,
     * and can set bond orders and add hydrogens and lone pairs from the resulting valences.
     * getFixed runs the steps in order, bonds, rings, bond types, hydrogens, since each step reads
     * the result of the one before.
     */
    public static class BondMaker {

	/**
	 * Row i + 1 is the group number getGroup returns; hydrogenate treats rows 4, 5 and 6.
	 */
	private static final int[][] periodicGroups =
	    new int[][] {
		new int[] {1, 3, 11}, // hydrogen, lithium, sodium
		new int[] {12, 30}, // magnesium, zinc
		new int[] {5}, // boron
		new int[] {6, 14}, // carbon, silicon
		new int[] {7, 15}, // nitrogen, phosphorus
		new int[] {8, 16}, // oxygen, sulphur
		new int[] {9, 17, 35, 53} // F Cl Br I
	};

	/**
	 * Each entry gives two element symbols, a bond order from 1 to 4 and a length; the static
	 * block stores it both ways round.
	 */
	private static final String bondLengthTable = 
	    "C  C  1 1.54   C  C  2 1.34   C  C  3 1.20   C  C  4 1.40 " +
	    "C  N  1 1.47   C  N  2 1.29   C  N  3 1.16   C  N  4 1.34 " +
	    "C  F  1 1.34 C  P  1 1.87 " +
	    "C  O  1 1.43   C  O  2 1.21   C  O  3 1.13   C  O  4 1.29 " +
	    "C  S  1 1.82   C  S  2 1.60 " +
	    "N  N  1 1.45   N  N  2 1.25   N  N  3 1.10   N  N  4 1.35 " +
	    "N  O  1 1.40   N  O  2 1.21   N  O  4 1.24 N  S  1 1.59   " +
	    "P  O  1 1.63   P  O  2 1.50   P  S  2 1.86 " +
	    "O  O  1 1.48   O  O  2 1.21   O  S  2 1.43   O  H  1 0.96 " +
	    "S  S  1 2.05   S  S  2 1.49 " +
	    "";

	private static final String covalentRadiiTable = 
	    "B 1.19  C 1.09  N 1.01  P 1.44  O 0.96  S 1.34  F 0.92  Cl 1.27 Br 1.41  I 1.61 " +
	    "";

	/**
	 * Indexed by atomic number minus 1 for both atoms and by order minus 1; only elements up to
	 * atomic number 16 fit, and heavier ones take the fallback in guessBondType. A zero entry
	 * means no tabulated bond.
	 */
	static float[][][] bondLengths = new float[16][16][4];
	/**
	 * Radius by atomic number minus 1; 1 unless the radii table sets one.
	 */
	static float[] atomRadii = new float[53];

	private Molecule molecule;
	private boolean fixBondTypes = false;
	private boolean hydrogenize = false;
	private boolean addLonePairs = false;
	/**
	 * Rings from the SSSR, or null for molecules over 100 atoms, in which case findRingSize
	 * reports every atom as outside any ring.
	 */
	private int[][] rings;

	static {
	    StringTokenizer stok = new StringTokenizer(bondLengthTable);
	    String sym1, sym2;
	    int order;
	    float length;
	    int aa1, aa2;
	    float[] bondl;
	    while (stok.hasMoreTokens()) {
		sym1 = stok.nextToken();
		sym2 = stok.nextToken();
		order = Integer.parseInt(stok.nextToken()) - 1;
		length = Float.valueOf(stok.nextToken()).floatValue();
		aa1 = PeriodicSystem.getAtomicNumber(sym1) - 1;
		aa2 = PeriodicSystem.getAtomicNumber(sym2) - 1;
		bondl = bondLengths[aa1][aa2];
		bondLengths[aa2][aa1][order] = length;
		bondl[order] = length;
	    }

	    for (int i = 0; i < atomRadii.length; i++) {
		atomRadii[i] = 1;
	    }

	    stok = new StringTokenizer(covalentRadiiTable);
	    int atno;
	    float radius;
	    while (stok.hasMoreTokens()) {
		sym1 = stok.nextToken();
		radius = Float.valueOf(stok.nextToken()).floatValue();
		atno = PeriodicSystem.getAtomicNumber(sym1) - 1;
		atomRadii[atno] = radius;
	    }
	}

	public BondMaker() {}

	public BondMaker(Molecule mol) {
	    molecule = mol;
	}

	public void setMolecule(Molecule mol) {
	    molecule = mol;
	}

	/**
	 * Bond types and hydrogens depend on the flags set by the setters or by the three-argument
	 * getFixed.
	 */
	public Molecule getFixed() {
	    createBonds();
	    rings = (molecule.getAtomCount() > 100)? null: molecule.getSSSR();
	    if (fixBondTypes) {
		assignBondTypes();
	    }
	    if (hydrogenize) { // adds hydrogens (and lone pairs) according to the valence of the atoms
		hydrogenate(addLonePairs);
	    }
	    return molecule;
	}

	public Molecule getFixed(boolean enhanceChirality, boolean implicitHydrogens, boolean addLonePair) {
	    fixBondTypes = enhanceChirality;
	    hydrogenize = implicitHydrogens;
	    addLonePairs = addLonePair;
	    return getFixed();
	}

	public void setFixBondTypes(boolean fix) {
	    fixBondTypes = fix;
	}

	public void setHydrogenize(boolean hydrogenize) {
	    this.hydrogenize = hydrogenize;
	}

	public void setAddLP(boolean addLP) {
	    addLonePairs = addLP;
	}

	public static Molecule fixIt(Molecule mol) {
	    BondMaker bondMaker = new BondMaker(mol);
	    return bondMaker.molecule;
	}

	/**
	 * Picks the tabulated order whose length is closest to the distance, among lengths within 20
	 * percent; none gives 0, meaning no bond. For carbon to carbon at 1.50, the lengths 1.54, 1.34
	 * and 1.40 lie within 20 percent but 1.20 does not, and 1.54 is closest, so order 1. Pairs
	 * with an atomic number above 16 use the fallback.
	 */
	private int guessBondType(int atno1, int atno2, double distance) {
	    atno1--;
	    atno2--;
	    if (atno1 < bondLengths.length && atno2 < bondLengths.length) {
		float[] bondl = bondLengths[atno1][atno2];
		int order = -1;
		double diff = Double.MAX_VALUE;
		for (int i = 0; i < bondl.length; i++) {
		    if (bondl[i] == 0 || Math.abs(distance - bondl[i]) > bondl[i] * 0.20) continue;
		    if (Math.abs(bondl[i] - distance) < diff) {
			order = i;
			diff = Math.abs(bondl[i] - distance);
		    }
		}
		return order + 1;
	    }
	    return guessBondTypeFallback(atno1, atno2, distance);
	}

	/**
	 * Only the distance counts: up to 3 gives a single bond, beyond it none.
	 */
	private int guessBondTypeFallback(int atno1, int atno2, double distance) {
	    return (distance > 3)? 0: 1;
	}

	/**
	 * Atomic numbers above 53 get radius 1.
	 */
	private float getRadius(int atno) {
	    atno--;
	    return (atno < atomRadii.length)? atomRadii[atno]: 1;
	}

	/**
	 * Does nothing when the molecule already has bonds. Otherwise tests every atom pair once; a
	 * pair with a guessed order gets a bond, order 1 if either atom is hydrogen, and type 112 for
	 * every bond when bond types are not to be fixed.
	 */
	private void createBonds() {
	    if (molecule.getEdgeCount() > 0) {
		return;
	    }
	    MolAtom a1, a2;
	    int bondType;
	    for (int i = 0; i < molecule.getAtomCount(); i++) {
		for (int j = i + 1; j < molecule.getAtomCount(); j++) {
		    a1 = molecule.getAtom(i);
		    a2 = molecule.getAtom(j); 
		    bondType = guessBondType(a1.getAtno(), a2.getAtno(), MacroMolecule.distance(a1, a2));
		    if (bondType == 0) continue;
		    if (a1.getAtno() == 1 || a2.getAtno() == 1) {
			bondType = 1;
		    }
		    if (!fixBondTypes) {
			bondType = 112;
		    }
		    molecule.add(new MolBond(a1, a2, bondType));
		}
	    }
	}

	/**
	 * Three passes. First, carbon–carbon bonds at a carbon with four bonds and any bond to
	 * hydrogen become single, the rest take their guessed order, with carbon–nitrogen bonds at a
	 * carbon that has an oxygen neighbour kept single. Second, type-4 bonds between a carbon and
	 * another non-hydrogen element, both outside rings, become double. Third, each non-ring carbon
	 * whose orders do not sum to 4 is lowered.
	 */
	private void assignBondTypes() {
	    MolBond bond;
	    for (int i = 0; i < molecule.getEdgeCount(); i++) {
		bond = molecule.getBond(i);
		if (bond.getAtom1().getAtno() == 6 && bond.getAtom2().getAtno() == 6 && (bond.getAtom1().getEdgeCount() == 4 || bond.getAtom2().getEdgeCount() == 4)) {
		    bond.setType(1);
		} else if (bond.getAtom2().getAtno() == 1 || bond.getAtom1().getAtno() == 1) {
		    bond.setType(1);
		} else {
		    int type = guessBondType(bond.getAtom1().getAtno(), bond.getAtom2().getAtno(), bond.getLength());
		    if (type != 0) {
			bond.setType(isCarbonNitrogenOxide(bond.getAtom1(), bond.getAtom2())? 1: type);
		    }
		}
	    }
	    for (int i = 0; i < molecule.getEdgeCount(); i++) {
		bond = molecule.getBond(i);
		if (isConjugatedCarbonBond(bond)) {
		    bond.setType(2);
		}
	    }
	    // Example: a non-ring carbon with a double bond to carbon and three single bonds sums to
	    // 5; the first inner loop makes the double single, subtracting 1, giving 4. Double or
	    // type-4 bonds left while the sum exceeds 4 are lowered by the second loop, which also
	    // sets the other atom's hybridization state to 3.
	    for (int i = 0; i < molecule.getAtomCount(); i++) {
		MolAtom atom = molecule.getAtom(i);
		if (atom.getAtno() != 6 || findRingSize(rings, atom) > 0) continue;
		int bondOrderSum = sumBondOrders(i);
		if (bondOrderSum != 4) {
		    for (int j = 0; j < atom.getBondCount(); j++) {
			bond = atom.getBond(j);
			if ((bond.getType() == 2 || bond.getType() == 4) && ((((bond.getAtom1() == atom)? bond.getAtom2(): bond.getAtom1()).getAtno() == 6))) {
			    bondOrderSum -= bond.getType() - 1;
			    bond.setType(1);
			}
		    }
		    for (int j = 0; bondOrderSum > 4 && j < atom.getBondCount(); j++) {
			bond = atom.getBond(j);
			if ((bond.getType() == 2 || bond.getType() == 4)) {
			    (((bond.getAtom1() == atom)? bond.getAtom2(): bond.getAtom1())).setHybridizationState(3);
			    bondOrderSum -= bond.getType() - 1;
			    bond.setType(1);
			}
		    }
		}
	    }
	}

	/**
	 * Only type-4 bonds qualify, and only between carbon and an element other than carbon or
	 * hydrogen, with neither atom in a ring.
	 */
	private boolean isConjugatedCarbonBond(MolBond bond) {
	    if (bond.getType() != 4) return false;
	    MolAtom a1 = bond.getAtom1();
	    MolAtom a2 = bond.getAtom2();
	    return 
		(a1.getAtno() == 6 && a2.getAtno() != 6 && a2.getAtno() != 1) 
		    || 
		(a2.getAtno() == 6 && a1.getAtno() != 6 && a1.getAtno() != 1)
			    ?
			findRingSize(rings, a1) == 0
				&& 
			findRingSize(rings, a2) == 0
				: 
			false;
	}

	/**
	 * Sums stored bond types, so a type-4 bond counts 4 here, unlike the 1.5 used in hydrogenate.
	 */
	private int sumBondOrders(int atomIndex) {
	    int sum = 0;
	    MolAtom atom = molecule.getAtom(atomIndex);
	    for (int i = 0; i < atom.getBondCount(); i++) {
		sum += atom.getBond(i).getType();
	    }
	    return sum;
	}

	/**
	 * True for a carbon–nitrogen pair whose carbon has an oxygen neighbour.
	 */
	private boolean isCarbonNitrogenOxide(MolAtom a1, MolAtom a2) {
	    return (a1.getAtno() == 6 && a2.getAtno() == 7 && hasOxygenNeighbor(a1))
		|| (a2.getAtno() == 6 && a1.getAtno() == 7 && hasOxygenNeighbor(a2));
	}

	/**
	 * Checks both ends of each bond, so an oxygen atom with any bond also returns true.
	 */
	private boolean hasOxygenNeighbor(MolAtom atom) {
	    MolBond bond;
	    for (int i = 0; i < atom.getEdgeCount(); i++) {
		bond = atom.getBond(i);
		if (bond.getAtom2().getAtno() == 8) return true;
		if (bond.getAtom1().getAtno() == 8) return true;
	    }
	    return false;
	}

	/**
	 * Valence sums bond types with type 4 counted as 1.5; hasDouble is set by a type-4 bond or by
	 * a bond isCarbonNitrogenOxide accepts. Only atoms in groups 4, 5 and 6 of getGroup are
	 * handled; all others are left alone.
	 */
	private void hydrogenate(boolean addLonePair) {
	    MolAtom atom;
	    MolBond bond;
	    float valence;
	    boolean hasDouble;
	    int type;
	    for (int i = 0; i < molecule.getAtomCount(); i++) {
		atom = molecule.getAtom(i);
		valence = 0;
		hasDouble = false;
		for (int j = 0; j < atom.getBondCount(); j++) {
		    bond = atom.getBond(j);
		    type = bond.getType();
		    valence += (type == 4)? 1.5: type;
		    hasDouble = hasDouble || type == 4 || isCarbonNitrogenOxide(bond.getAtom1(), bond.getAtom2());
		}
		switch (getGroup(atom.getAtno())) {
		    case 4:
		    addHydrogens(atom, valence, hasDouble);
		    break;
		    case 5:
		    addHydrogensForGroup5(atom, valence, hasDouble, findRingSize(rings, atom), addLonePair);
		    break;
		    case 6:
		    addHydrogensForGroup6(atom, valence, hasDouble, addLonePair);
		    break;
		}
	    }
	}

	/**
	 * Size of the first listed ring containing the atom, or 0 when none does or no rings were
	 * computed.
	 */
	private int findRingSize(int[][] rings, MolAtom atom) {
	    if (rings == null) return 0;
	    int atomIndex = molecule.indexOf(atom);
	    int[] ring;
	    for (int i = 0; i < rings.length; i++) {
		ring = rings[i];
		for (int j = 0; j < ring.length; j++) {
		    if (ring[j] == atomIndex) 
			return ring.length;
		}
	    }
	    return 0;
	}

	/**
	 * Fills carbon or silicon up to four: valence 3 gives one hydrogen, 2.5 rounds up to two, 4 or
	 * more gives none.
	 */
	private void addHydrogens(MolAtom atom, float valence, boolean hasDouble) {
	    int hCount = (int)Math.ceil(4 - valence);
	    if (hCount > 0) {
		Hydrogenize.hydr3d(1, molecule, atom, hCount, getRadius(atom.getAtno()));
	    }
	}

	/**
	 * With a type-4 or carbon–nitrogen-oxide bond, valence 2 gets one hydrogen in a five-membered
	 * ring or, if requested, one lone pair in a six-membered ring, and valence 1 gets two
	 * hydrogens. Without such a bond, an atom of valence 3 whose hybridization state is 3 gets
	 * nothing.
	 */
	private void addHydrogensForGroup5(MolAtom atom, float valence, boolean hasDouble, int ringSize, boolean isAddLonePair) {
	    if (hasDouble) {
		if (valence == 2) {
		    if (ringSize == 5) {
			Hydrogenize.hydr3d(1, molecule, atom, 1, getRadius(atom.getAtno()));
		    } else if (ringSize == 6 && isAddLonePair) {
			Hydrogenize.hydr3d(111, molecule, atom, 1, 1.2);
		    }
		} else if (valence == 1) {
		    Hydrogenize.hydr3d(1, molecule, atom, 2, getRadius(atom.getAtno()));
		}
	    } else {
		if (valence == 3) {
		    if (atom.getHybridizationState() == 3) {
			return;
		    }
		    Hydrogenize.hydr3d(1, molecule, atom, 1, 0.99);
		} else if (valence == 1 && atom.getHybridizationState() == 3) {
		    Hydrogenize.hydr3d(1, molecule, atom, 2, getRadius(atom.getAtno()));
		}
		Hydrogenize.hydr3d(1, molecule, atom, (int)Math.ceil(4 - valence), getRadius(atom.getAtno()));
	    }
	}

	/**
	 * Odd valences such as 1 or 3 get one hydrogen and valence 0 gets two; 1.5 is not odd under
	 * the float remainder. Lone pairs then fill toward 6 in pairs: an oxygen with one single bond
	 * gets one hydrogen, reaching 2, then ceil(4 / 2) gives 2 lone pairs.
	 */
	private void addHydrogensForGroup6(MolAtom atom, float valence, boolean hasDouble, boolean isAddLonePair) {
	    if ((valence % 2) == 1 || valence == 0) {
		Hydrogenize.hydr3d(1, molecule, atom, (valence == 0)? 2: 1, getRadius(atom.getAtno()));
		valence += (valence == 0)? 2: 1;
	    }
	    if (valence != 6 && isAddLonePair) {
		Hydrogenize.hydr3d(111, molecule, atom, (int)Math.ceil((6 - valence) / 2.), 1.2);
	    }
	}

	/**
	 * 1-based row of periodicGroups holding the atomic number, or 0 when no row does.
	 */
	private int getGroup(int atno) {
	    for (int i = 0; i < periodicGroups.length; i++) {
		for (int j = 0; j < periodicGroups[i].length; j++) {
		    if (periodicGroups[i][j] == atno) return i + 1;
		}
	    }
	    return 0;
	}
    } // end BondMaker
}
