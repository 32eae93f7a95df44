package j$;

import j$.util.function.ToDoubleFunction;

public final class $r8$wrapper$java$util$function$ToDoubleFunction$_V_WRP implements ToDoubleFunction {
  final java.util.function.ToDoubleFunction wrappedValue;

  private $r8$wrapper$java$util$function$ToDoubleFunction$_V_WRP(java.util.function.ToDoubleFunction wrappedValue) {
    this.wrappedValue = wrappedValue;
  }

  public static ToDoubleFunction convert(java.util.function.ToDoubleFunction wrappedValue) {
    // A null function stays null rather than being wrapped.
    return wrappedValue == null ? null : new $r8$wrapper$java$util$function$ToDoubleFunction$_V_WRP(wrappedValue);
  }

  /**
   * The argument and the result pass through unchanged.
   */
  @Override
  public double applyAsDouble(Object value) {
    return wrappedValue.applyAsDouble(value);
  }
}
