package rs.lib.script;

import app.datetime.Ticker;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.event.EventListener;

/**
 * A piece of behaviour that runs over time: started, ticked while playing, finished or cancelled.
 *
 * A script is ticked by its owner through tick(), or by a Ticker given with setTicker(). It can
 * run one sub-script at a time (runSubScript): the sub-script gets the same play state and
 * ticker, is ticked after the script itself, and is cancelled with it. When a script finishes,
 * onFinishCallback is called and then onFinishSignal is sent with a FinishEvent; a cancelled
 * script finishes too, with isCancelled set.
 */
public abstract class Script {

    /**
     * What a script sends; script is the sender.
     */
    public static class Signal extends rs.lib.mp.event.Event {
        public Script script;

        public Signal(String type, Script script) {
            super(type);
            this.script = script;
        }
    }

    public static class ScriptEvent extends Signal {
        public ScriptEvent(String type, Script script) {
            super(type, script);
        }
    }

    public static class FinishEvent extends ScriptEvent {
        public FinishEvent(Script script) {
            super("finish", script);
        }
    }

    /**
     * Listeners that get the script itself, under the names the callers use.
     */
    public interface Listener extends EventListener<Script> {
    }

    public interface FinishListener extends Listener {
    }

    public interface OnFinishListener extends Listener {
    }

    public interface Callback extends Listener {
    }

    /**
     * Sent with a ScriptEvent when the script starts.
     */
    @SuppressWarnings("rawtypes")
    public final EventDispatcher onStartSignal = new EventDispatcher();

    /**
     * Sent with a FinishEvent when the script finishes, also after a cancel.
     */
    @SuppressWarnings("rawtypes")
    public final EventDispatcher onFinishSignal = new EventDispatcher();

    /**
     * Called with the script when it finishes, before onFinishSignal.
     */
    public EventListener<Script> onFinishCallback;

    public boolean isRunning;
    public boolean isFinished;
    public boolean isCancelled;
    public boolean isDisposed;
    public String name;

    private boolean isPlay;
    private Ticker ticker;
    private boolean isTickerListening;
    private Script subScript;
    private EventListener<Script> subScriptCallback;

    private final EventListener<rs.lib.mp.event.Event> tickListener = e -> onTickerTick();

    private final EventListener<Script> subScriptFinish = script -> onSubScriptFinish(script);

    public void start() {
        if (isRunning) throw new IllegalStateException("Script is already running, " + this);
        isRunning = true;
        isFinished = false;
        isCancelled = false;
        validateTickerListening();
        onStartSignal.dispatch(new ScriptEvent("start", this));
        if (!isRunning) return;
        doStart();
    }

    /**
     * Stops a running script; it finishes with isCancelled set.
     */
    public void cancel() {
        if (!isRunning) return;
        isCancelled = true;
        Script sub = subScript;
        if (sub != null) {
            subScript = null;
            subScriptCallback = null;
            sub.onFinishCallback = null;
            sub.cancel();
        }
        doCancel();
        finish();
    }

    /**
     * Ends a running script: doFinish(), then onFinishCallback, then onFinishSignal.
     */
    public void finish() {
        if (!isRunning) return;
        isRunning = false;
        isFinished = true;
        validateTickerListening();
        doFinish();
        EventListener<Script> callback = onFinishCallback;
        if (callback != null) callback.onEvent(this);
        onFinishSignal.dispatch(new FinishEvent(this));
    }

    public void dispose() {
        if (isDisposed) return;
        if (isRunning) cancel();
        isDisposed = true;
        setTicker(null);
        doDispose();
    }

    /**
     * Advances the script by deltaMs while it runs and plays; the sub-script follows.
     */
    public void tick(long deltaMs) {
        if (!isRunning || !isPlay) return;
        doTick(deltaMs);
        Script sub = subScript;
        // The sub-script is ticked here only when it has no ticker of its own.
        if (sub != null && sub.isRunning && sub.ticker == null) sub.tick(deltaMs);
    }

    public void setPlay(boolean value) {
        if (isPlay == value) return;
        isPlay = value;
        validateTickerListening();
        doPlay(value);
        Script sub = subScript;
        if (sub != null) sub.setPlay(value);
    }

    public boolean isPlay() {
        return isPlay;
    }

    public boolean getPlay() {
        return isPlay;
    }

    public void setTicker(Ticker value) {
        if (ticker == value) return;
        if (isTickerListening) {
            ticker.onTick.remove3(tickListener);
            isTickerListening = false;
        }
        ticker = value;
        validateTickerListening();
    }

    public Ticker getTicker() {
        return ticker;
    }

    public Script getSubScript() {
        return subScript;
    }

    public final void runSubScript(Script script) {
        runSubScript(script, null);
    }

    /**
     * Runs script as the sub-script; callback is called with it when it finishes. A sub-script
     * that is still running is cancelled first.
     */
    public final void runSubScript(Script script, EventListener<Script> callback) {
        Script old = subScript;
        if (old != null) {
            subScript = null;
            subScriptCallback = null;
            old.onFinishCallback = null;
            if (old.isRunning) old.cancel();
        }
        subScript = script;
        subScriptCallback = callback;
        script.onFinishCallback = subScriptFinish;
        if (script.ticker == null && ticker != null) script.setTicker(ticker);
        script.setPlay(isPlay);
        script.start();
    }

    public final void setOnFinishCallbackFun(Function1<? super Script, Unit> f) {
        onFinishCallback = f == null ? null : script -> f.invoke(script);
    }

    private void onSubScriptFinish(Script script) {
        if (subScript != script) return;
        EventListener<Script> callback = subScriptCallback;
        subScript = null;
        subScriptCallback = null;
        if (callback != null) callback.onEvent(script);
    }

    private void onTickerTick() {
        Ticker t = ticker;
        if (t == null) return;
        tick(t.deltaMs);
    }

    private void validateTickerListening() {
        boolean need = ticker != null && isRunning && isPlay;
        if (need == isTickerListening) return;
        if (need) {
            ticker.onTick.add2(tickListener);
        } else {
            ticker.onTick.remove3(tickListener);
        }
        isTickerListening = need;
    }

    protected void doStart() {
    }

    protected void doFinish() {
    }

    protected void doCancel() {
    }

    protected void doDispose() {
    }

    protected void doPlay(boolean play) {
    }

    protected void doTick(long deltaMs) {
    }

    @Override
    public String toString() {
        return name != null ? name : super.toString();
    }
}
