/*
 * Reads PDB-format text into a MacroMolecule by reading the same input twice. The first pass
 * counts models, chains, residues, atoms, hetero groups and waters. It also fills the shared
 * PDBResidues dictionary with modified residues and their bonds. read() then sizes a new
 * MacroMolecule from those counts and seeks back, and the second pass stores headers, sequences,
 * secondary structure, atoms and bonds into it. Each line is looked up by its six-character record
 * name in a static table built from RECORD_SPEC, which says in which passes a public process<NAME>
 * method is called by reflection; setInput must come before read.
 */
package beldetia.marvin.modules;

import beldetia.formats.MolInputStream;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * All parse state lives in instance fields shared by the two passes and by the reflected handlers,
 * so one reader works on one stream at a time.
 */
public class PDBReader {

    /**
     * Modes for setHydrogenize; the chosen value is handed to MacroMolecule.end at the end of pass
     * 2, and HYDROGENIZE_REMOVE also makes processATOM drop every atom whose symbol isHydrogenName
     * accepts.
     */
    public static final int HYDROGENIZE_NO = 0;
    public static final int HYDROGENIZE_LIGAND = 1;
    public static final int HYDROGENIZE_ALL = 3;
    public static final int HYDROGENIZE_OPT = 7;
    public static final int HYDROGENIZE_REMOVE = 16;

    public static final int ADD_LP = 32;


    /**
     * Must match the number of entries in RECORD_SPEC, because the static initializer stores one
     * PDBRecordType per entry into an array of this size.
     */
    private static final int RECORD_TYPE_COUNT = 53;
    /**
     * Each entry reads NAME:kind:[column:]required:pass1:pass2. Kind is S, M, G or O, and S or M
     * followed by C adds a one-based continuation column; required is M or O; each pass flag is +
     * or -. For example TITLE:SC:10:M:-:+ is a single, continued, mandatory record whose
     * continuation number ends at index 9 and which is handled in pass 2 only. The order of
     * entries is also the order checkRecordOrder expects.
     */
    private static final String RECORD_SPEC = "HEADER:S:M:+:+:OBSLTE:SC:10:O:-:-:" +
	    "TITLE:SC:10:M:-:+:CAVEAT:SC:10:O:-:-:COMPND:SC:10:M:+:+:SOURCE:SC:10:M:-:+:" +
	    "KEYWDS:SC:10:M:-:+:EXPDTA:SC:10:M:-:+:AUTHOR:SC:10:M:-:+:REVDAT:M:M:-:+:" +
	    "SPRSDE:SC:10:O:-:-:JRNL:O:O:-:-:REMARK:O:O:-:-:DBREF:M:O:-:+:" +
	    "SEQADV:M:O:-:-:SEQRES:M:O:+:+:MODRES:M:O:+:+:FTNOTE:MC:10:O:-:-:HET:M:O:+:+:" +
	    "HETNAM:MC:10:O:+:+:HETSYN:M:O:-:-:FORMUL:MC:18:O:-:-:HELIX:M:O:-:+:" +
	    "SHEET:M:O:-:+:TURN:M:O:-:+:SSBOND:M:O:-:-:LINK:M:O:-:-:HYDBND:M:O:-:-:" +
	    "SLTBRG:M:O:-:-:CISPEP:M:O:-:-:SITE:M:O:-:-:CRYST1:S:M:-:-:ORIGX1:S:M:-:-:" +
	    "ORIGX2:S:M:-:-:ORIGX3:S:M:-:-:SCALE1:S:M:-:-:SCALE2:S:M:-:-:SCALE3:S:M:-:-:" +
	    "MTRIX1:M:O:-:-:MTRIX2:M:O:-:-:MTRIX3:M:O:-:-:TVECT:M:O:-:-:" +
	    "MODEL:G:O:+:+:ATOM:M:O:+:+:SIGATM:M:O:-:-:ANISOU:M:O:-:-:SIGUIJ:M:O:-:-:" +
	    "TER:G:O:+:+:HETATM:M:O:+:+:ENDMDL:G:O:-:+:CONECT:M:O:+:+:MASTER:S:M:-:-:" +
	    "END:S:M:+:+:";    
    /**
     * Separates the messages that checkRecordOrder collects for one line.
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Chain id used for blank chain fields; processTER steps it on to the next letter.
     */
    private static final String DEFAULT_CHAIN_ID = "A"; // This should be modifiable for example from the Import dialog.

    /**
     * With checkConsistency off, as here, checkRecordOrder returns at once. logErrors only gates
     * reports on stderr. While strictMode is true, bad records and order errors are at most logged
     * and reading goes on; when false they become IOExceptions that end reading.
     */
    private boolean checkConsistency = false;
    private boolean logErrors = false;
    private boolean strictMode = true; // should be set by some kind of configurator

    /**
     * Indexed by position in RECORD_SPEC; recordIndex maps each padded six-character name, such as
     * "END   ", to that position.
     */
    private static PDBRecordType[] RECORD_TYPES = new PDBRecordType[RECORD_TYPE_COUNT];
    private static Hashtable recordIndex = new Hashtable();

    static {
        // Each PDBRecordType constructor consumes its own tokens from st, so every loop step
        // starts at the next record name.
        StringTokenizer st = new StringTokenizer(RECORD_SPEC, ":");
        int i = 0;
        while (st.hasMoreTokens()) {
            RECORD_TYPES[i] = new PDBRecordType(st);
            recordIndex.put(RECORD_TYPES[i].name, new Integer(i));
            i++;
        }
    }

    /**
     * Names are keyed in padded form, so "END   " is found and "END" is not.
     */
    public static boolean isPDBRecord(String recordName) {
	return recordIndex.containsKey(recordName);
    }

    /**
     * Set by processHEADER in either pass; read() checks it after pass 1 to decide headerMissing.
     */
    private boolean headerSeen = false;

    /*
       Nr of hydrogens, by atom index, in the actual residue. Used for generating atom names, at the
       very simple and restricted "recognition" of unnamed hydrogens.
       Maybe a better approach would be to check H names for bare numbers 1,2,..
    */
    private int[] hydrogenCounts = new int[100];


    // -- Molecule related variables ----------------------------------------------------------

    private int modelCount = 0; // This counts the number of MODEL records. It may be zero even if there are ATOM or HETATM records
    private int modelNumber = 1; // Initially (before the first MODEL record) ect. is equal to 1
    /**
     * A CHAIN: list in a pass-2 COMPND record turns this off, and registerDbrefChain adds chains
     * only while it is on.
     */
    private boolean implicitChains = true;
    private Hashtable chainIndex = new Hashtable(); // map chain id strings (e.g. A, B or E..K, etc) to integers (index).
    /**
     * Both arrays are grown by ensureChain to the size of chainIndex and handed with it to the
     * MacroMolecule constructor.
     */
    private int[] chainResidueCounts = null; // Counts in the first run.
    private int[] chainAtomCounts = null; // Counts in the first run.
    private Hashtable hetIndex = new Hashtable(); // Hetero residue names to integer (index)
    /**
     * Allocated only by growHetCounts, so it stays null until a HETATM of a non-modified residue
     * is counted, and may be longer than hetIndex.
     */
    private int[] hetCounts = null; // counts per hetero id.

    private static final String [] WATER_NAMES = {"HOH", "DOD", "TIP", "TIP3"};
    /**
     * Counts per name in WATER_NAMES order, gathered in pass 1 from the first letter of each
     * element symbol; addWaters passes them to the molecule.
     */
    private int [] waterOxygenCounts = new int[WATER_NAMES.length];
    private int [] waterHydrogenCounts = new int[WATER_NAMES.length];

    /**
     * Set by processEND; it stops readRecords and, after pass 2, tells read() whether END still
     * has to be run.
     */
    private boolean ended = false;

    // -----------------------------------------------------------------------------------------

    /*
        Identification data of the last residue seen.
    */
    private String lastChainId = " ";
    private int lastResidueSeq = 0;
    private String lastResidueName = null;
    private char lastInsertionCode = ' ';
    /**
     * Filled in pass 1 for atoms of modified residues and read by pass-1 CONECT records to turn
     * serial numbers into bonds between dictionary atoms.
     */
    private Hashtable modAtomSerialIndex = new Hashtable(); // Serial nr. to atom index (in the modified residue)
    private Hashtable modAtomResidueNames = new Hashtable(); // Serial (Integer) -> Residue name (String)
    
    /**
     * Null until setInput; every field read goes through this object.
     */
    private Line currentLine = null;
    /**
     * 1 or 2; handlers branch on it and isHandledInPass filters records by it.
     */
    private int passNumber = 0;
    /**
     * When true, processATOM ignores the element and charge columns and takes the element from the
     * atom name.
     */
    private boolean headerMissing = false;
    private String idCode = null;
    /**
     * TER advances this one letter; SEQRES, HELIX, SHEET and TURN records numbered 1 set it back
     * to the default.
     */
    private String currentChain = DEFAULT_CHAIN_ID;
    private boolean chainReset = true; // waits for the next valid item to reset currentChain
    /**
     * currentRecord indexes RECORD_TYPES for the line being handled; previousRecord, the
     * continuation values and maxRecordSeen feed checkRecordOrder.
     */
    private int currentRecord = -1;
    private int previousRecord = -1;
    private int maxRecordSeen = -1;
    private int continuation;
    private int previousContinuation;
    /**
     * Created by read() between the passes, so handlers that write to it must be flagged for pass
     * 2 only or check passNumber first.
     */
    private MacroMolecule molecule;

    private boolean pendingFlag = false;

    /**
     * hydrogenizeMode and fixBondTypes take effect in processEND, and only while releaseHydrogens
     * is set; omitConnect is checked by processCONECT.
     */
    private int hydrogenizeMode = HYDROGENIZE_NO;
    private boolean releaseHydrogens = true; // just a temporary solution
    private boolean fixBondTypes = true;
    private boolean omitConnect = false;


    public PDBReader() {
        currentLine = null;
    }

    /**
     * Line marks the stream at its current position; read() later seeks relative to that mark to
     * run pass 2 over the same text.
     */
    public void setInput(MolInputStream istream) {
	currentLine = new Line(istream);
    }


    /**
     * Any mode other than HYDROGENIZE_NO switches releaseHydrogens on so processEND passes the
     * mode to the molecule; choosing NO leaves the flag as it was.
     */
    public void setHydrogenize(int hmode) {
	hydrogenizeMode = hmode;
	if (hmode != HYDROGENIZE_NO)
	    releaseHydrogens = true;
    }

    
    /**
     * When true, CONECT lines are skipped in both passes, so neither dictionary bonds of modified
     * residues nor explicit molecule bonds are added.
     */
    public void setOmitConnect(boolean omitConnect) {
	this.omitConnect = omitConnect;
    }


    /**
     * Handed to MacroMolecule.end at the end of pass 2.
     */
    public void setFixBondTypes(boolean fixBondTypes) {
	this.fixBondTypes = fixBondTypes;
    }
    


    /*
       Skips a molecule and returns when file pointer is at the END of a molecule or at the end of file.
       Could be used either after the molecule has been read or a BadMoleculeException occured.
       Always returns true.
    */
    public boolean skipMol() throws IOException {
        currentRecord = currentLine.getRecordIndex();
        while (true) { // skipping until the 1st END
            int c = currentLine.readLine();
            if (c == Line.END_OF_FILE)
                break;
            currentRecord = currentLine.getRecordIndex();
            // The (c == 0) test keeps an unrecognised line, whose record index is left over from
            // an earlier line, from ending the skip.
            if ((c == 0) && RECORD_TYPES[currentRecord].getName().equals("END   "))
                break;
        }
        return true;
    }


    /**
     * Returns null when pass 1 finds no recognised record, for example at end of input; otherwise
     * returns the molecule built from both passes over the text that starts at the current
     * position.
     */
    public MacroMolecule read() throws IOException, MacroMolecule.BadMoleculeException {

	// Start of this molecule's text; pass 2 seeks back here so both passes see the same lines.
	long pos = getFilePointer();

	passNumber = 1;
	ended = false;
	
        if (!readRecords()) {
            return null;
	}

        if (!headerSeen) { // If no HEADER record has been encountered, this has to be taken into account in subsequent parsing.
            headerMissing = true;
        }
        
        // -- Preparing the molecule for the second pass ----------------------------------------------
        
        if (modelCount == 0)
	    modelCount = 1;

	// The pass-1 indexes and counts size the molecule; chain and hetero ids keep the indexes
	// assigned in pass 1.
	molecule = new MacroMolecule(modelCount, chainIndex, chainResidueCounts, chainAtomCounts, hetIndex, hetCounts);

	// Water counts are complete after pass 1, so waters are added before any pass-2 atom.
	addWaters();


        // -- 2nd pass --------------------------------------------------

        passNumber = 2;

	ended = false;

	currentLine.seek(pos);

	// The chain cursor starts again at the default so that blank chain ids resolve in pass 2 just
	// as they did in pass 1.
	currentChain = DEFAULT_CHAIN_ID;
	chainReset = true;

        readRecords();

	if (!ended) {
	    // The END record has not been encountered.

	    processEND();    
	}

	

	return molecule;

    }


    public void convert(MacroMolecule macro, Molecule dest) {
	dest.clearForImport("pdb");
	macro.toMolecule(dest);
    }

    /*
       Returns the actual position of reader in the file
    */
    public long getFilePointer() {
	return currentLine.stream.getFilePointer();
    }


    /*
       Reads records from currentLine.
       Returns true if at least one known record line has been read.
    */
    private boolean readRecords() throws IOException {
	
	boolean result = false;

        while (!ended) {
	    // A line whose first six characters name no known record comes back as INVALID_LINE and is
	    // skipped, logged only when logErrors is set.
	    int lineStatus = currentLine.readLine();
	    if (lineStatus == Line.END_OF_FILE) 
                break;
	    if (lineStatus == Line.INVALID_LINE) {
                if (logErrors)
                    System.err.println("PDB Error: " + currentLine.line + " in line " + currentLine.lineNumber + " is ignored.");
		continue;
            }
        
	    result = true;

            currentRecord = currentLine.getRecordIndex();
            if (currentRecord == -1) {
                if (logErrors)
                    System.err.println("PDB Error: " + currentLine.line + " in line " + currentLine.lineNumber + " is ignored.");
                continue;
            }

            // For continued records the continuation number ends at the spec's column; TITLE, for
            // example, is read by readSmallInt at index 9.
            if (RECORD_TYPES[currentRecord].isContinued())
                continuation = currentLine.readSmallInt(RECORD_TYPES[currentRecord].getContinuation());

            checkRecordOrder(); // may throw IOException, but if not in the strict mode
            
	    // In strict mode a record's BadMoleculeException is logged and reading continues with the
	    // next line; otherwise it ends reading as an IOException.
	    try {
		dispatchRecord(); // may throw MacroMolecule.BadMoleculeException
	    } catch (MacroMolecule.BadMoleculeException bme) {
                if (logErrors)
                    System.err.println("PDB Error: " + bme.getMessage());
		if (!strictMode)
		    throw new IOException(bme.getMessage()); // The convertion to IOException is debatable
	    }
	    
            // Used only by checkRecordOrder; maxRecordSeen is the furthest table position reached,
            // so checks for missing mandatory records start after it.
            previousRecord = currentRecord;
            previousContinuation = continuation;

            if (previousRecord > maxRecordSeen)
                maxRecordSeen = previousRecord;
        }
	
	return result;
    }


    /*
       Dispatches the current record to the appropriate process method by REFLECTION.
    */
    private void dispatchRecord() throws MacroMolecule.BadMoleculeException, IOException {

        // A handler is called only in the passes its RECORD_SPEC entry enables; other records are
        // dropped here.
        if (!RECORD_TYPES[currentRecord].isHandledInPass(passNumber))
            return;

        try {
            // The name is "process" plus the unpadded record name, as in processHETATM. getMethod
            // finds public methods only, which is why every handler is public. A reflection
            // failure is printed and the record is skipped.
            java.lang.reflect.Method m = this.getClass().getMethod(RECORD_TYPES[currentRecord].processMethodName, (Class[]) null);
            m.invoke(this, (Object[]) null);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            System.err.println("Internal error in PDBImport.java. \nCurrent record: " + RECORD_TYPES[currentRecord].processMethodName);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            System.err.println("Internal error in PDBImport.java.\nCurrent record: " + RECORD_TYPES[currentRecord].processMethodName);
        } catch (InvocationTargetException e) {
            // The record's own errors go on to readRecords as they were thrown.
            if (e.getCause() instanceof MacroMolecule.BadMoleculeException)
                throw (MacroMolecule.BadMoleculeException) e.getCause();
            if (e.getCause() instanceof IOException)
                throw (IOException) e.getCause();
            e.printStackTrace();
            throw new RuntimeException("Internal error  in PDBImport, caused by " +
		e.getMessage() + "\nCurrent record: " + RECORD_TYPES[currentRecord].processMethodName);
        }

    }


    // --- REFLECTED PROCESS METHODS ----------------------------------------------------

    public void processHEADER() {
        idCode = currentLine.readStringRange(62, 65); // Shouldn't it be copied to a so-called "molecule name"?
        // headerMissing becomes true when there is no ID code, or when the same characters also
        // fill index 72..75; processATOM then takes elements from atom names.
        headerMissing = ((idCode == null) || (idCode.equals(currentLine.readRawRange(72, 75))));
	headerSeen = true;
        // Header fields are stored only in pass 2, once the molecule exists.
        if (passNumber == 2) {
            String classification = currentLine.readStringRange(10, 49);
            String depDate = currentLine.readStringRange(50, 58);
            molecule.addHeader(classification, depDate, idCode);
        }
    }

    /**
     * TITLE, SOURCE, KEYWDS, EXPDTA and AUTHOR are flagged for pass 2 only; each appends index
     * 10..69 of every line, continuation lines included, to the molecule.
     */
    public void processTITLE() {
	molecule.addTitle(currentLine.readStringRange(10, 69));
    }

    public void processSOURCE() {
	molecule.addSource(currentLine.readStringRange(10, 69));
    }

    public void processKEYWDS() {
	molecule.addKeywords(currentLine.readStringRange(10, 69));
    }

    public void processEXPDTA() {
	molecule.addExpData(currentLine.readStringRange(10, 69));
    }

    public void processAUTHOR() {
	molecule.addAuthor(currentLine.readStringRange(10, 69));
    }

    /**
     * Dispatched in pass 2 but stores nothing.
     */
    public void processREVDAT() {
    }

    /**
     * Handled in both passes: pass 1 only collects chain ids, pass 2 records entity data.
     */
    public void processCOMPND() throws IOException, MacroMolecule.BadMoleculeException {
	switch (passNumber) {
	    case 1: processCOMPND1(); break;
	    case 2: processCOMPND2(); break;
	}	
    }


    /**
     * Builds the chain index from CHAIN: lists; in an empty index "CHAIN: A, B;" maps A to 0 and B
     * to 1, and an id written as null is stored as the default chain.
     */
    public void processCOMPND1() throws IOException, MacroMolecule.BadMoleculeException {

        int pos = currentLine.findKeyword("CHAIN:", 10);
        if (pos != -1) {
            String chainId = currentLine.firstToken(pos + 1, ",; ");
            while (chainId != null && chainId.length() > 0) {
                if (chainId.equalsIgnoreCase("null")) {
                    chainId = DEFAULT_CHAIN_ID;
                }
                chainIndex.put(chainId, new Integer(chainIndex.size()));
                chainId = currentLine.nextToken();
            }
        }
    }


    /**
     * A MOL_ID: line starts an entity whose number is read up to ';'. Any other COMPND line adds
     * either its MOLECULE: text or its raw text as a name, and a CHAIN: list on it passes each id
     * to addChain and stops implicit chain use.
     */
    public void processCOMPND2() throws IOException, MacroMolecule.BadMoleculeException {

	int pos = currentLine.findKeyword("MOL_ID:", 10);
	if (pos != -1) // "entity" is begun
	    molecule.addMolId(currentLine.readIntUntil(pos + 1, ';'));
	else { // "entity" continued

		pos = currentLine.findKeyword("MOLECULE:", 10);
                if (pos != -1)
		    molecule.addCompound(currentLine.readStringUntil(pos + 1, ';'));
                else
                    molecule.addMolName(currentLine.readStringRange(10, 71));

		pos = currentLine.findKeyword("CHAIN:", 10);
		if (pos != -1) {

                    implicitChains = false; // so DBREF and SEQRES will not be used

		    String chainId = currentLine.firstToken(pos + 1, ",; ");
		    while (chainId != null && chainId.length() > 0) {
                        if (chainId.equalsIgnoreCase("null"))
                            chainId = DEFAULT_CHAIN_ID;
                        molecule.addChain(chainId);
			chainId = currentLine.nextToken();
		    }
		}

	}
    }


    /**
     * The chain id at index 12 falls back to currentChain when blank before it goes to
     * registerDbrefChain.
     */
    public void processDBREF() throws MacroMolecule.BadMoleculeException {
        String chainId = currentLine.readRawRange(12, 12);
        if (isBlank(chainId))
            chainId = currentChain;
        registerDbrefChain(chainId);
	int seqBegin = currentLine.readIntRange(14, 17);
	int seqEnd = currentLine.readIntRange(20, 23);
    }

    /*
       SEQRES records are not handled exactly as other ones, because if we use implicit
       chains, then the chain index has to be built from the DBREF records
    */
    public void processSEQRES() throws IOException, MacroMolecule.BadMoleculeException {

        // First, the chid of the sequence is obtained.

        String chainId = currentLine.readRawRange(11, 11);
        if (currentLine.readIntRange(8, 9) == 1) // The first record of a sequence resets the current chain.
            currentChain = DEFAULT_CHAIN_ID;
        if (isBlank(chainId))
            chainId = currentChain;

        if (passNumber == 1) { // The first pass initializes the implicit chain index.
            registerDbrefChain(chainId);
            return;
        }

	// Residue names start at index 19 and are split on blanks; nextTokenUntil below keeps the same
	// delimiter.
	String resName = currentLine.firstToken(19, " ");

        // The chain must already be in the index from pass 1.
        int chainIndexValue = ((Integer)(chainIndex.get(chainId))).intValue();

        if (chainResidueCounts[chainIndexValue] == 0)
            return; // The residues of the chain will be ignored.

	// Index 13..16 is the residue count of the chain's sequence, passed along with the first name.
	int toSeqNo = currentLine.readIntRange(13, 16);

	// When addSeqres refuses the chain, the names on this line are ignored.
	if (!molecule.addSeqres(chainId, toSeqNo, resName))
	    return;

	// Walks names up to index 69. For "ALA GLY HEM", ALA and GLY are added, and the walk stops at
	// HEM if a HET record registered it and it is not a modified residue.
	while (resName != null) {
            
            /* Hetero names which are not modified residues end the sequence. */
        
            if (hetIndex.containsKey(resName) && !PDBResidues.isModRes(resName)) // the name is not a variant of any standard resname 
                return;

            // Names the dictionary does not know become new modified residues, so later atoms with
            // that name can be resolved.
            int residueTypeId = PDBResidues.getResidueTypeId(resName);
            if (residueTypeId == -1) // must be a new residue
                residueTypeId = PDBResidues.addModRes(resName);

	    molecule.addSeqres(residueTypeId);

	    resName = currentLine.nextTokenUntil(69);
	}
    }


    /**
     * Pass 1 only: maps the name at index 12..14 to the residue at 24..26 as a modified form,
     * provided that residue is standard.
     */
    public void processMODRES() {
        if (passNumber == 1) {
            String tlcName = currentLine.readStringRange(12, 14);
            String stdResName = currentLine.readStringRange(24, 26);
            String comment = currentLine.readStringRange(29, 69);
            if (PDBResidues.isStandardResidue(stdResName))
                PDBResidues.addModResName(tlcName, stdResName);
        }
    }


    /*
       Modified residues are ignored. The 1st pass collects distinct hetero names,
       the 2nd pass adds the hetero groups to the molecule.
    */
    public void processHET() {
        String hetName = currentLine.readStringRange(7, 9);
        if (PDBResidues.isModRes(hetName))
            return;
	switch (passNumber) {
	    // Pass 1 gives each new name the next index, for example HEM 0 and then SO4 1, repeated
	    // names keeping theirs.
	    case 1: if (!hetIndex.containsKey(hetName)) // only distinct het names
			hetIndex.put(hetName, new Integer(hetIndex.size()));
                    break;
            case 2:
                    // The numbers read at index 20..24 and 13..16 are passed to addHet as
                    // seqNumber and serial.
                    String chainId = currentLine.readRawRange(12, 12);
                    int seqNumber = currentLine.readIntRange(20, 24);
                    int serial = currentLine.readIntRange(13, 16);
                    char insertionCode = currentLine.charAt(17);
                    molecule.addHet(hetName, chainId, serial, insertionCode, seqNumber);
        }
    }


    /**
     * Pass 2 stores the chemical names of ordinary hetero groups; pass 1 uses the name of a
     * modified residue to name its dictionary entry when that entry has none. Unless the line
     * holds a '\0', the name is the trimmed rest of the line from index 15.
     */
    public void processHETNAM() {

        String hetId = currentLine.readStringRange(11, 13);
        String chemName = currentLine.readStringUntil(15, '\0');

        if ((passNumber == 2) && (!PDBResidues.isModRes(hetId)))
            molecule.addHetNam(hetId, chemName);

        if ((passNumber == 1) && PDBResidues.isModRes(hetId)) {
            Molecule residue = PDBResidues.getResidue(PDBResidues.getResidueTypeId(hetId));
            String nameProp = residue.getName();
            if ((nameProp == null) || (nameProp.length() == 0))
                residue.setName(chemName);

        }
    }


    /**
     * Serial 1 begins a new list, so the chain cursor goes back to the default before a blank
     * chain id is resolved. Every field comes from a fixed zero-based index, such as helix class
     * at 38..39 and length at 71..75, and is passed on unchanged.
     */
    public void processHELIX() {

        int serialNumber = currentLine.readIntRange(7, 9);
        if (serialNumber == 1)
            currentChain = DEFAULT_CHAIN_ID; // Protein shell features are under the default chain id.
        String helixId = currentLine.readStringRange(11, 13);
        String chainId = currentLine.readRawRange(19, 19);
        if (isBlank(chainId))
            chainId = currentChain;
        int seqNumberBegin = currentLine.readIntRange(21, 24);
        char iCodeBegin = currentLine.charAt(25);
        int seqNumberEnd = currentLine.readIntRange(33, 36);
        char iCodeEnd = currentLine.charAt(37);
        int helixClass = currentLine.readIntRange(38, 39);
        int length = currentLine.readIntRange(71, 75);

        molecule.addHelix(serialNumber, helixId, chainId, seqNumberBegin, iCodeBegin,
            seqNumberEnd, iCodeEnd, helixClass, length);
    }


    /**
     * Strand 1 starts a new sheet list and resets the chain cursor, as in HELIX; the strand count
     * at 14..15 and the sense at 38..39 go to addSheet.
     */
    public void processSHEET() {

        int strandNumber = currentLine.readIntRange(7, 9);
        if (strandNumber == 1)
            currentChain = DEFAULT_CHAIN_ID;
        String sheetId = currentLine.readStringRange(11, 13);
        int numberStrands = currentLine.readIntRange(14, 15);
        String chainId = currentLine.readRawRange(21, 21);
        if (isBlank(chainId))
            chainId = currentChain;
        int seqNumberBegin = currentLine.readIntRange(22, 25);
        char iCodeBegin = currentLine.charAt(26);
        int seqNumberEnd = currentLine.readIntRange(33, 36);
        char iCodeEnd = currentLine.charAt(37);
        int sense = currentLine.readIntRange(38, 39);
        // NOTE: There would follow the current and previous strand names, but better to calculate them by the reader...
        molecule.addSheet(strandNumber, sheetId, chainId, seqNumberBegin, iCodeBegin,
            seqNumberEnd, iCodeEnd, sense, numberStrands);
    }


    /**
     * Same scheme as HELIX, with the residue range at index 20..23 and 31..34.
     */
    public void processTURN() {
        int serialNumber = currentLine.readIntRange(7, 9);
        if (serialNumber == 1)
            currentChain = DEFAULT_CHAIN_ID;
        String turnId = currentLine.readStringRange(11, 13);
        String chainId = currentLine.readRawRange(19, 19);
        if (isBlank(chainId))
            chainId = currentChain;
        int seqNumberBegin = currentLine.readIntRange(20, 23);
        char iCodeBegin = currentLine.charAt(24);
        int seqNumberEnd = currentLine.readIntRange(31, 34);
        char iCodeEnd = currentLine.charAt(35);
        molecule.addTurn(serialNumber, turnId, chainId, seqNumberBegin, iCodeBegin, seqNumberEnd, iCodeEnd);
    }

    /**
     * A serial below 1 ends reading with an IOException, since readRecords does not catch it. Pass
     * 1 counts models and pass 2 opens one in the molecule; chainReset makes the next atom record
     * start again at the default chain.
     */
    public void processMODEL() throws IOException, MacroMolecule.BadMoleculeException {
        int modelSerial = currentLine.readIntRange(10, 13);
        if (modelSerial <= 0) {
            throw new IOException("PDB Error: Bad model serial number in line " + currentLine.lineNumber + ".");
        }
        modelNumber = modelSerial;

        if (passNumber == 1)
            modelCount++;
        else
            molecule.beginModel(modelSerial); // may throw BadMoleculeException

        chainReset = true;
    }

    public void processENDMDL() throws IOException, MacroMolecule.BadMoleculeException {
        if (passNumber == 2)
            molecule.endModel(); // may throw BadMoleculeException
    }


    /**
     * ATOM and HETATM share processATOM(boolean); the flag marks hetero atoms.
     */
    public void processATOM() throws MacroMolecule.BadMoleculeException {
        processATOM(false);
    }


    public void processHETATM() throws MacroMolecule.BadMoleculeException {
        processATOM(true);
    }


    private boolean isWater(String resName) { 
        return waterIndex(resName) != -1;
    }

    /*
       Guess about the segment identifier, assuming implicit chain use.
    */
    private boolean isPolymer(String segid) {
        // A segment id equal to the ID code is not a chain. Otherwise ids like "PRO1", "DNA2",
        // "RNA1", or "C" with a digit at index 3, as in "C001", count as polymers.
        if (segid.equals(idCode))
            return false;
        return segid.startsWith("PRO") ||
               (segid.charAt(0) == 'C' && segid.length() > 3 && Character.isDigit(segid.charAt(3))) ||
               segid.startsWith("DNA") ||
               segid.startsWith("RNA");
    }


    /*
       Common processing of ATOM and HETATM records
    */
    public void processATOM(boolean hetatm) throws MacroMolecule.BadMoleculeException {

        // The first atom after MODEL, or at the start of either pass, begins at the default chain.
        if (chainReset) {
            currentChain = DEFAULT_CHAIN_ID;
            chainReset = false;
        }

        // Fields are zero-based indexes into the fixed-column line: serial 6..10, name 12..15,
        // altLoc 16, residue 17..19, chain 21, sequence 22..25, insertion code 26, coordinates
        // 30..53, B-factor 60..65, segment 72..75, element 76..77, charge 78..79.
        int serialNumber = currentLine.readIntRange(6, 10);
        String atomName = currentLine.readStringRange(12, 15);

	if (atomName.endsWith("XT")) {
	    return; // terminal oxygens are ignored
	}

        char altLoc = currentLine.charAt(16);
        String resName = currentLine.readRawRange(17, 19);
        // A blank residue name stays as three blanks so it can still be compared; blank and UNK
        // residues go the hetero route in pass 1.
        boolean isUnknown = 
	    resName.equals("   ") || resName.equals("UNK");
        if (!resName.equals("   ")) resName = resName.trim();
            boolean isModRes = PDBResidues.isModRes(resName);
        String chainId = currentLine.readRawRange(21, 21);

        int seqNumber = currentLine.readIntRange(22, 25);
        boolean isChainRaw = isBlank(chainId);
        // Blank chain ids are filled from currentChain for ATOM lines and for HETATM lines of
        // modified residues; other HETATMs keep the blank id unless a polymer segment id replaces
        // it below.
        if (isChainRaw && (!hetatm || isModRes))
            chainId = currentChain;
        char iCode = currentLine.charAt(26);
        float atomX = currentLine.readFloat(30, 37);
        float atomY = currentLine.readFloat(38, 45);
        float atomZ = currentLine.readFloat(46, 53);
        float tempFactor = currentLine.readFloat(60, 65);
	String segid = currentLine.readStringRange(72, 75);

        if (isChainRaw && segid != null && segid.length() != 0 && isPolymer(segid))
            chainId = segid;

        String atomSymbol = currentLine.readStringRange(76, 77);
        String numericalCharge = currentLine.readStringRange(78, 79);
        // Without a usable header or element column, the element comes from the raw name field: "
        // CA " gives "C" and "1HB " gives "H". The charge column is then ignored.
        if (headerMissing || (atomSymbol == null)) {
            atomSymbol = normalizeElement(currentLine.readRawRange(12, 15));
            numericalCharge = null;
        }

	if ((hydrogenizeMode == HYDROGENIZE_REMOVE) && isHydrogenName(atomSymbol)) {
	    return; // temporary hack for enforcing hydrogen removal.
	}

	// Only pass 2 renames hydrogens, since resolveHydrogen asks the molecule for the parent atom.
	if ((passNumber == 2) && isHydrogenName(atomSymbol) && PDBResidues.isStandardResidue(resName) && !isModRes) {
            /* Very simple processing of unnamed hydrogens of standard residues.
	    */
	     if (isNewResidue(chainId, seqNumber, resName, iCode)) {
                rememberResidue(chainId, seqNumber, resName, iCode);
                // A new residue clears the per-parent hydrogen counters, so numbering starts
                // again.
                for (int i = 0; i < hydrogenCounts.length; i++)
                    hydrogenCounts[i] = 0;
	     }

	     atomName = resolveHydrogen(resName, atomName, atomX, atomY, atomZ);
	}
	  
	    // The charge field is a digit followed by a sign: "2-" gives -2, "1+" gives 1, and a blank
	    // first char gives 0.
	    int formalCharge = 0;
          if (numericalCharge != null) {
	    formalCharge = (numericalCharge.charAt(0) != ' ') ? numericalCharge.charAt(0) - '0' : 0;
	    if (formalCharge != 0)
		formalCharge *= numericalCharge.charAt(1) == '-' ? -1 : 1;
          }

        // Symbols the periodic table does not know are mapped through normalizeElement.
        if (PeriodicSystem.getAtomicNumber(atomSymbol) == -1)
            atomSymbol = normalizeElement(atomSymbol); // not very nice but this the simplest way


	// ---------------------

        switch (passNumber) {
            case 1:
		if (isWater(resName))
		    countWaterAtom(resName, atomSymbol);
		else
		    if (hetatm || isUnknown)
			processHETATM1(resName, atomName, atomSymbol, serialNumber, chainId, seqNumber);
		    else
			processATOM1(chainId, resName, seqNumber, iCode, atomName, atomSymbol, serialNumber, atomX, atomY, atomZ);
		    break;
            case 2:molecule.addAtom(serialNumber, atomName, altLoc, resName, chainId, seqNumber, iCode, atomX, atomY, atomZ, atomSymbol, formalCharge, (hetatm && !isModRes), tempFactor);
                    break;
        }
    }

    /**
     * Exact, case-sensitive match against WATER_NAMES; returns -1 for any other name.
     */
    private int waterIndex(String waterName) {
	for (int idx = 0; idx < WATER_NAMES.length; idx++) 
	    if (WATER_NAMES[idx].equals(waterName))
		return idx;
	return -1;
    }

    /**
     * Called only for water names, so i is a valid index; a symbol starting with neither O nor H,
     * such as D, is not counted.
     */
    private void countWaterAtom(String waterName, String symbol) {
	int i = waterIndex(waterName);
	if (symbol.charAt(0) == 'O')
	    waterOxygenCounts[i]++;
	if (symbol.charAt(0) == 'H')
	    waterHydrogenCounts[i]++;
    }

    /**
     * Any symbol starting with H or D counts, as does a digit followed by H, such as "1H".
     */
    private boolean isHydrogenName(String symbol) {
	char c = symbol.charAt(0);
	if (c == 'H' || c == 'D')
	    return true;
	if ('0' <= c && c <= '9' && symbol.charAt(1) == 'H') 
	    return true;
	return false;
    }


    /*
       Method is called in the 2nd pass for hydrogens of standard residues.
    */

    private String resolveHydrogen(String resName, String atomName, float x, float y, float z) {
            
	int residueTypeId = PDBResidues.getResidueTypeId(resName);

        /*
            Atom names known in the residue are kept.
    	*/
	if (PDBResidues.getResidueAtomIndex(residueTypeId, atomName) != -1)
	    return atomName;

        // Use of the machine-generated hydrogen names
        int atomIndex = molecule.findParentAtom(x, y, z);
	// The parent's counter is read and then increased, so the first hydrogen on a parent asks for
	// number 0 and the next for 1.
	return PDBResidues.getHydrogenOfAtom(residueTypeId, atomIndex, hydrogenCounts[atomIndex]++);
    }


    /*
       1. pass method for standard and modified residues
    */
    public void processATOM1(String chainId, String resName, int seqNumber, char iCode, String atomName, String atomSymbol, int serialNumber, float atomX, float atomY, float atomZ) throws MacroMolecule.BadMoleculeException {

        // Only model 1 adds chains and residue counts, so later models add nothing to them.
        if (modelNumber == 1)
            ensureChain(chainId);

	int chainIndexValue = ((Integer)(chainIndex.get(chainId))).intValue();

        // A new residue adds one to its chain's residue count and adds the dictionary atom count
        // of its type to the chain's atom count, whatever number of atoms the file lists.
        if (isNewResidue(chainId, seqNumber, resName, iCode)) {
	    int residueTypeId = PDBResidues.getResidueTypeId(resName);
	    if (residueTypeId == -1)
		residueTypeId = PDBResidues.addModRes(resName);
	    if (modelNumber == 1) {
		chainResidueCounts[chainIndexValue] ++;
		chainAtomCounts[chainIndexValue] += PDBResidues.getResidueAtomCount(residueTypeId);
	    }
            rememberResidue(chainId, seqNumber, resName, iCode);
	}

        /* If modified, atoms are collected for CONECT records or for private use of creating modres dictionary */
        if (PDBResidues.isModRes(resName)) {
            int atomIndex = 
		(PDBResidues.isStdResKnown(resName)) ?
		    PDBResidues.addModResAtom(resName, atomName, atomSymbol) :
		    PDBResidues.addModResAtom(resName, atomName, atomSymbol, atomX, atomY, atomZ);
	    if (atomIndex != -1) {
		    Integer serialInt = new Integer(serialNumber);
		    modAtomSerialIndex.put(serialInt, new Integer(atomIndex));
		    modAtomResidueNames.put(serialInt, resName);
	    }
            /* A HEURISTIC: if the MODRES/(COMPND seqnr) information is not available then
               the first atom of a new residue begins it. Not good, but usually works. */
            ensureChain(chainId);
	    if (!lastChainId.equals(chainId) || lastResidueSeq != seqNumber || !lastResidueName.equals(resName)) {
                chainResidueCounts[chainIndexValue]++;
		lastChainId = chainId;
		lastResidueSeq = seqNumber;
		lastResidueName = resName;
	    }
	    chainAtomCounts[chainIndexValue]++;
        }
    }
    
    /**
     * Gives an unseen chain id the next index and grows both count arrays to the number of chains,
     * keeping the old counts; with A and B known, C gets index 2 and the arrays grow from 2 to 3
     * slots.
     */
    private void ensureChain(String chainId) {
	if (! chainIndex.containsKey(chainId))
            chainIndex.put(chainId, new Integer(chainIndex.size()));

	int chainNo = chainIndex.size();
	if (chainResidueCounts == null) {
	    chainResidueCounts = new int[chainNo];
	    chainAtomCounts = new int[chainNo];
	}

        if (chainResidueCounts.length < chainNo) {
            int [] auxArr = new int[chainNo];
            System.arraycopy(chainAtomCounts, 0, auxArr, 0, this.chainAtomCounts.length);
            chainAtomCounts = auxArr;
	    auxArr = new int[chainNo];
	    System.arraycopy(chainResidueCounts, 0, auxArr, 0, this.chainResidueCounts.length);
	    chainResidueCounts = auxArr;
	}
    }
    
    /*
       Returns true if the residue mentioned in the actual ATOM line is different to the last one.
    */
    private boolean isNewResidue(String chainId, int residueSeq, String resName, char iCode) {
	return !lastChainId.equals(chainId) || lastResidueSeq != residueSeq || !lastResidueName.equals(resName) || lastInsertionCode != iCode;
    }


    /*
       Remembers the actual residues identification data as the data of the last one to decide that the next is
       a NEW residue or not.
    */
    private void rememberResidue(String chainId, int residueSeq, String resName, char iCode) {
	lastChainId = chainId;
	lastResidueSeq = residueSeq;
	lastResidueName = resName;
	lastInsertionCode = iCode;
    }


    /**
     * Counts hetero atoms of model 1 only. Atoms of modified residues go into the dictionary and
     * are counted per chain like residues; any other name is counted per hetero name.
     */
    public void processHETATM1(String resName, String atomName, String atomSymbol, int serialNumber, String chainId, int seqNumber) throws MacroMolecule.BadMoleculeException {

        if (modelNumber != 1) // HETATMs of further models are ignored
            return;

	if (PDBResidues.isModRes(resName)) { // case 1: only modified residues handled
                int atomIndex = PDBResidues.addModResAtom(resName, atomName, atomSymbol);
		if (atomIndex != -1) {
		    Integer serialInt = new Integer(serialNumber);
		    modAtomSerialIndex.put(serialInt, new Integer(atomIndex));
		    modAtomResidueNames.put(serialInt, resName);
		}

                ensureChain(chainId);
		int chainIndexValue = ((Integer)(chainIndex.get(chainId))).intValue();
		if (!lastChainId.equals(chainId) || lastResidueSeq != seqNumber || !lastResidueName.equals(resName)) {
                    chainResidueCounts[chainIndexValue]++;
		    lastChainId = chainId;
		    lastResidueSeq = seqNumber;
		    lastResidueName = resName;
		}
		chainAtomCounts[chainIndexValue]++;

	} else { // case 2: not modified residues (standard or heterodic)
            if (!hetIndex.containsKey(resName)) // it may be that the HET record was ignored for not supporting the HET type
                hetIndex.put(resName, new Integer(hetIndex.size()));
	    growHetCounts();
            int hetIndexValue = ((Integer)(hetIndex.get(resName))).intValue();
            hetCounts[hetIndexValue]++;
	    lastChainId = chainId;
	}
    }

    /**
     * The first allocation is twice the number of names, after which the array doubles whenever a
     * name outgrows it. One doubling is enough because each call follows at most one new name: 2
     * slots, a third name, 4 slots.
     */
    private void growHetCounts() {
        if (hetCounts == null)
            hetCounts = new int[2* hetIndex.size()];
        if (hetCounts.length < hetIndex.size()) {
            int [] auxArr = new int[hetCounts.length * 2];
            System.arraycopy(hetCounts, 0, auxArr, 0, hetCounts.length);
            hetCounts = auxArr;
        }
    }

    /*
       Attempt to convert an actual symbol to one contained by constants in PeriodicSystem.
       Symbols are first of all in effect of commonly used atom names.
       See for example .... H6A, H6B, CAC
    */
    private String normalizeElement(String atomSymbol) {
        if (atomSymbol.length() == 0) // should not occur
            return atomSymbol;
	// A second char H wins first, so "1HB " gives "H"; then a leading H, so "HG12" gives "H".
	if (atomSymbol.charAt(1) == 'H')
	    return atomSymbol.substring(1, 2); 
	if (atomSymbol.charAt(0) == 'H')
	    return atomSymbol.substring(0, 1);

        // Names starting with a non-blank are matched against element symbols; a leading blank
        // goes straight to the fallback, so " CA " gives "C".
        if (atomSymbol.charAt(0) != ' ') {
            // Check for substrings containing a symbol
            String result = findElementSymbol(atomSymbol);
            if (result != null)
                return result;
        }
        // A terminal fallback.
	return (atomSymbol.charAt(0) != ' ') ? atomSymbol.substring(0, 2) : atomSymbol.substring(1, 2); 
    }

    /*
       Returns the element symbol equal to the given string, or else the first one
       the string starts with after its first character.
       If there is none, null is returned.
    */
    private String findElementSymbol(String symbol) {
        // Atomic numbers 1 to 109 are tried in order, so the lowest-numbered match wins.
        for (int i = 1; i < 110; i++)
            if (symbol.equals(PeriodicSystem.getSymbol(i)))
                return PeriodicSystem.getSymbol(i);

        String substring = symbol.substring(1);
        for (int i = 1; i < 110; i++)
            if (substring.startsWith(PeriodicSystem.getSymbol(i)))
                return PeriodicSystem.getSymbol(i);

        return null;
    }


    /*
       CHAIN TERMINATOR
    */
    public void processTER() {
        if (passNumber == 2)
	    molecule.addTer();
        // Both passes step the cursor the same way, "A" to "B" and so on, so blank-chain atoms
        // after each TER land in the same chain in pass 1 and pass 2.
        char nextIndex = currentChain.charAt(0);
	currentChain = new String(new char[] { (char)(nextIndex + 1) });
    }


    public void processCONECT() throws MacroMolecule.BadMoleculeException {

	if (omitConnect)
	    return;

	// Up to five serials, at index 6..10 through 26..30: the atom and then its bonded partners. A
	// blank field reads as -1.
	int [] atomSerials = new int[5];

        atomSerials[0] = currentLine.readIntRange(6, 10);
	atomSerials[1] = currentLine.readIntRange(11, 15);
	atomSerials[2] = currentLine.readIntRange(16, 20);
	atomSerials[3] = currentLine.readIntRange(21, 25);
	atomSerials[4] = currentLine.readIntRange(26, 30);


        if (passNumber == 1) { // in the first pass, bonds of modified residues are collected

            Integer serialInt = new Integer(atomSerials[0]);
            Integer firstAtomIndex = (Integer)(modAtomSerialIndex.get(serialInt));
            String resName = (String)(modAtomResidueNames.get(serialInt));

            if (resName == null)
                return; // An atom belonging to a non-modified residue (index=-1), or not atom at all.


	    // Partners that are not atoms of modified residues are skipped; each bond is filed under
	    // the first atom's residue name.
	    for (int i = 1; i < 5; i++) {
                Integer anotherInt = new Integer(atomSerials[i]);
                Integer nextAtomIndex = (Integer)(modAtomSerialIndex.get(anotherInt));
		if (nextAtomIndex == null) // Integer belonging to a standard residue, most probable.
		    continue;
		PDBResidues.addModResBond(resName, firstAtomIndex, nextAtomIndex);
	    }

        } else {       
            // Pass 2 hands the whole array, -1 entries included, to the molecule.
            molecule.addBond(atomSerials);
        }


    }


    public void processEND() {
        // Pass 1 completes the modified-residue dictionary before the molecule is built; pass 2
        // finishes the molecule and then completes the dictionary again.
        if (passNumber == 1) {
            PDBResidues.completeModifiedResidues();
	} else {
	    if (releaseHydrogens)
		molecule.end(hydrogenizeMode, fixBondTypes);
            PDBResidues.completeModifiedResidues();
	}
	ended = true;
    }


    /**
     * Runs between the passes; names with no oxygen counted are left out.
     */
    private void addWaters() {
	for (int i = 0; i < WATER_NAMES.length; i++) {
	    if (waterOxygenCounts[i] == 0)
		continue;
	    molecule.addWater(WATER_NAMES[i], waterOxygenCounts[i], waterHydrogenCounts[i]);
	}
    }


    /**
     * Holds the current line as text and as a char array indexed by zero-based column, plus the
     * token cursor shared by firstToken and the nextToken methods.
     */
    private class Line {

        MolInputStream stream;
        private char[] chars = new char[100];
        private String line = null;
        private int length = 0;
	private int lineNumber = 0;
        private int recordIndex = -1;

        private int tokenPos = -1;
        private String tokenDelims = null;

        /**
         * readLine returns these, or 0 for a recognised record.
         */
        private final static int END_OF_FILE = 1;

        private final static int INVALID_LINE = 2;


        /**
         * Marks the stream at its current position; rewind and seek reset to this mark.
         */
        public Line(MolInputStream is) {
            stream = is;
	    stream.mark(Integer.MAX_VALUE);
        }

	public void rewind() throws IOException {
	    stream.reset();
	    lineNumber = 0;
	}

	/*
	   Moves the pointer back or forward to a given position. 
	*/
	public void seek(long pos) throws IOException {
	    stream.reset();
	    stream.skip(pos);
	    // Line numbers restart at zero after a seek, so pass 2 counts lines from the seek point.
	    lineNumber = 0;
	}


        /**
         * Clears the token cursor, reads a line, copies it into chars and looks up its first six
         * characters. Shorter lines are padded with six blanks only for the lookup, so length
         * still marks the real end of the line.
         */
        public int readLine() throws IOException {

            tokenPos = -1;
            tokenDelims = null;

            line = stream.readLine();
            if (line == null)
                return END_OF_FILE;

	    lineNumber++;

	    length = line.length();
	    this.line.getChars(0, length, chars, 0);
	    if (line.length() < 6) // CONCATENATE SHORT LINES
		line = line.concat("      ");

            Integer indexInt = (Integer)(PDBReader.recordIndex.get(line.substring(0, 6)));
            if (indexInt == null)
                return INVALID_LINE;
            recordIndex = indexInt.intValue();
            return 0;
        }

        public int getRecordIndex() {
            return recordIndex;
        }

        /**
         * Reads a one- or two-digit number ending at pos: " 2" gives 2 and "10" gives 10, while a
         * blank at pos gives 1, as on the first line of a record.
         */
        public int readSmallInt(int pos) {
            if (chars[pos] == ' ') // Just possible at the 2nd record of a 2 or 3-line contribution
                return 1;
            if (chars[pos - 1] == ' ')
                return chars[pos] - '0';
            return (chars[pos - 1] - '0') * 10
			+ (chars[pos] - '0');
        }

        /**
         * Skips blanks from searchStart, then compares the keyword char by char and returns the
         * index just past it, or -1 on a mismatch or a blank rest; "  CHAIN: A" searched from 0
         * gives 8.
         */
        public int findKeyword(String keyword, int searchStart) {
            int pos = searchStart;
            while (pos < length && chars[pos] == ' ') 
                pos++;
            if (pos == length)
                return -1;

            int i = 0;
            while ((i < keyword.length()) && (pos + i < length))
                if (chars[pos + i] != keyword.charAt(i))
                    return -1;
                else
                    i++;
            return pos + i;
        }


        /**
         * Skips to the first digit or minus sign at or after range, then reads digits until a
         * non-digit or the end char, so " 12;" gives 12. Returns -1 when neither a digit nor a
         * sign follows.
         */
        public int readIntUntil(int range, char end) {
            int pos = range;
            while ((pos < length) && ((chars[pos] < '0' || chars[pos] > '9') && (chars[pos] != '-'))) 
                pos++;
            if (pos == length)
                return -1;
            char c = chars[pos];
            int sign = 1;
            if (c == '-') {
                sign = -1;
                c = chars[++pos];
            }
            int acc = 0;
            while ((pos != length) && ('0' <= c && c <= '9' && c != end)) {
                acc = acc * 10 + (c - '0');
                pos++;
                c = chars[pos];
            }
            return sign * acc;
        }


        /*
           Reads an int from the given range, of format ' ddd', '-ddd', '----' etc.
        */
        public int readIntRange(int b, int e) {
            // b and e are inclusive: "   12" at 6..10 skips the blanks and gives 12, while an
            // all-blank field or one past the line end gives -1.
            int pos = b;
            while ((pos < length) && (pos <= e) && (chars[pos] == ' ')) 
                pos++;
            if ((pos >= length) || (pos > e))
                return -1;
            char c = chars[pos];
            int sign = 1;
            if (c == '-') {
                sign = -1;
                c = chars[++pos];
            }
            int acc = 0;
            while (('0' <= c && c <= '9') && (pos <= e)) {
                acc = acc * 10 + (c - '0');
                pos++;
                c = chars[pos];
            }
            return sign * acc;
        }



        /**
         * Searches back from the line end for the last end char and returns begin up to that char
         * trimmed, or the trimmed rest of the line when there is none; null when begin is past the
         * line.
         */
        public String readStringUntil(int begin, char end) {
            if (begin >= length)
                return null; // The line is too short
            int e = length - 1;
            while ((e >= 0) && (chars[e] != end))
                e--;
            return
                (e == -1) ? // There is no 'end' char, the range goes to the end of the line
                    readTrimmedFrom(begin) :
                    readTrimmedRange(begin, e);
        }


        /**
         * Inclusive range, clipped to the line and trimmed; null when b is past the line end or
         * the field is blank, which callers use to spot missing fields.
         */
        public String readStringRange(int b, int e) {
            if (b >= length)
                return null;
            return (e >= length) ?
                readTrimmedFrom(b) :
                readTrimmedRange(b, e + 1);
        }


        /**
         * Like readStringRange but untrimmed, so a blank one-char chain field comes back as " "
         * rather than null.
         */
        public String readRawRange(int b, int e) {
            if (b >= length)
                return null;
            return (e >= length) ?
                new String(chars, b, length - b) :
                new String(chars, b, e + 1 - b);
        }


        /**
         * Here e is exclusive: "  AB  " from 0 to 6 gives "AB", and an all-blank range gives null.
         */
        private String readTrimmedRange(int b, int e) {
            int p = b;
            while ((p < length) && (p <= e) && (chars[p] == ' ')) 
                p++;
            while ((e <= length) && (e > p) && (chars[e - 1] == ' ')) 
                e--;
            return ((p == length) || (p > e)) ?
                null:
                new String(chars, p, e - p);
        }


        private String readTrimmedFrom(int b) {
            return readTrimmedRange(b, length);
        }


        /**
         * Starts tokenizing at pos and keeps the delimiter set for later nextToken and
         * nextTokenUntil calls on this line; readLine clears both.
         */
        public String firstToken(int pos, String delims) {
            tokenPos = pos - 1;
            tokenDelims = delims;
            return nextToken();
        }


        /**
         * A token ends at a delimiter or at the line end, so the last item on a line needs no
         * trailing ',', ';' or blank.
         */
        public String nextToken() {
            tokenPos++;
            while ((tokenPos < length) && (chars[tokenPos] == ' '))
                tokenPos++;
            if (tokenPos >= length)
                return null;
            // With ",; " on "A, B;" the first call returns "A" and leaves the cursor on the comma;
            // the next call steps past it and the blank to return "B".
            int where = tokenPos;
            while ((tokenPos < length) && 
                    (tokenDelims.indexOf(chars[tokenPos]) == -1))
                tokenPos++;
            return new String(chars, where, tokenPos - where);
        }


        /**
         * Like nextToken, but limited to index end inclusive, or to the line end if that comes
         * first; returns null once the range is used up.
         */
        public String nextTokenUntil(int end) {
            if (end >= length)
                end = length - 1;
            tokenPos++;
            while (tokenPos <= end && chars[tokenPos] == ' ')
                tokenPos++;
            if (tokenPos > end)
                return null;
            int where = tokenPos;
            while (tokenPos <= end && (tokenDelims.indexOf(chars[tokenPos]) == -1))
                tokenPos++;
            return (tokenPos - 1 > end) ?
                null :
                new String(chars, where, tokenPos - where);
        }

        public char charAt(int pos) {
            return chars[pos];
        }


        /*
           Primitive float recognizer...
        */
        public float readFloat(int p, int e) {
            while ((p < length) && (p <= e) && (chars[p] == ' ')) 
                    p++;

            // A blank field, or one past the line end, reads as 0.
            if ((p == length) || (p > e))
                return 0.0f;
            char c = chars[p];
            float acc = 0.0f;
            int sign = 1;
            if (c == '-') {
                sign = -1;
                c = chars[++p];
            }
            // decimal becomes 1 at the point and is multiplied by ten for each later digit, so
            // "12.345" gives 12345 / 1000 = 12.345; chars that are neither digits nor the point
            // are skipped.
            int decimal = -1;
            while (p < length && p <= e) {
                c = chars[p];

                if (c == '.')
                    decimal = 1;
                else 
                    if (('0' <= c && c <= '9')) {
                        acc = acc * 10.0f + (c - '0');
                        if (decimal != -1)
                            decimal *= 10;
                    }

                p++;
            }
            return (sign * acc) / decimal;
        }

    }


    /**
     * One parsed RECORD_SPEC entry: padded name, reflected handler name, continuation index and a
     * flag word.
     */
    private static class PDBRecordType		{
        /**
         * Bits for kind (single, multi, global, other), continued, mandatory, and handled in pass
         * 1 or pass 2.
         */
        private static final int FLAG_SINGLE = 1;
        private static final int FLAG_MULTI = 2;
        private static final int FLAG_CONTINUED = 4;
        private static final int FLAG_GLOBAL = 8;
        private static final int FLAG_OTHER = 16;
        private static final int FLAG_MANDATORY = 32;
        private static final int FLAG_PASS1 = 64;
        private static final int FLAG_PASS2 = 128;

        public char[] nameChars = new char[7];
        public String name = null;
        public String processMethodName = null;
        public int flags = 0;
        private int continuationNo = -1; // It comes just in case of a multi-line cortribution.

        /**
         * Consumes five or six tokens from st, six when the kind is SC or MC; any malformed part
         * fails assertTrue during the static table setup.
         */
        public PDBRecordType(StringTokenizer st) {
            name = st.nextToken();
            name.getChars(0, name.length(), nameChars, 0);
            // The handler name uses the unpadded name, while the lookup key uses the padded one.
            processMethodName = "process" + name;
            while (name.length() < 6)
                name = name + " ";
            String bundle = st.nextToken();
            boolean continuable = false;
            switch (bundle.charAt(0)) {
                case 'G': flags |= PDBRecordType.FLAG_GLOBAL; break;
                case 'M': 
                        flags |= PDBRecordType.FLAG_MULTI;
                        continuable = true;
                        break;
                case 'O': flags |= PDBRecordType.FLAG_OTHER; break;
                case 'S': 
                        flags |= PDBRecordType.FLAG_SINGLE;
                        continuable = true;
                        break;
                default: assertTrue(false);
            }
            if (continuable && bundle.length() == 2) {
                assertTrue(bundle.charAt(1) == 'C'); // Continued
                flags |= PDBRecordType.FLAG_CONTINUED;
                // The spec gives a one-based column; subtracting one makes it an index into
                // Line.chars, so 10 becomes 9.
                continuationNo = Integer.parseInt(st.nextToken()) - 1;
            }
            bundle = st.nextToken();
            assertTrue(bundle.length() == 1 &&
                (bundle.charAt(0) == 'M' || bundle.charAt(0) == 'O'));
            flags |= bundle.charAt(0) == 'M' ? PDBRecordType.FLAG_MANDATORY : 0;

            bundle = st.nextToken();
            assertTrue(bundle.length() == 1 &&
                (bundle.charAt(0) == '-' || bundle.charAt(0) == '+'));
            flags |= bundle.charAt(0) == '+' ? PDBRecordType.FLAG_PASS1 : 0;

            bundle = st.nextToken();
            assertTrue(bundle.length() == 1 &&
                (bundle.charAt(0) == '-' || bundle.charAt(0) == '+'));
            flags |= bundle.charAt(0) == '+' ? PDBRecordType.FLAG_PASS2 : 0;
        }

        public String getName() {
            return name;
        }

        public boolean isSingle() {
            return ((flags & PDBRecordType.FLAG_SINGLE) != 0);
        }
        public boolean isMulti() {
            return ((flags & PDBRecordType.FLAG_MULTI) != 0);
        }
        public boolean isContinued() {
            return ((flags & PDBRecordType.FLAG_CONTINUED) != 0);
        }
        public boolean isGlobal() {
            return ((flags & PDBRecordType.FLAG_GLOBAL) != 0);
        }
        public boolean isOther() {
            return ((flags & PDBRecordType.FLAG_OTHER) != 0);
        }
        public boolean isMandatory() {
            return ((flags & PDBRecordType.FLAG_MANDATORY) != 0);
        }

        /**
         * Any pass other than 1 is checked against the pass-2 flag.
         */
        public boolean isHandledInPass(int pass) {
            return (pass == 1) ?
                ((flags & PDBRecordType.FLAG_PASS1) != 0) :
                ((flags & PDBRecordType.FLAG_PASS2) != 0);
        }
        
        public int getContinuation() {
            return continuationNo;
        }


        /**
         * Prints the flags back in a spec-like form for debugging.
         */
        void dump() {
            System.out.print(nameChars + ":");
            System.out.print(((flags & FLAG_SINGLE) != 0) ? "S" : "");
            System.out.print(((flags & FLAG_MULTI) != 0) ? "M" : "");
            System.out.print(((flags & FLAG_CONTINUED) != 0) ? "C" : "");
            System.out.print(((flags & FLAG_GLOBAL) != 0) ? "G" : "");
            System.out.print(((flags & FLAG_OTHER) != 0) ? "O" : "");
            System.out.print(((flags & FLAG_MANDATORY) != 0) ? ":M:" : ":O:");
            System.out.print(((flags & FLAG_PASS1) != 0) ? "+:" : "-:");
            System.out.println(((flags & FLAG_PASS2) != 0) ? "+:" : "-:");
        }
    }


    /**
     * Null, empty and all-whitespace strings count as blank.
     */
    private boolean isBlank(String s) {
        return s == null || s.length() == 0 || s.trim().length() == 0; // trim is slow
    }

    /**
     * Flags a repeated single record that is not continued, and a continuation number that is
     * neither 1 nor one more than the last. It also flags mandatory types between the furthest one
     * seen and the current one in table order: ATOM right after HEADER reports TITLE, COMPND and
     * the others marked M in between.
     */
    private void checkRecordOrder() throws IOException {
        if (!checkConsistency)
            return;
        String msg = null;
        
        if (currentRecord == previousRecord) {
            if (RECORD_TYPES[currentRecord].isSingle() && !RECORD_TYPES[currentRecord].isContinued()) {
                msg = msg + "Inconsistent PDB file, error in line " + currentLine.lineNumber + ": "
                    + RECORD_TYPES[previousRecord].nameChars + " should be single no continued.";
                msg = msg + LINE_SEPARATOR;
            }
            if (RECORD_TYPES[currentRecord].isContinued() && 
                ((continuation != 1) && (continuation != previousContinuation+1))) {
                msg = msg + "Inconsistent PDB file, error in line " + currentLine.lineNumber + ": "
                    + "wrong continuation.";
                msg = msg + LINE_SEPARATOR;
            }
        }

        for (int i = maxRecordSeen + 1; i < currentRecord; i++) {
            if (RECORD_TYPES[i].isMandatory()) {
                msg = msg + "Inconsistent PDB file, error in line " + currentLine.lineNumber + ": "
                    + "Mandatory record type " + RECORD_TYPES[i].name + " is missing.";
                msg = msg + LINE_SEPARATOR;
            }
        }

        // Collected messages are thrown in non-strict mode and only logged in strict mode.
        if (msg != null) {
    	    if (!strictMode)
	        throw new IOException(msg);
            else
                if (logErrors)
                    System.err.println(msg);
        }
    }

    /**
     * Adds a new chain id with the next index, but only in pass 1 and while chains are implicit;
     * known ids keep their index.
     */
    private void registerDbrefChain(String chainId) {
        if ((passNumber != 1) || (!implicitChains)) 
            return;
        if (!chainIndex.containsKey(chainId))
            chainIndex.put(chainId, new Integer(chainIndex.size()));
    }


//----------------------------------------------------------------------------------

    private static void assertTrue(boolean truth) {
        if (!truth)
            throw new RuntimeException("Assertion failed.");
    }


    /**
     * Dumps the molecule built by the last read().
     */
    void finishMolecule() {
        molecule.dump();
	
    }


    /**
     * Reads the file named by the first argument and prints timings and header data. It then lists
     * the components and, for each polymer and model, every bond with its length.
     */
    public static void main(String[] args) {

	PDBReader reader = new PDBReader();

        try {

            reader.setInput(new MolInputStream(new FileInputStream(args[0])));

	    long t0 = System.currentTimeMillis();
	    MacroMolecule m = reader.read();
	    System.out.println("READ " + (System.currentTimeMillis() - t0) + " ms");
	    System.out.println("name = " + m.getName());
	    System.out.println("atom count = " + m.getAtomCount());
	    System.out.println("defined atom count = " + m.getDefinedAtomCount());
	    System.out.println("hydrogen count = " + m.getHydrogenCount());
	    System.out.println("header = " + m.getHeader());
	    System.out.println("title = " + m.getTitle());
	    System.out.println("source = " + m.getSource());
	    System.out.println("keywords = " + m.getKeywords());
	    System.out.println("exp. data = " + m.getExpData());
	    System.out.println("author = " + m.getAuthor());

	    // Three decimal places are set only when the locale format is a DecimalFormat.
	    NumberFormat nf = NumberFormat.getInstance();
	    if (nf instanceof DecimalFormat) {
		nf.setMinimumFractionDigits(3);
		nf.setMaximumFractionDigits(3);
	    }

	    long tbeg = System.currentTimeMillis();
	    for (MacroMolecule.ComponentIterator cii = m.getIterator(); cii.hasNext();) {
		MacroMolecule.Component c = cii.next();
		if (c instanceof MacroMolecule.HeteroComponent)
		    System.out.println("hetId=" + ((MacroMolecule.HeteroComponent)c).getHetId() + " name=" + c.getName());
		else
		    System.out.println(c.getName());
		if (c instanceof MacroMolecule.Polymer) {
		    MacroMolecule.Polymer.BondIterator bi = (MacroMolecule.Polymer.BondIterator)c.getBondIterator(true);
		    System.out.println("bi.bondCount=" + bi.getCount());
		    System.out.println("bi.getModelCount()" + bi.getModelCount());
		    // The bond iterator numbers models from 1.
		    for (int i = 1; i <= bi.getModelCount(); i++) {
			bi.setModel(i);
			System.out.println("Model " + i);
			int bc = 0;
			for (bi.reset(); bi.hasNext(); bi.next(), bc++) {
			    System.out.println(
				PDBResidues.getResidueName(bi.getResidueType(1)) +
				" " +
				bi.getAtomType(1) +
				" " +
				bi.getBondType() +
				" " +
				bi.getAtomType(2) +
				" " +
				PDBResidues.getResidueName(bi.getResidueType(2)) +
				" " +
				"(" + bi.getX(1) + "," + bi.getY(1) + "," + bi.getZ(1) + ")" +
				" -" +
				" (" + bi.getX(2) + "," + bi.getY(2) + "," + bi.getZ(2) + ")" +
				" " +
				" neighbour (" + bi.getX(0) + "," + bi.getY(0) + "," + bi.getZ(0) + ")" +
				" ");
			    // Euclidean distance between the two bond ends; (0,0,0) and (3,4,0) give 5.
			    float bl = (float)Math.sqrt(Math.pow(bi.getX(2)-bi.getX(1),2) + Math.pow(bi.getY(2)-bi.getY(1),2) + Math.pow(bi.getZ(2)-bi.getZ(1),2));
			    System.out.println(" bl = " + bl);
			}
			System.out.println("bc = " + bc);
		}
	    }
	    }
	    System.out.println("ITERA " + (System.currentTimeMillis() - tbeg) + " ms");
        } catch (Exception e) {
	    // Shows the last line read and its number, which points to the record being read when the
	    // failure happened.
	    if (reader.currentLine != null)
		System.out.println("line=" + reader.currentLine.line + " linecount=" + reader.currentLine.lineNumber);
	    e.printStackTrace();
        }
    }


}
