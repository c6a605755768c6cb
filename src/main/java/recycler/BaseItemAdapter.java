package recycler;

import com.xwray.groupie.GroupAdapter;
import com.xwray.groupie.GroupieViewHolder;

/**
 * Adapter of a list made of groups of items (groups may expand to show their children).
 */
public class BaseItemAdapter<VH extends GroupieViewHolder> extends GroupAdapter<VH> {
}
