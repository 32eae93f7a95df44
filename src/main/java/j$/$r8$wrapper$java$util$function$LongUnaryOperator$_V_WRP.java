/*
 * Adapts a java.util.function.LongUnaryOperator to j$.util.function.LongUnaryOperator, with
 * applyAsLong as a plain forward. andThen and compose hand the other operator to the java side
 * through the _WRP converter and wrap what comes back. The delegate keeps the standard order:
 * andThen runs this operator first, and compose runs before first.
 */
package j$;

import j$.util.function.LongUnaryOperator;

public final class $r8$wrapper$java$util$function$LongUnaryOperator$_V_WRP implements LongUnaryOperator {
    final java.util.function.LongUnaryOperator wrappedValue;

    private $r8$wrapper$java$util$function$LongUnaryOperator$_V_WRP(java.util.function.LongUnaryOperator wrappedValue) {
      this.wrappedValue = wrappedValue;
    }

    public static LongUnaryOperator convert(java.util.function.LongUnaryOperator wrappedValue) {
      // A null operator stays null instead of becoming a wrapper around null.
      if (wrappedValue == null) return null;

      if (wrappedValue instanceof $r8$wrapper$java$util$function$LongUnaryOperator$_WRP) {
        return (($r8$wrapper$java$util$function$LongUnaryOperator$_WRP) wrappedValue).wrappedValue;
      }

      return new $r8$wrapper$java$util$function$LongUnaryOperator$_V_WRP(wrappedValue);
    }

    @Override
    public LongUnaryOperator andThen(LongUnaryOperator after) {
      return convert(wrappedValue.andThen($r8$wrapper$java$util$function$LongUnaryOperator$_WRP.convert(after)));
    }

    @Override
    public long applyAsLong(long operand) {
      return wrappedValue.applyAsLong(operand);
    }

    @Override
    public LongUnaryOperator compose(LongUnaryOperator before) {
      return convert(wrappedValue.compose($r8$wrapper$java$util$function$LongUnaryOperator$_WRP.convert(before)));
    }
}
