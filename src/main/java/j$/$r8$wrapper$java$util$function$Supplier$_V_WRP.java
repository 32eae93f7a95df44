/*
 * Adapts a java.util.function.Supplier to the j$.util.function.Supplier interface: get returns
 * whatever the wrapped supplier returns, and convert maps null to null and anything else to a new
 * adapter.
 */
package j$;

import j$.util.function.Supplier;

public final class $r8$wrapper$java$util$function$Supplier$_V_WRP implements Supplier {
  final java.util.function.Supplier wrappedValue;

  private $r8$wrapper$java$util$function$Supplier$_V_WRP(java.util.function.Supplier wrappedValue) {
    this.wrappedValue = wrappedValue;
  }

  public static Supplier convert(java.util.function.Supplier wrappedValue) {
    return wrappedValue == null ? null : new $r8$wrapper$java$util$function$Supplier$_V_WRP(wrappedValue);
  }

  @Override
  public Object get() {
    return wrappedValue.get();
  }
}
