/*
 * Wraps one int fixed at construction and exposes it read-only.
 */
package data;

public final class IdHolder {

  private int value;

  public IdHolder(int value) {
    this.value = value;
  }

  public final int getValue() {
    return value;
  }

}
