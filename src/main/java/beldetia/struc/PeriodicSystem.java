package beldetia.struc;

import java.util.StringTokenizer;

/**
 * Element symbols and names by atomic number.
 */
public class PeriodicSystem {

    private static final String ELEMENT_SPEC =
        "H Hydrogen He Helium Li Lithium Be Beryllium B Boron C Carbon N Nitrogen O Oxygen " +
        "F Fluorine Ne Neon Na Sodium Mg Magnesium Al Aluminium Si Silicon P Phosphorus " +
        "S Sulfur Cl Chlorine Ar Argon K Potassium Ca Calcium Sc Scandium Ti Titanium " +
        "V Vanadium Cr Chromium Mn Manganese Fe Iron Co Cobalt Ni Nickel Cu Copper Zn Zinc " +
        "Ga Gallium Ge Germanium As Arsenic Se Selenium Br Bromine Kr Krypton Rb Rubidium " +
        "Sr Strontium Y Yttrium Zr Zirconium Nb Niobium Mo Molybdenum Tc Technetium " +
        "Ru Ruthenium Rh Rhodium Pd Palladium Ag Silver Cd Cadmium In Indium Sn Tin " +
        "Sb Antimony Te Tellurium I Iodine Xe Xenon Cs Caesium Ba Barium La Lanthanum " +
        "Ce Cerium Pr Praseodymium Nd Neodymium Pm Promethium Sm Samarium Eu Europium " +
        "Gd Gadolinium Tb Terbium Dy Dysprosium Ho Holmium Er Erbium Tm Thulium Yb Ytterbium " +
        "Lu Lutetium Hf Hafnium Ta Tantalum W Tungsten Re Rhenium Os Osmium Ir Iridium " +
        "Pt Platinum Au Gold Hg Mercury Tl Thallium Pb Lead Bi Bismuth Po Polonium " +
        "At Astatine Rn Radon Fr Francium Ra Radium Ac Actinium Th Thorium Pa Protactinium " +
        "U Uranium Np Neptunium Pu Plutonium Am Americium Cm Curium Bk Berkelium " +
        "Cf Californium Es Einsteinium Fm Fermium Md Mendelevium No Nobelium " +
        "Lr Lawrencium Rf Rutherfordium Db Dubnium Sg Seaborgium Bh Bohrium Hs Hassium " +
        "Mt Meitnerium";

    private static final String[] symbols;
    private static final String[] names;

    static {
        StringTokenizer st = new StringTokenizer(ELEMENT_SPEC);
        int count = st.countTokens() / 2;
        symbols = new String[count + 1];
        names = new String[count + 1];
        for (int i = 1; i <= count; i++) {
            symbols[i] = st.nextToken();
            names[i] = st.nextToken();
        }
    }

    /**
     * Returns the atomic number of an element symbol, ignoring case (PDB writes "FE"), or -1
     * when no element has that symbol.
     */
    public static int getAtomicNumber(String symbol) {
        for (int i = 1; i < symbols.length; i++)
            if (symbols[i].equalsIgnoreCase(symbol))
                return i;
        return -1;
    }

    /** Returns the symbol of an element, e.g. "Fe" for 26, or null outside the table. */
    public static String getSymbol(int atno) {
        return (atno > 0 && atno < symbols.length) ? symbols[atno] : null;
    }

    /** Returns the name of an element, e.g. "Iron" for 26, or null outside the table. */
    public static String getName(int atno) {
        return (atno > 0 && atno < names.length) ? names[atno] : null;
    }
}
