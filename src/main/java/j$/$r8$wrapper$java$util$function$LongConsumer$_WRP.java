/*
 * Mirror of the _V_WRP adapter: exposes a j$.util.function.LongConsumer as a
 * java.util.function.LongConsumer. Each wrapper holds one final delegate, set by the private
 * constructor, so instances are made only through convert.
 */
package j$;

public final class $r8$wrapper$java$util$function$LongConsumer$_WRP implements java.util.function.LongConsumer {
    final j$.util.function.LongConsumer wrappedValue;

    private $r8$wrapper$java$util$function$LongConsumer$_WRP(j$.util.function.LongConsumer wrappedValue) {
      this.wrappedValue = wrappedValue;
    }

    public static java.util.function.LongConsumer convert(j$.util.function.LongConsumer wrappedValue) {
      if (wrappedValue == null) return null;

      // Example: for a non-null java consumer c, _V_WRP.convert(c) builds a _V_WRP around c.
      // Passing that result to this convert reaches this branch and returns c itself.
      if (wrappedValue instanceof $r8$wrapper$java$util$function$LongConsumer$_V_WRP) {
        return (($r8$wrapper$java$util$function$LongConsumer$_V_WRP) wrappedValue).wrappedValue;
      }

      return new $r8$wrapper$java$util$function$LongConsumer$_WRP(wrappedValue);
    }

    @Override
    public void accept(long t) {
      wrappedValue.accept(t);
    }

    @Override
    public java.util.function.LongConsumer andThen(java.util.function.LongConsumer after) {
      return convert(wrappedValue.andThen($r8$wrapper$java$util$function$LongConsumer$_V_WRP.convert(after)));
    }
}
