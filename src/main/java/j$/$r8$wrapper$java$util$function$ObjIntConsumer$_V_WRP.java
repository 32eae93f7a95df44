/*
 * Adapts a java.util.function.ObjIntConsumer to the j$.util.function.ObjIntConsumer interface:
 * accept passes both the object and the int straight to the wrapped consumer, and convert returns
 * null for null input and otherwise a new adapter.
 */
package j$;

import j$.util.function.ObjIntConsumer;

public final class $r8$wrapper$java$util$function$ObjIntConsumer$_V_WRP implements ObjIntConsumer {
  final java.util.function.ObjIntConsumer wrappedValue;

  private $r8$wrapper$java$util$function$ObjIntConsumer$_V_WRP(java.util.function.ObjIntConsumer wrappedValue) {
    this.wrappedValue = wrappedValue;
  }

  public static ObjIntConsumer convert(java.util.function.ObjIntConsumer wrappedValue) {
    return wrappedValue == null ? null : new $r8$wrapper$java$util$function$ObjIntConsumer$_V_WRP(wrappedValue);
  }

  @Override
  public void accept(Object object, int value) {
    wrappedValue.accept(object, value);
  }
}
