/*
 * Adapts a j$.util.function.LongPredicate to java.util.function.LongPredicate, the reverse of the
 * _V_WRP adapter. Each logical combinator converts its argument across, delegates to the wrapped
 * predicate and converts the result back. convert returns null for null and unwraps a _V_WRP
 * instead of wrapping it.
 */
package j$;

public final class $r8$wrapper$java$util$function$LongPredicate$_WRP implements java.util.function.LongPredicate {
  final j$.util.function.LongPredicate wrappedValue;

  private $r8$wrapper$java$util$function$LongPredicate$_WRP(j$.util.function.LongPredicate wrappedValue) {
    this.wrappedValue = wrappedValue;
  }

  public static java.util.function.LongPredicate convert(j$.util.function.LongPredicate wrappedValue) {
    if (wrappedValue == null) return null;

    // A _V_WRP already holds a java predicate, so that predicate is returned as is.
    if (wrappedValue instanceof $r8$wrapper$java$util$function$LongPredicate$_V_WRP) {
      return (($r8$wrapper$java$util$function$LongPredicate$_V_WRP) wrappedValue).wrappedValue;
    }

    return new $r8$wrapper$java$util$function$LongPredicate$_WRP(wrappedValue);
  }

  @Override
  public java.util.function.LongPredicate and(java.util.function.LongPredicate other) {
    return convert(wrappedValue.and($r8$wrapper$java$util$function$LongPredicate$_V_WRP.convert(other)));
  }

  @Override
  public java.util.function.LongPredicate negate() {
    // negate takes no argument, so only its result needs converting.
    return convert(wrappedValue.negate());
  }

  @Override
  public java.util.function.LongPredicate or(java.util.function.LongPredicate other) {
    return convert(wrappedValue.or($r8$wrapper$java$util$function$LongPredicate$_V_WRP.convert(other)));
  }

  @Override
  public boolean test(long t) {
    return wrappedValue.test(t);
  }
}
