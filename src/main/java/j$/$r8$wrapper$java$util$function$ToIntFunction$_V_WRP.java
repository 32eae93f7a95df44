/*
 * Adapts a java.util.function.ToIntFunction to the j$.util.function.ToIntFunction interface:
 * applyAsInt hands its argument to the wrapped function and returns the int unchanged, and convert
 * returns null for null input and otherwise a new adapter.
 */
package j$;

import j$.util.function.ToIntFunction;

public final class $r8$wrapper$java$util$function$ToIntFunction$_V_WRP implements ToIntFunction {
  final java.util.function.ToIntFunction wrappedValue;

  private $r8$wrapper$java$util$function$ToIntFunction$_V_WRP(java.util.function.ToIntFunction wrappedValue) {
    this.wrappedValue = wrappedValue;
  }

  public static ToIntFunction convert(java.util.function.ToIntFunction wrappedValue) {
    return wrappedValue == null ? null : new $r8$wrapper$java$util$function$ToIntFunction$_V_WRP(wrappedValue);
  }

  @Override
  public int applyAsInt(Object value) {
    return wrappedValue.applyAsInt(value);
  }
}
