/*
 * A list entry that carries only the ad id a banner row shows.
 */
package app.banner

class BannerItem(val bannerAdId: String) : ItemFlags() {
}
