package rs.lib.script;

/**
 * A script that does its work in doTick() while it runs and plays; it finishes when a subclass
 * calls finish().
 */
public class TickScript extends Script {
}
