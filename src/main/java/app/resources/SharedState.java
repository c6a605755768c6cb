/*
 * Lazily creates one shared instance on the first getInstance call; synchronization keeps
 * concurrent first calls from creating two, and every caller then shares its name field.
 */
package app.resources;

public class SharedState {

    public String name;

    private static SharedState instance = null;

    public static synchronized SharedState getInstance() {
        if(instance == null) {
            instance = new SharedState();
        }
        return instance;
    }

}
