/*
 * Adapts a java.util.function.LongToIntFunction to the j$.util.function.LongToIntFunction
 * interface: applyAsInt passes the long argument to the wrapped function and returns its result
 * unchanged, and convert returns null for null input and otherwise a new adapter.
 */
package j$;

import j$.util.function.LongToIntFunction;

public final class $r8$wrapper$java$util$function$LongToIntFunction$_V_WRP implements LongToIntFunction {
  final java.util.function.LongToIntFunction wrappedValue;

  private $r8$wrapper$java$util$function$LongToIntFunction$_V_WRP(java.util.function.LongToIntFunction wrappedValue) {
    this.wrappedValue = wrappedValue;
  }

  public static LongToIntFunction convert(java.util.function.LongToIntFunction wrappedValue) {
    return wrappedValue == null ? null : new $r8$wrapper$java$util$function$LongToIntFunction$_V_WRP(wrappedValue);
  }

  @Override
  public int applyAsInt(long value) {
    return wrappedValue.applyAsInt(value);
  }
}
