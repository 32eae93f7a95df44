/*
 * Adapts a raw java.util.function.Predicate to the raw j$.util.function.Predicate and passes each
 * Object to test unchanged. Both sides use raw types, so no element type is checked here, and the
 * unchecked suppressions cover those raw calls.
 */
package j$;

import j$.util.function.Predicate;

public final class $r8$wrapper$java$util$function$Predicate$_V_WRP implements Predicate {
  final java.util.function.Predicate wrappedValue;

  private $r8$wrapper$java$util$function$Predicate$_V_WRP(java.util.function.Predicate wrappedValue) {
    this.wrappedValue = wrappedValue;
  }

  public static Predicate convert(java.util.function.Predicate wrappedValue) {
    if (wrappedValue == null) return null;

    if (wrappedValue instanceof $r8$wrapper$java$util$function$Predicate$_WRP) {
      return (($r8$wrapper$java$util$function$Predicate$_WRP) wrappedValue).wrappedValue;
    }

    return new $r8$wrapper$java$util$function$Predicate$_V_WRP(wrappedValue);
  }

  @SuppressWarnings("unchecked")
  @Override
  public Predicate and(Predicate other) {
    // other crosses to the java type first. If other is itself a _V_WRP, its inner java predicate
    // goes straight to and.
    return convert(wrappedValue.and($r8$wrapper$java$util$function$Predicate$_WRP.convert(other)));
  }

  @SuppressWarnings("unchecked")
  @Override
  public Predicate negate() {
    return convert(wrappedValue.negate());
  }

  @SuppressWarnings("unchecked")
  @Override
  public Predicate or(Predicate other) {
    return convert(wrappedValue.or($r8$wrapper$java$util$function$Predicate$_WRP.convert(other)));
  }

  @SuppressWarnings("unchecked")
  @Override
  public boolean test(Object t) {
    return wrappedValue.test(t);
  }
}
