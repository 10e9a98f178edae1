package app.field;

import java.lang.reflect.Field;

/**
 * The type Field checker.
 */
final public class FieldChecker {
  /**
   * Instantiates a new Field checker.
   *
   * @param field the field
   */
  public FieldChecker(Field field) {
    // The field is only passed to this check; nothing is stored.
    app.field.util.Preconditions.check(field);
  }
}
