/*
 * Adapts a java.util.function.ObjLongConsumer to the j$.util.function.ObjLongConsumer interface:
 * accept passes both the object and the long straight to the wrapped consumer, and convert returns
 * null for null input and otherwise a new adapter.
 */
package j$;

import j$.util.function.ObjLongConsumer;

public final class $r8$wrapper$java$util$function$ObjLongConsumer$_V_WRP implements ObjLongConsumer {
  final java.util.function.ObjLongConsumer wrappedValue;

  private $r8$wrapper$java$util$function$ObjLongConsumer$_V_WRP(java.util.function.ObjLongConsumer wrappedValue) {
    this.wrappedValue = wrappedValue;
  }

  public static ObjLongConsumer convert(java.util.function.ObjLongConsumer wrappedValue) {
    return wrappedValue == null ? null : new $r8$wrapper$java$util$function$ObjLongConsumer$_V_WRP(wrappedValue);
  }

  @Override
  public void accept(Object object, long value) {
    wrappedValue.accept(object, value);
  }
}
