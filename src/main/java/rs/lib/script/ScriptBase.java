package rs.lib.script;

/**
 * Base of scripts that keep their own state and only override the do...() hooks.
 */
public abstract class ScriptBase extends Script {
}
