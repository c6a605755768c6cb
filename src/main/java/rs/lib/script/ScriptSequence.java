package rs.lib.script;

import java.util.ArrayList;

/**
 * Runs its scripts one after another, each as the sub-script, and finishes after the last one.
 * A cancelled step ends the sequence.
 */
public class ScriptSequence extends Script {
    private final ArrayList<Script> scripts = new ArrayList<Script>();
    private int index;

    private final Callback stepFinish = script -> onStepFinish(script);

    public void add(Script script) {
        scripts.add(script);
    }

    public void addScript(Script script) {
        add(script);
    }

    public int size() {
        return scripts.size();
    }

    public Script get(int i) {
        return scripts.get(i);
    }

    @Override
    protected void doStart() {
        index = -1;
        next();
    }

    private void next() {
        if (!isRunning) return;
        index++;
        if (index >= scripts.size()) {
            finish();
            return;
        }
        runSubScript(scripts.get(index), stepFinish);
    }

    private void onStepFinish(Script script) {
        if (script.isCancelled) {
            cancel();
            return;
        }
        next();
    }
}
