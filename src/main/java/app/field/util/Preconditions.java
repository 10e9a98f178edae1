package app.field.util;

/**
 * Argument checks.
 */
public final class Preconditions {
  private Preconditions() {
  }

  /**
   * Throws NullPointerException when reference is null.
   *
   * @param reference the object to check
   */
  public static void check(Object reference) {
    if (reference == null) {
      throw new NullPointerException();
    }
  }
}
