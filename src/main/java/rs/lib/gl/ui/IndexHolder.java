/*
 * Holds an integer index, which is -1 until set, and dispatches onIndexChange with a null payload
 * only when the value actually changes.
 */
package rs.lib.gl.ui;

import rs.lib.mp.event.Signal;

public class IndexHolder {
  public Signal onIndexChange;
  private int index;

  public IndexHolder() {
    this.onIndexChange = new Signal();
    this.index = -1;
  }

  public int getIndex() {
    return this.index;
  }

  public void setIndex(int index) {
    if (this.index == index) {
      return;
    } else {
      this.index = index;
      this.onIndexChange.dispatch((Object)null);
    }
  }
}
