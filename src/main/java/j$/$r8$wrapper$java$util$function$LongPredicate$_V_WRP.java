/*
 * Adapts a java.util.function.LongPredicate to j$.util.function.LongPredicate. test forwards
 * directly. and, or and negate build the combined predicate on the wrapped java object and wrap
 * the result again, so the value returned is also a j$ predicate.
 */
package j$;

import j$.util.function.LongPredicate;

public final class $r8$wrapper$java$util$function$LongPredicate$_V_WRP implements LongPredicate {
  final java.util.function.LongPredicate wrappedValue;

  private $r8$wrapper$java$util$function$LongPredicate$_V_WRP(java.util.function.LongPredicate wrappedValue) {
    this.wrappedValue = wrappedValue;
  }

  public static LongPredicate convert(java.util.function.LongPredicate wrappedValue) {
    if (wrappedValue == null) return null;

    if (wrappedValue instanceof $r8$wrapper$java$util$function$LongPredicate$_WRP) {
      return (($r8$wrapper$java$util$function$LongPredicate$_WRP) wrappedValue).wrappedValue;
    }

    return new $r8$wrapper$java$util$function$LongPredicate$_V_WRP(wrappedValue);
  }

  @Override
  public LongPredicate and(LongPredicate other) {
    // other goes through the _WRP converter. If other is itself a _WRP, the inner java predicate
    // is used, so nothing is wrapped twice.
    return convert(wrappedValue.and($r8$wrapper$java$util$function$LongPredicate$_WRP.convert(other)));
  }

  @Override
  public LongPredicate negate() {
    return convert(wrappedValue.negate());
  }

  @Override
  public LongPredicate or(LongPredicate other) {
    return convert(wrappedValue.or($r8$wrapper$java$util$function$LongPredicate$_WRP.convert(other)));
  }

  @Override
  public boolean test(long t) {
    return wrappedValue.test(t);
  }
}
