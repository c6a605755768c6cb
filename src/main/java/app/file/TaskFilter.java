/*
 * Decides whether a given FileHandle is accepted, returning true to keep it.
 */
package app.file;

public interface TaskFilter {
	
	boolean accept( FileHandle taskHandle );
}
