/*
 * Replaces every '*' with '0', and every 'X' and every 'Y' with one digit character each; unused1
 * is ignored.
 */
package unnamed;

public final class PlaceholderFiller {

    public static String fillPlaceholders(String template, int unused1, int xDigit, int yDigit) {
        int starIndex = template.indexOf('*');
        int xIndex = template.indexOf('X');
        int yIndex = template.indexOf('Y');

        if (starIndex != -1) {
            template = template.replace('*', '0');
        }
        if (xIndex != -1) {
            // Adding 48, the code of '0', turns a digit 0 to 9 into its character, so xDigit 7
            // gives '7'.
            template = template.replace('X', (char) (xDigit + 48));
        }
        if (yIndex != -1) {
            template = template.replace('Y', (char) (yDigit + 48));
        }
        return template;
    }
}
