/*
 * Lets an implementer expose its entries as a list of ItemFlags.
 */
package app.banner;

import java.util.List;

public interface HasItems {
    List<ItemFlags> getItems();
}
