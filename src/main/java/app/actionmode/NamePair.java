/*
 * Plain holder for a title and a subtitle string, both public and unset.
 */
package app.actionmode;

public final class NamePair {
    public String title;
    public String subtitle;
}
