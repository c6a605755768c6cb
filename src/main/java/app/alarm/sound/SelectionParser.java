package app.alarm.sound;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Reads the simple SQL-like selections the alarm provider is queried with, such as
 * "alarm_id = 3" or "alarm_state < 5 OR alarm_id = 2".
 * <p>
 * {@link #split} cuts the selection into its clauses (at AND / OR) and each clause at the operator,
 * giving the pairs [column, value, column, value, ...]; a clause without the operator gives
 * [clause, ""]. {@link #indexOf} is the index in that list of the value of the clause on the column.
 */
public final class SelectionParser {
    private static final Pattern CLAUSE_SEPARATOR = Pattern.compile("\\s+(?i:AND|OR)\\s+");

    private SelectionParser() {
    }

    public static List<String> split(String selection, String operator) {
        List<String> result = new ArrayList<>();
        if (selection == null) {
            return result;
        }
        for (String clause : CLAUSE_SEPARATOR.split(selection.trim())) {
            int i = clause.indexOf(operator);
            if (i == -1) {
                result.add(clause.trim());
                result.add("");
            } else {
                result.add(clause.substring(0, i).trim());
                result.add(clause.substring(i + operator.length()).trim());
            }
        }
        return result;
    }

    /**
     * @return index (in {@link #split}) of the value compared to column with operator, -1 if the
     * selection has no such clause
     */
    public static int indexOf(String selection, String column, String operator) {
        List<String> parts = split(selection, operator);
        for (int i = 0; i + 1 < parts.size(); i += 2) {
            if (parts.get(i).equalsIgnoreCase(column) && !parts.get(i + 1).isEmpty()) {
                return i + 1;
            }
        }
        return -1;
    }
}
