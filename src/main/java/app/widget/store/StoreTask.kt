package app.widget.store

import com.squareup.sqldelight.Transacter

/**
 * The app's database as its readers see it: transactions plus the json_map and location tables.
 */
interface StoreTask : Transacter {
    val jsonMapQueries: EntryFinder

    val locationQueries: EntryRegistry
}
