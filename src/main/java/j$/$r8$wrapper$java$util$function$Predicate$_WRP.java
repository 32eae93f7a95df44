/*
 * Adapts a raw j$.util.function.Predicate to the raw java.util.function.Predicate, the reverse of
 * the _V_WRP adapter. test forwards its Object argument. and, or and negate delegate to the
 * wrapped predicate and return the result through convert, so callers on the java side get a java
 * Predicate back.
 */
package j$;

public final class $r8$wrapper$java$util$function$Predicate$_WRP implements java.util.function.Predicate {
  final j$.util.function.Predicate wrappedValue;

  private $r8$wrapper$java$util$function$Predicate$_WRP(j$.util.function.Predicate wrappedValue) {
    this.wrappedValue = wrappedValue;
  }

  public static java.util.function.Predicate convert(j$.util.function.Predicate wrappedValue) {
    // Null in gives null out, so a missing predicate is never hidden inside a wrapper.
    if (wrappedValue == null) return null;

    if (wrappedValue instanceof $r8$wrapper$java$util$function$Predicate$_V_WRP) {
      // Unwrapping the counterpart means a java predicate that went through _V_WRP.convert comes
      // back here as the same object.
      return (($r8$wrapper$java$util$function$Predicate$_V_WRP) wrappedValue).wrappedValue;
    }

    return new $r8$wrapper$java$util$function$Predicate$_WRP(wrappedValue);
  }

  @SuppressWarnings("unchecked")
  @Override
  public java.util.function.Predicate and(java.util.function.Predicate other) {
    return convert(wrappedValue.and($r8$wrapper$java$util$function$Predicate$_V_WRP.convert(other)));
  }

  @SuppressWarnings("unchecked")
  @Override
  public java.util.function.Predicate negate() {
    return convert(wrappedValue.negate());
  }

  @SuppressWarnings("unchecked")
  @Override
  public java.util.function.Predicate or(java.util.function.Predicate other) {
    return convert(wrappedValue.or($r8$wrapper$java$util$function$Predicate$_V_WRP.convert(other)));
  }

  @SuppressWarnings("unchecked")
  @Override
  public boolean test(Object t) {
    return wrappedValue.test(t);
  }
}
