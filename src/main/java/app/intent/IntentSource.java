package app.intent;

/**
 * Where an intent of the app comes from (IntentHelper.getDefault()).
 */
public interface IntentSource {
}
