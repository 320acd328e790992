package cyvitix;

/**
 * this class holds code that appends numbers or strings to a string in a way
 * that formats the string to fixed field sizes and field positions,
 * truncates numbers to specified numbers of decimal places,
 * and makes strings fixed length.
 */


public class Stringer {

    /**
     * Blank strings indexed by their length, 0 to 10. addblanks joins them for longer runs.
     */
    static final String[] blanks= {"", " ", "  ", "   ", "    ",
                                    "     ", "      ",
                                    "       ", "        ",
                                    "         ", "          "
                                    };


    public String append(String before, String suffix) {
        return before + suffix;
    }

    /**
     * Left-justifies: the number comes first and blanks fill out to fieldWidth. A longer number is
     * not cut. A null before becomes "null".
     */
    public String appendNumber(String before, int theNumber, int fieldWidth) {
        String theString= Integer.toString(theNumber);
        int blanksToAdd= fieldWidth - theString.length() ;
        return before + theString + addblanks(blanksToAdd);
    }

    public String appendNumber(String before, double theNumber,
                               int decPlaces, int fieldWidth, boolean iftalk) {
        String stg= appendNumber(before, theNumber, decPlaces, fieldWidth);
        talk("appendNumber makes <" + stg + "> from " + theNumber);
        return stg;
    }

    /**
     * Digits are truncated, not rounded, and the point is always written. For example, 2.5 with 3
     * places and width 8 gives "2.500   ", and 0 places gives "2.". Magnitudes beyond the int
     * range saturate in the cast.
     */
    public String appendNumber(String before, double theNumber,
                               int decPlaces, int fieldWidth) {

        boolean ifNeg= (theNumber < 0.);
        String theString;
        theNumber= Math.abs(theNumber);
        int ithdigit, intpart= (int) theNumber;
        // The sign is written separately because intpart loses it when it is 0, as for -0.5.
        if (ifNeg)
            theString= "-" + intpart + ".";
        else
            theString= intpart + ".";

        theNumber -= intpart;
        for (int i= 1; i<=decPlaces; i++) {
            theNumber*= 10;
            // 0.3*10 may land just below 3, so a hair is added before the digit is cut
            ithdigit= Math.min(9, (int) (theNumber+1e-9));
            theNumber -= ithdigit;
            theString= theString + ithdigit;
        }
        int blanksToAdd= fieldWidth - theString.length();
        return before + theString + addblanks(blanksToAdd);
    }

    /**
     * A count of zero or less gives an empty string. Larger counts are built in chunks of at most
     * 10, so 23 becomes 10 + 10 + 3.
     */
    private String addblanks(int nblanks) {
        if (nblanks <= 0)
            return blanks[0];

        int nadd= nblanks;
        if (nblanks > 10)
            nadd= 10;

        String stg= blanks[nadd];

        while (true) {
            nadd= nblanks - stg.length();
            if (nadd <=0)
                break;

            if (nadd > 10)
                nadd= 10;

            stg= stg + blanks[nadd];
        }

        return stg;
    }

    private static void talk(String stg) {
        System.out.println(stg);
    }

    public String padToLength(int len, String before) {
        int nadd= len - before.length();
        // A string already longer than len is only reported and is returned unpadded.
        if (nadd < 0)
            talk("OOPs in Stringer.padToLength(), nadd=" + nadd);
        return before + addblanks(nadd);
    }

} // endclassStringer
