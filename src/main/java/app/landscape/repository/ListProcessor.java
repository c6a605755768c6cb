/*
 * Declares one step that takes a list of category view items and returns a list of them.
 */
package app.landscape.repository;

import app.actionmode.CategoryViewItem;
import java.util.List;

/**
 * Transformer processor base.
 */
public interface ListProcessor {
    List<CategoryViewItem> process(List<CategoryViewItem> items);
}
