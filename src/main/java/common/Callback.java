package common;

import app.config2.Task2;

/**
 * Run once when an asynchronous action (e.g. selecting a location) is done.
 */
public interface Callback extends Task2 {
}
