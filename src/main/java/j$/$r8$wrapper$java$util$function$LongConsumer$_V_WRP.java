/*
 * Adapts a java.util.function.LongConsumer to the j$.util.function.LongConsumer interface and
 * forwards accept unchanged. This convert and the _WRP class's convert undo each other's wrappers,
 * so a consumer passed back and forth keeps its identity instead of gaining layers.
 */
package j$;

import j$.util.function.LongConsumer;

public final class $r8$wrapper$java$util$function$LongConsumer$_V_WRP implements LongConsumer {
    final java.util.function.LongConsumer wrappedValue;

    private $r8$wrapper$java$util$function$LongConsumer$_V_WRP(java.util.function.LongConsumer wrappedValue) {
      this.wrappedValue = wrappedValue;
    }

    public static LongConsumer convert(java.util.function.LongConsumer wrappedValue) {
      if (wrappedValue == null) return null;

      if (wrappedValue instanceof $r8$wrapper$java$util$function$LongConsumer$_WRP) {
        return (($r8$wrapper$java$util$function$LongConsumer$_WRP) wrappedValue).wrappedValue;
      }

      return new $r8$wrapper$java$util$function$LongConsumer$_V_WRP(wrappedValue);
    }

    @Override
    public void accept(long t) {
      wrappedValue.accept(t);
    }

    @Override
    public LongConsumer andThen(LongConsumer after) {
      // after is turned into the java type for the inner andThen, and the combined consumer is
      // brought back through convert.
      return convert(wrappedValue.andThen($r8$wrapper$java$util$function$LongConsumer$_WRP.convert(after)));
    }
}
