package app.device2;

/**
 * Utility for joining pairs of strings into a comma-separated list.
 */
public class PairJoiner {
    /**
     * Joins consecutive pairs of strings into a comma-separated list.
     * <pre>
     * joinPairs("a", "b") -> "ab"
     * joinPairs("a", "b", "c", "d") -> "ab, cd"
     * joinPairs("a", "b", "c", "d", "e", "f") -> "ab, cd, ef"
     * </pre>
     * 
     * @param args left and right strings, one after another
     * @return joined strings
     */
    public static String joinPairs(String... args) {
        StringBuilder result = new StringBuilder();
        int i = 0;
        // Takes two items per pass, so an odd count makes args[i] go past the end and throw; no
        // args gives "".
        while (i < args.length) {
            String firstElement = args[i];
            result.append(firstElement);
            
            i++;
            String secondElement = args[i];
            result.append(secondElement);
            
            i++;
            // The separator goes only between pairs, never after the last one.
            if (i < args.length) {
                result.append(", ");
            }
        }
        return result.toString();
    }
}
