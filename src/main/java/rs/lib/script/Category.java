package rs.lib.script;

/**
 * A group of scripts run in the order they were added, as one script.
 */
public class Category extends ScriptSequence {
}
