/*
 * Pairs a displayed film title with the symbol key for its poster artwork.
 */
package app.town.house;

public class PosterInfo {
	public String title;

	public String symbol;

	public PosterInfo(String title, String symbol) {
		this.title = title;
		this.symbol = symbol;
	}
}
