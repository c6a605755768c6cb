/*
 * Maps a theme name to background, text and shadow color ints. The fields are boxed Integers, so a
 * theme can leave some of them unset.
 */
package app.colors;

public class ThemeColors {
    public Integer backgroundColor;
    public Integer shadowColor;
    public Integer textColor;

    private ThemeColors() {
    }

    public static ThemeColors forTheme(String theme) {
        ThemeColors themeColors = new ThemeColors();
        int index = -1;
        // Dispatches on the string's hash, then confirms with equals. Only the exact names day,
        // night and default set an index. A null theme throws NullPointerException here.
        switch (theme.hashCode()) {
            case 99228:
                if (theme.equals("day")) {
                    index = 0;
                    break;
                }
                break;
            case 104817688:
                if (theme.equals("night")) {
                    index = 1;
                    break;
                }
                break;
            case 1544803905:
                if (theme.equals("default")) {
                    index = 2;
                    break;
                }
                break;
        }
        switch (index) {
            case 0:
                themeColors.backgroundColor = -1;
                themeColors.textColor = -570425344;
                themeColors.shadowColor = -1979711488;
                break;
            case 1:
                themeColors.backgroundColor = -16777216;
                themeColors.textColor = -1;
                themeColors.shadowColor = -1275068417;
                break;
            // Any other name, including default, sets only a zero background. Text and shadow
            // colors stay null, so callers must handle null.
            default:
                themeColors.backgroundColor = 0;
                break;
        }
        return themeColors;
    }
}
