package beldetia.marvin.modules;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The residue dictionary. Type ids 0..27 are the standard residues: the 20 amino acids, the
 * deoxyribonucleotides DA DC DG DT and the ribonucleotides A C G U. Modified residues follow in
 * the order they are registered. A residue's template is a Molecule whose atoms, in slot order,
 * carry their PDB names as aliases.
 */
public class PDBResidues {

    /**
     * One entry per standard residue: "name kind atom charge ... / bond ...". Kind is P for an
     * amino acid, D for a deoxyribonucleotide and R for a ribonucleotide. The atoms are in slot
     * order, heavy atoms first (amino acids start C, CA, N, O), then hydrogens; the element is
     * the first letter of the name, and the charge is the partial charge. A bond is written
     * "a-b" when single, "a=b" when double and "a:b" when aromatic; the first bond joins two
     * heavy atoms that every residue has. Names follow PDB version 3; atoms, bonds and Amber 99
     * charges (HIS as HIP, with both ring hydrogens) come from the AA.xml, NA.xml and AMBER.DAT
     * data files of PDB2PQR.
     */
    private static final String[] TEMPLATE_SPEC = {
	"ALA P C .5973 CA .0337 N -.4157 O -.5679 CB -.1825 H .2719 HA .0823 HB1 .0603 HB2 .0603 HB3 .0603/" +
		"C-CA C=O CA-N CA-CB N-H CA-HA CB-HB1 CB-HB2 CB-HB3",
	"ARG P C .7341 CA -.2637 N -.3479 O -.5894 CB -.0007 CG .039 CD .0486 NE -.5295 CZ .8076 NH1 -.8627 NH2 -.8627 H .2747 HA .156 HB2 .0327 HB3 .0327 HG2 .0285 HG3 .0285 HD2 .0687 HD3 .0687 HE .3456 HH11 .4478 HH12 .4478 HH21 .4478 HH22 .4478/" +
		"C-CA C=O CA-N CA-CB CB-CG CG-CD CD-NE NE-CZ CZ-NH1 CZ=NH2 N-H CA-HA CB-HB2 CB-HB3 CG-HG2 CG-HG3 CD-HD2 CD-HD3 NE-HE NH1-HH11 NH1-HH12 NH2-HH21 NH2-HH22",
	"ASN P C .5973 CA .0143 N -.4157 O -.5679 CB -.2041 CG .713 OD1 -.5931 ND2 -.9191 H .2719 HA .1048 HB2 .0797 HB3 .0797 HD22 .4196 HD21 .4196/" +
		"C-CA C=O CA-N CA-CB CB-CG CG=OD1 CG-ND2 N-H CA-HA CB-HB2 CB-HB3 ND2-HD22 ND2-HD21",
	"ASP P C .5366 CA .0381 N -.5163 O -.5819 CB -.0303 CG .7994 OD1 -.8014 OD2 -.8014 H .2936 HA .088 HB2 -.0122 HB3 -.0122/" +
		"C-CA C=O CA-N CA-CB CB-CG CG=OD1 CG-OD2 N-H CA-HA CB-HB2 CB-HB3",
	"CYS P C .5973 CA .0213 N -.4157 O -.5679 CB -.1231 SG -.3119 H .2719 HA .1124 HB2 .1112 HB3 .1112 HG .1933/" +
		"C-CA C=O CA-N CA-CB CB-SG N-H CA-HA CB-HB2 CB-HB3 SG-HG",
	"GLN P C .5973 CA -.0031 N -.4157 O -.5679 CB -.0036 CG -.0645 CD .6951 OE1 -.6086 NE2 -.9407 H .2719 HA .085 HB2 .0171 HB3 .0171 HG2 .0352 HG3 .0352 HE21 .4251 HE22 .4251/" +
		"C-CA C=O CA-N CA-CB CB-CG CG-CD CD=OE1 CD-NE2 N-H CA-HA CB-HB2 CB-HB3 CG-HG2 CG-HG3 NE2-HE21 NE2-HE22",
	"GLU P C .5366 CA .0397 N -.5163 O -.5819 CB .056 CG .0136 CD .8054 OE1 -.8188 OE2 -.8188 H .2936 HA .1105 HB2 -.0173 HB3 -.0173 HG2 -.0425 HG3 -.0425/" +
		"C-CA C=O CA-N CA-CB CB-CG CG-CD CD=OE1 CD-OE2 N-H CA-HA CB-HB2 CB-HB3 CG-HG2 CG-HG3",
	"GLY P C .5973 CA -.0252 N -.4157 O -.5679 H .2719 HA2 .0698 HA3 .0698/" +
		"C-CA C=O CA-N N-H CA-HA2 CA-HA3",
	"HIS P C .7341 CA -.1354 N -.3479 O -.5894 CB -.0414 CG -.0012 ND1 -.1513 CD2 -.1141 CE1 -.017 NE2 -.1718 H .2747 HA .1212 HB2 .081 HB3 .081 HD1 .3866 HD2 .2317 HE1 .2681 HE2 .3911/" +
		"C-CA C=O CA-N CA-CB CB-CG CG:ND1 CG:CD2 ND1:CE1 CD2:NE2 CE1:NE2 N-H CA-HA CB-HB2 CB-HB3 ND1-HD1 CD2-HD2 CE1-HE1 NE2-HE2",
	"ILE P C .5973 CA -.0597 N -.4157 O -.5679 CB .1303 CG1 -.043 CG2 -.3204 CD1 -.066 H .2719 HA .0869 HB .0187 HG12 .0236 HG13 .0236 HG21 .0882 HG22 .0882 HG23 .0882 HD11 .0186 HD12 .0186 HD13 .0186/" +
		"C-CA C=O CA-N CA-CB CB-CG1 CB-CG2 CG1-CD1 N-H CA-HA CB-HB CG1-HG12 CG1-HG13 CG2-HG21 CG2-HG22 CG2-HG23 CD1-HD11 CD1-HD12 CD1-HD13",
	"LEU P C .5973 CA -.0518 N -.4157 O -.5679 CB -.1102 CG .3531 CD1 -.4121 CD2 -.4121 H .2719 HA .0922 HB2 .0457 HB3 .0457 HG -.0361 HD11 .1 HD12 .1 HD13 .1 HD21 .1 HD22 .1 HD23 .1/" +
		"C-CA C=O CA-N CA-CB CB-CG CG-CD1 CG-CD2 N-H CA-HA CB-HB2 CB-HB3 CG-HG CD1-HD11 CD1-HD12 CD1-HD13 CD2-HD21 CD2-HD22 CD2-HD23",
	"LYS P C .7341 CA -.24 N -.3479 O -.5894 CB -.0094 CG .0187 CD -.0479 CE -.0143 NZ -.3854 H .2747 HA .1426 HB2 .0362 HB3 .0362 HG2 .0103 HG3 .0103 HD2 .0621 HD3 .0621 HE2 .1135 HE3 .1135 HZ1 .34 HZ2 .34 HZ3 .34/" +
		"C-CA C=O CA-N CA-CB CB-CG CG-CD CD-CE CE-NZ N-H CA-HA CB-HB2 CB-HB3 CG-HG2 CG-HG3 CD-HD2 CD-HD3 CE-HE2 CE-HE3 NZ-HZ1 NZ-HZ2 NZ-HZ3",
	"MET P C .5973 CA -.0237 N -.4157 O -.5679 CB .0342 CG .0018 SD -.2737 CE -.0536 H .2719 HA .088 HB2 .0241 HB3 .0241 HG2 .044 HG3 .044 HE1 .0684 HE2 .0684 HE3 .0684/" +
		"C-CA C=O CA-N CA-CB CB-CG CG-SD SD-CE N-H CA-HA CB-HB2 CB-HB3 CG-HG2 CG-HG3 CE-HE1 CE-HE2 CE-HE3",
	"PHE P C .5973 CA -.0024 N -.4157 O -.5679 CB -.0343 CG .0118 CD1 -.1256 CD2 -.1256 CE1 -.1704 CE2 -.1704 CZ -.1072 H .2719 HA .0978 HB2 .0295 HB3 .0295 HD1 .133 HD2 .133 HE1 .143 HE2 .143 HZ .1297/" +
		"C-CA C=O CA-N CA-CB CB-CG CG:CD1 CG:CD2 CD1:CE1 CD2:CE2 CE1:CZ CE2:CZ N-H CA-HA CB-HB2 CB-HB3 CD1-HD1 CD2-HD2 CE1-HE1 CE2-HE2 CZ-HZ",
	"PRO P C .5896 CA -.0266 N -.2548 O -.5748 CB -.007 CG .0189 CD .0192 HA .0641 HB2 .0253 HB3 .0253 HG2 .0213 HG3 .0213 HD2 .0391 HD3 .0391/" +
		"C-CA C=O CA-N CA-CB N-CD CB-CG CG-CD CA-HA CB-HB2 CB-HB3 CG-HG2 CG-HG3 CD-HD2 CD-HD3",
	"SER P C .5973 CA -.0249 N -.4157 O -.5679 CB .2117 OG -.6546 H .2719 HA .0843 HB2 .0352 HB3 .0352 HG .4275/" +
		"C-CA C=O CA-N CA-CB CB-OG N-H CA-HA CB-HB2 CB-HB3 OG-HG",
	"THR P C .5973 CA -.0389 N -.4157 O -.5679 CB .3654 OG1 -.6761 CG2 -.2438 H .2719 HA .1007 HB .0043 HG1 .4102 HG21 .0642 HG22 .0642 HG23 .0642/" +
		"C-CA C=O CA-N CA-CB CB-OG1 CB-CG2 N-H CA-HA CB-HB OG1-HG1 CG2-HG21 CG2-HG22 CG2-HG23",
	"TRP P C .5973 CA -.0275 N -.4157 O -.5679 CB -.005 CG -.1415 CD1 -.1638 CD2 .1243 NE1 -.3418 CE2 .138 CE3 -.2387 CZ2 -.2601 CZ3 -.1972 CH2 -.1134 H .2719 HA .1123 HB2 .0339 HB3 .0339 HD1 .2062 HE1 .3412 HE3 .17 HZ2 .1572 HZ3 .1447 HH2 .1417/" +
		"C-CA C=O CA-N CA-CB CB-CG CG:CD1 CG:CD2 CD1:NE1 CD2:CE2 CD2:CE3 NE1:CE2 CE2:CZ2 CE3:CZ3 CZ2:CH2 CZ3:CH2 N-H CA-HA CB-HB2 CB-HB3 CD1-HD1 NE1-HE1 CE3-HE3 CZ2-HZ2 CZ3-HZ3 CH2-HH2",
	"TYR P C .5973 CA -.0014 N -.4157 O -.5679 CB -.0152 CG -.0011 CD1 -.1906 CD2 -.1906 CE1 -.2341 CE2 -.2341 CZ .3226 OH -.5579 H .2719 HA .0876 HB2 .0295 HB3 .0295 HD1 .1699 HD2 .1699 HE1 .1656 HE2 .1656 HH .3992/" +
		"C-CA C=O CA-N CA-CB CB-CG CG:CD1 CG:CD2 CD1:CE1 CD2:CE2 CE1:CZ CE2:CZ CZ-OH N-H CA-HA CB-HB2 CB-HB3 CD1-HD1 CD2-HD2 CE1-HE1 CE2-HE2 OH-HH",
	"VAL P C .5973 CA -.0875 N -.4157 O -.5679 CB .2985 CG1 -.3192 CG2 -.3192 H .2719 HA .0969 HB -.0297 HG11 .0791 HG12 .0791 HG13 .0791 HG21 .0791 HG22 .0791 HG23 .0791/" +
		"C-CA C=O CA-N CA-CB CB-CG1 CB-CG2 N-H CA-HA CB-HB CG1-HG11 CG1-HG12 CG1-HG13 CG2-HG21 CG2-HG22 CG2-HG23",
	"DA D P 1.1659 OP1 -.7761 OP2 -.7761 O5' -.4954 C5' -.0069 C4' .1629 O4' -.3691 C1' .0431 N9 -.0268 C8 .1607 N7 -.6175 C5 .0725 C6 .6897 N6 -.9123 N1 -.7624 C2 .5716 N3 -.7417 C4 .38 C3' .0713 C2' -.0854 O3' -.5232 H5' .0754 H5'' .0754 H4' .1176 H1' .1838 H8 .1877 H61 .4167 H62 .4167 H2 .0598 H3' .0985 H2' .0718 H2'' .0718/" +
		"C4'-C3' P=OP1 P-OP2 P-O5' O5'-C5' C5'-C4' C4'-O4' O4'-C1' C1'-N9 C1'-C2' N9:C8 N9:C4 C8:N7 N7:C5 C5:C6 C5:C4 C6-N6 C6:N1 N1:C2 C2:N3 N3:C4 C3'-C2' C3'-O3' C5'-H5' C5'-H5'' C4'-H4' C1'-H1' C8-H8 N6-H61 N6-H62 C2-H2 C3'-H3' C2'-H2' C2'-H2''",
	"DC D P 1.1659 OP1 -.7761 OP2 -.7761 O5' -.4954 C5' -.0069 C4' .1629 O4' -.3691 C1' -.0116 N1 -.0339 C6 -.0183 C5 -.5222 C4 .8439 N4 -.9773 N3 -.7748 C2 .7959 O2 -.6548 C3' .0713 C2' -.0854 O3' -.5232 H5' .0754 H5'' .0754 H4' .1176 H1' .1963 H6 .2293 H5 .1863 H41 .4314 H42 .4314 H3' .0985 H2' .0718 H2'' .0718/" +
		"C4'-C3' P=OP1 P-OP2 P-O5' O5'-C5' C5'-C4' C4'-O4' O4'-C1' C1'-N1 C1'-C2' N1:C6 N1:C2 C6:C5 C5:C4 C4-N4 C4:N3 N3:C2 C2=O2 C3'-C2' C3'-O3' C5'-H5' C5'-H5'' C4'-H4' C1'-H1' C6-H6 C5-H5 N4-H41 N4-H42 C3'-H3' C2'-H2' C2'-H2''",
	"DG D P 1.1659 OP1 -.7761 OP2 -.7761 O5' -.4954 C5' -.0069 C4' .1629 O4' -.3691 C1' .0358 N9 .0577 C8 .0736 N7 -.5725 C5 .1991 C6 .4918 O6 -.5699 N1 -.5053 C2 .7432 N2 -.923 N3 -.6636 C4 .1814 C3' .0713 C2' -.0854 O3' -.5232 H5' .0754 H5'' .0754 H4' .1176 H1' .1746 H8 .1997 H1 .352 H21 .4235 H22 .4235 H3' .0985 H2' .0718 H2'' .0718/" +
		"C4'-C3' P=OP1 P-OP2 P-O5' O5'-C5' C5'-C4' C4'-O4' O4'-C1' C1'-N9 C1'-C2' N9:C8 N9:C4 C8:N7 N7:C5 C5:C6 C5:C4 C6=O6 C6:N1 N1:C2 C2-N2 C2:N3 N3:C4 C3'-C2' C3'-O3' C5'-H5' C5'-H5'' C4'-H4' C1'-H1' C8-H8 N1-H1 N2-H21 N2-H22 C3'-H3' C2'-H2' C2'-H2''",
	"DT D P 1.1659 OP1 -.7761 OP2 -.7761 O5' -.4954 C5' -.0069 C4' .1629 O4' -.3691 C1' .068 N1 -.0239 C6 -.2209 C5 .0025 C7 -.2269 C4 .5194 O4 -.5563 N3 -.434 C2 .5677 O2 -.5881 C3' .0713 C2' -.0854 O3' -.5232 H5' .0754 H5'' .0754 H4' .1176 H1' .1804 H6 .2607 H71 .077 H72 .077 H73 .077 H3 .342 H3' .0985 H2' .0718 H2'' .0718/" +
		"C4'-C3' P=OP1 P-OP2 P-O5' O5'-C5' C5'-C4' C4'-O4' O4'-C1' C1'-N1 C1'-C2' N1:C6 N1:C2 C6:C5 C5-C7 C5:C4 C4=O4 C4:N3 N3:C2 C2=O2 C3'-C2' C3'-O3' C5'-H5' C5'-H5'' C4'-H4' C1'-H1' C6-H6 C7-H71 C7-H72 C7-H73 N3-H3 C3'-H3' C2'-H2' C2'-H2''",
	"A R P 1.1662 OP1 -.776 OP2 -.776 O5' -.4989 C5' .0558 C4' .1065 O4' -.3548 C1' .0394 N9 -.0251 C8 .2006 N7 -.6073 C5 .0515 C6 .7009 N6 -.9019 N1 -.7615 C2 .5875 N3 -.6997 C4 .3053 C3' .2022 C2' .067 O2' -.6139 O3' -.5246 H5' .0679 H5'' .0679 H4' .1174 H1' .2007 H8 .1553 H61 .4115 H62 .4115 H2 .0473 H3' .0615 H2' .0972 HO2' .4186/" +
		"C4'-C3' P=OP1 P-OP2 P-O5' O5'-C5' C5'-C4' C4'-O4' O4'-C1' C1'-N9 C1'-C2' N9:C8 N9:C4 C8:N7 N7:C5 C5:C6 C5:C4 C6-N6 C6:N1 N1:C2 C2:N3 N3:C4 C3'-C2' C3'-O3' C2'-O2' C5'-H5' C5'-H5'' C4'-H4' C1'-H1' C8-H8 N6-H61 N6-H62 C2-H2 C3'-H3' C2'-H2' O2'-HO2'",
	"C R P 1.1662 OP1 -.776 OP2 -.776 O5' -.4989 C5' .0558 C4' .1065 O4' -.3548 C1' .0066 N1 -.0484 C6 .0053 C5 -.5215 C4 .8185 N4 -.953 N3 -.7584 C2 .7538 O2 -.6252 C3' .2022 C2' .067 O2' -.6139 O3' -.5246 H5' .0679 H5'' .0679 H4' .1174 H1' .2029 H6 .1958 H5 .1928 H41 .4234 H42 .4234 H3' .0615 H2' .0972 HO2' .4186/" +
		"C4'-C3' P=OP1 P-OP2 P-O5' O5'-C5' C5'-C4' C4'-O4' O4'-C1' C1'-N1 C1'-C2' N1:C6 N1:C2 C6:C5 C5:C4 C4-N4 C4:N3 N3:C2 C2=O2 C3'-C2' C3'-O3' C2'-O2' C5'-H5' C5'-H5'' C4'-H4' C1'-H1' C6-H6 C5-H5 N4-H41 N4-H42 C3'-H3' C2'-H2' O2'-HO2'",
	"G R P 1.1662 OP1 -.776 OP2 -.776 O5' -.4989 C5' .0558 C4' .1065 O4' -.3548 C1' .0191 N9 .0492 C8 .1374 N7 -.5709 C5 .1744 C6 .477 O6 -.5597 N1 -.4787 C2 .7657 N2 -.9672 N3 -.6323 C4 .1222 C3' .2022 C2' .067 O2' -.6139 O3' -.5246 H5' .0679 H5'' .0679 H4' .1174 H1' .2006 H8 .164 H1 .3424 H21 .4364 H22 .4364 H3' .0615 H2' .0972 HO2' .4186/" +
		"C4'-C3' P=OP1 P-OP2 P-O5' O5'-C5' C5'-C4' C4'-O4' O4'-C1' C1'-N9 C1'-C2' N9:C8 N9:C4 C8:N7 N7:C5 C5:C6 C5:C4 C6=O6 C6:N1 N1:C2 C2-N2 C2:N3 N3:C4 C3'-C2' C3'-O3' C2'-O2' C5'-H5' C5'-H5'' C4'-H4' C1'-H1' C8-H8 N1-H1 N2-H21 N2-H22 C3'-H3' C2'-H2' O2'-HO2'",
	"U R P 1.1662 OP1 -.776 OP2 -.776 O5' -.4989 C5' .0558 C4' .1065 O4' -.3548 C1' .0674 N1 .0418 C6 -.1126 C5 -.3635 C4 .5952 O4 -.5761 N3 -.3549 C2 .4687 O2 -.5477 C3' .2022 C2' .067 O2' -.6139 O3' -.5246 H5' .0679 H5'' .0679 H4' .1174 H1' .1824 H6 .2188 H5 .1811 H3 .3154 H3' .0615 H2' .0972 HO2' .4186/" +
		"C4'-C3' P=OP1 P-OP2 P-O5' O5'-C5' C5'-C4' C4'-O4' O4'-C1' C1'-N1 C1'-C2' N1:C6 N1:C2 C6:C5 C5:C4 C4=O4 C4:N3 N3:C2 C2=O2 C3'-C2' C3'-O3' C2'-O2' C5'-H5' C5'-H5'' C4'-H4' C1'-H1' C6-H6 C5-H5 N3-H3 C3'-H3' C2'-H2' O2'-HO2'"
    };

    private static final int STANDARD_RESIDUE_COUNT = TEMPLATE_SPEC.length;

    /** A bond symbol's position plus one is the bond type: '-' 1, '=' 2, ':' 4. */
    private static final String BOND_SYMBOLS = "-= :";

    /** Link atoms: end 1, end 2 and the neighbour of end 1, for amino acids and nucleotides. */
    private static final String[][] LINK_ATOMS = {{"C", "N", "CA"}, {"O3'", "P", "C3'"}};

    private static Vector residues = new Vector();
    private static Hashtable residueIndex = new Hashtable(); // name -> Integer type id

    private static class Residue {
        String name;
        char kind = ' '; // P, D or R; blank for a modified residue
        int standard = -1; // the standard residue of a modified one, -1 when unknown
        Molecule molecule = new Molecule();
        float[] charges = null; // modified residues have none
        boolean hasCoordinates = false;
        boolean completed = false;
    }

    static {
        for (int i = 0; i < TEMPLATE_SPEC.length; i++) {
            String[] parts = TEMPLATE_SPEC[i].split("/");
            String[] atoms = parts[0].split(" ");
            Residue residue = register(atoms[0]);
            residue.kind = atoms[1].charAt(0);
            residue.completed = true;
            residue.charges = new float[atoms.length / 2 - 1];
            for (int j = 2; j < atoms.length; j += 2) {
                addAtom(residue, atoms[j], atoms[j].substring(0, 1), 0, 0, 0);
                residue.charges[j / 2 - 1] = Float.parseFloat(atoms[j + 1]);
            }
            for (String bond : parts[1].split(" ")) {
                int sep = 0;
                while (BOND_SYMBOLS.indexOf(bond.charAt(sep)) == -1)
                    sep++;
                addBond(residue, findAtom(residue, bond.substring(0, sep)),
                        findAtom(residue, bond.substring(sep + 1)), BOND_SYMBOLS.indexOf(bond.charAt(sep)) + 1);
            }
        }
    }

    private static Residue register(String name) {
        Residue residue = new Residue();
        residue.name = name;
        residueIndex.put(name, Integer.valueOf(residues.size()));
        residues.addElement(residue);
        return residue;
    }

    private static Residue residue(int id) {
        return (Residue) residues.elementAt(id);
    }

    private static int addAtom(Residue residue, String name, String symbol, float x, float y, float z) {
        MolAtom atom = new MolAtom(PeriodicSystem.getAtomicNumber(symbol), x, y, z);
        atom.setAliasstr(name);
        residue.molecule.add(atom);
        return residue.molecule.getAtomCount() - 1;
    }

    private static void addBond(Residue residue, int i, int j, int type) {
        residue.molecule.add(new MolBond(residue.molecule.getAtom(i), residue.molecule.getAtom(j), type));
    }

    private static int findAtom(Residue residue, String name) {
        Molecule molecule = residue.molecule;
        for (int i = 0; i < molecule.getAtomCount(); i++)
            if (molecule.getAtom(i).getAliasstr().equals(name))
                return i;
        return -1;
    }

    private static char kindOf(String name) {
        int id = getResidueTypeId(name);
        if (id == -1)
            return ' ';
        Residue residue = residue(id);
        return (residue.standard == -1) ? residue.kind : residue(residue.standard).kind;
    }

    // -- Standard residues --------------------------------------------------------------------

    /** Returns the type id of a residue name, -1 if it is unknown. */
    public static int getResidueTypeId(String name) {
        Integer id = (name == null) ? null : (Integer) residueIndex.get(name);
        return (id == null) ? -1 : id.intValue();
    }

    public static String getResidueName(int id) {
        return residue(id).name;
    }

    public static boolean isStandardResidue(String name) {
        int id = getResidueTypeId(name);
        return id != -1 && id < STANDARD_RESIDUE_COUNT;
    }

    /** True for an amino acid, or a residue registered as a variant of one. */
    public static boolean isAminoAcid(String name) {
        return kindOf(name) == 'P';
    }

    /** True for a nucleotide, or a residue registered as a variant of one. */
    public static boolean isNucleicAcid(String name) {
        char kind = kindOf(name);
        return kind == 'D' || kind == 'R';
    }

    /** The template of a residue type. */
    public static Molecule getResidue(int id) {
        return residue(id).molecule;
    }

    /** The number of atom slots of a residue type, hydrogens included. */
    public static int getResidueAtomCount(int id) {
        return residue(id).molecule.getAtomCount();
    }

    public static int getResidueHeavyAtomCount(int id) {
        Molecule molecule = residue(id).molecule;
        int count = 0;
        for (int i = 0; i < molecule.getAtomCount(); i++)
            if (molecule.getAtom(i).getAtno() != 1)
                count++;
        return count;
    }

    /** Returns the slot of an atom name in a residue type, -1 if it has no such atom. */
    public static int getResidueAtomIndex(int id, String name) {
        return findAtom(residue(id), name);
    }

    /** Returns the name of a slot, or an empty string for a slot the residue does not have. */
    public static String getResidueAtomName(int id, int index) {
        Molecule molecule = residue(id).molecule;
        return (index >= 0 && index < molecule.getAtomCount()) ? molecule.getAtom(index).getAliasstr() : "";
    }

    /** Returns the atomic number of a slot. */
    public static int getResidueAtomType(int id, int index) {
        return residue(id).molecule.getAtom(index).getAtno();
    }

    public static boolean isHydrogen(int id, int index) {
        return getResidueAtomType(id, index) == 1;
    }

    /** The slots of the hydrogens bonded to a heavy atom, in slot order. */
    private static int[] hydrogensOf(int id, int heavy) {
        Molecule molecule = residue(id).molecule;
        MolAtom atom = molecule.getAtom(heavy);
        int[] result = new int[atom.getBondCount()];
        int count = 0;
        for (int i = 0; i < atom.getBondCount(); i++) {
            MolAtom other = atom.getBond(i).getOtherAtom(atom);
            if (other.getAtno() == 1)
                result[count++] = molecule.indexOf(other);
        }
        return java.util.Arrays.copyOf(result, count);
    }

    public static int getHydrogenCountOfAtom(int id, int heavy) {
        return hydrogensOf(id, heavy).length;
    }

    /** Returns the slot of the i-th hydrogen of a heavy atom. */
    public static int getHydrogenIndex(int id, int heavy, int i) {
        return hydrogensOf(id, heavy)[i];
    }

    /** Returns the name of the i-th hydrogen of a heavy atom, null past its last hydrogen. */
    public static String getHydrogenOfAtom(int id, int heavy, int i) {
        int[] hydrogens = hydrogensOf(id, heavy);
        return (i < hydrogens.length) ? getResidueAtomName(id, hydrogens[i]) : null;
    }

    /** Returns the partial charge of a slot; 0 for modified residues. */
    public static float getPartialAtomCharge(int id, int index) {
        float[] charges = residue(id).charges;
        return (charges == null) ? 0 : charges[index];
    }

    /** Returns the partial charge of a heavy atom with those of its hydrogens added. */
    public static float getCummulatedPartialAtomCharge(int id, int index) {
        float charge = getPartialAtomCharge(id, index);
        int[] hydrogens = hydrogensOf(id, index);
        for (int i = 0; i < hydrogens.length; i++)
            charge += getPartialAtomCharge(id, hydrogens[i]);
        return charge;
    }

    /** Residue name, number and insertion code as the secondary structures write them, then the atom name. */
    public static String getResidueAtomLabel(int index, int seqNo, char iCode, int id) {
        return (getResidueName(id) + seqNo + iCode).trim() + " " + getResidueAtomName(id, index);
    }

    private static int linkAtom(int id, int which) {
        return getResidueAtomIndex(id, LINK_ATOMS[isNucleicAcid(getResidueName(id)) ? 1 : 0][which]);
    }

    /**
     * The slot of the atom that links consecutive residues: end 1 (C or O3') in the first residue,
     * end 2 (N or P) in the second.
     */
    public static int getPolymerAtomIndex(int id, int end) {
        return linkAtom(id, end - 1);
    }

    public static int getPolymerAtomType(int id, int end) {
        return getResidueAtomType(id, getPolymerAtomIndex(id, end));
    }

    /** The slot of an atom bonded to link end 1 (CA or C3'). */
    public static int getPolymerAtomNeighborIndex(int id) {
        return linkAtom(id, 2);
    }

    // -- Modified residues --------------------------------------------------------------------

    /** Registers a residue name of a MODRES record as a variant of a standard residue. */
    public static void addModResName(String name, String standardName) {
        if (getResidueTypeId(name) == -1)
            register(name).standard = getResidueTypeId(standardName);
    }

    /** Registers an unknown residue name, with no standard residue; returns its type id. */
    public static int addModRes(String name) {
        if (getResidueTypeId(name) == -1)
            register(name);
        return getResidueTypeId(name);
    }

    public static boolean isModRes(String name) {
        return getResidueTypeId(name) >= STANDARD_RESIDUE_COUNT;
    }

    /** True for a modified residue whose standard residue is known. */
    public static boolean isStdResKnown(String name) {
        return isModRes(name) && residue(getResidueTypeId(name)).standard != -1;
    }

    /** Appends an atom to a modified residue; returns its slot, or -1 when the name is there already. */
    public static int addModResAtom(String name, String atomName, String symbol) {
        Residue residue = residue(getResidueTypeId(name));
        return (findAtom(residue, atomName) != -1) ? -1 : addAtom(residue, atomName, symbol, 0, 0, 0);
    }

    /** Appends an atom with its coordinates, from which the bonds can be guessed. */
    public static int addModResAtom(String name, String atomName, String symbol, float x, float y, float z) {
        Residue residue = residue(getResidueTypeId(name));
        residue.hasCoordinates = true;
        return (findAtom(residue, atomName) != -1) ? -1 : addAtom(residue, atomName, symbol, x, y, z);
    }

    /** Adds a single bond between two slots of a modified residue, unless they are bonded. */
    public static void addModResBond(String name, int i, int j) {
        Residue residue = residue(getResidueTypeId(name));
        MolAtom atom = residue.molecule.getAtom(i);
        for (int k = 0; k < atom.getBondCount(); k++)
            if (atom.getBond(k).getOtherAtom(atom) == residue.molecule.getAtom(j))
                return;
        addBond(residue, i, j, 1);
    }

    /**
     * Readies each modified residue template once. One without bonds takes the bonds of its
     * standard residue between atoms of the same names or, when its atoms have coordinates, the
     * bonds guessed from them.
     */
    public static void completeModifiedResidues() {
        for (int id = STANDARD_RESIDUE_COUNT; id < residues.size(); id++) {
            Residue residue = residue(id);
            if (residue.completed)
                continue;
            residue.completed = true;
            if (residue.molecule.getBondCount() > 0)
                continue;
            if (residue.standard != -1) {
                Molecule standard = getResidue(residue.standard);
                for (int i = 0; i < standard.getBondCount(); i++) {
                    MolBond bond = standard.getBond(i);
                    int a1 = findAtom(residue, bond.getAtom1().getAliasstr());
                    int a2 = findAtom(residue, bond.getAtom2().getAliasstr());
                    if (a1 != -1 && a2 != -1)
                        addBond(residue, a1, a2, bond.getType());
                }
            } else if (residue.hasCoordinates) {
                new MacroMolecule.BondMaker(residue.molecule).getFixed(true, false, false);
            }
        }
    }
}
