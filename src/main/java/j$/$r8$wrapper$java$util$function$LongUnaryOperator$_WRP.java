/*
 * Adapts a j$.util.function.LongUnaryOperator to java.util.function.LongUnaryOperator. It forwards
 * applyAsLong and rebuilds andThen and compose through the _V_WRP converter. Each wrapper holds
 * one final delegate and is created only inside convert.
 */
package j$;

public final class $r8$wrapper$java$util$function$LongUnaryOperator$_WRP implements java.util.function.LongUnaryOperator {
    final j$.util.function.LongUnaryOperator wrappedValue;

    private $r8$wrapper$java$util$function$LongUnaryOperator$_WRP(j$.util.function.LongUnaryOperator wrappedValue) {
      this.wrappedValue = wrappedValue;
    }

    public static java.util.function.LongUnaryOperator convert(j$.util.function.LongUnaryOperator wrappedValue) {
      if (wrappedValue == null) return null;

      // Example: a java operator x -> x + 1 passed to _V_WRP.convert and then back through this
      // method comes out as that same lambda object, not a wrapper.
      if (wrappedValue instanceof $r8$wrapper$java$util$function$LongUnaryOperator$_V_WRP) {
        return (($r8$wrapper$java$util$function$LongUnaryOperator$_V_WRP) wrappedValue).wrappedValue;
      }

      return new $r8$wrapper$java$util$function$LongUnaryOperator$_WRP(wrappedValue);
    }

    @Override
    public java.util.function.LongUnaryOperator andThen(java.util.function.LongUnaryOperator after) {
      return convert(wrappedValue.andThen($r8$wrapper$java$util$function$LongUnaryOperator$_V_WRP.convert(after)));
    }

    @Override
    public long applyAsLong(long operand) {
      return wrappedValue.applyAsLong(operand);
    }

    @Override
    public java.util.function.LongUnaryOperator compose(java.util.function.LongUnaryOperator before) {
      return convert(wrappedValue.compose($r8$wrapper$java$util$function$LongUnaryOperator$_V_WRP.convert(before)));
    }
}
