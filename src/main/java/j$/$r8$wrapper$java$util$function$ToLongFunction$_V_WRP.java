/*
 * Adapts a java.util.function.ToLongFunction to the j$.util.function.ToLongFunction interface:
 * applyAsLong hands its argument to the wrapped function and returns the long unchanged, and
 * convert returns null for null input and otherwise a new adapter.
 */
package j$;

import j$.util.function.ToLongFunction;

public final class $r8$wrapper$java$util$function$ToLongFunction$_V_WRP implements ToLongFunction {
  final java.util.function.ToLongFunction wrappedValue;

  private $r8$wrapper$java$util$function$ToLongFunction$_V_WRP(java.util.function.ToLongFunction wrappedValue) {
    this.wrappedValue = wrappedValue;
  }

  public static ToLongFunction convert(java.util.function.ToLongFunction wrappedValue) {
    return wrappedValue == null ? null : new $r8$wrapper$java$util$function$ToLongFunction$_V_WRP(wrappedValue);
  }

  @Override
  public long applyAsLong(Object value) {
    return wrappedValue.applyAsLong(value);
  }
}
