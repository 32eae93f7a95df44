/*
 * Adapts a java.util.function.ObjDoubleConsumer to the j$.util.function.ObjDoubleConsumer
 * interface: accept passes both the object and the double straight to the wrapped consumer, and
 * convert returns null for null input and otherwise a new adapter.
 */
package j$;

import j$.util.function.ObjDoubleConsumer;

public final class $r8$wrapper$java$util$function$ObjDoubleConsumer$_V_WRP implements ObjDoubleConsumer {
  final java.util.function.ObjDoubleConsumer wrappedValue;

  private $r8$wrapper$java$util$function$ObjDoubleConsumer$_V_WRP(java.util.function.ObjDoubleConsumer wrappedValue) {
    this.wrappedValue = wrappedValue;
  }

  public static ObjDoubleConsumer convert(java.util.function.ObjDoubleConsumer wrappedValue) {
    return wrappedValue == null ? null : new $r8$wrapper$java$util$function$ObjDoubleConsumer$_V_WRP(wrappedValue);
  }

  @Override
  public void accept(Object object, double value) {
    wrappedValue.accept(object, value);
  }
}
