// The language tables behind the five flags of the flag screen.
public final class Languages {

    /**
     * Index 0 is the English table that the entries of the other tables are checked against.
     */
    public static final String[] files = new String[]{"lang.dat", "lang_de.dat", "lang_fr.dat", "lang_es.dat", "lang_it.dat"};
}
