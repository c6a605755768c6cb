/*
 * Lifecycle hooks for the main fragment; every method is empty and no state is kept.
 */
package app.backstack;

class HomeListener {

    public HomeListener(final MainFragment home) {
    }
    
    public void onStart() {
    }
    
    public void onSelect(int position) {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }
}
