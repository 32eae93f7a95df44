/*
 * Presents a j$.util.function.IntUnaryOperator as a java.util.function.IntUnaryOperator by holding
 * it and forwarding each call. It pairs with the _V_WRP class, which adapts the other way. Both
 * composition methods pass their argument through the opposite convert before delegating, then
 * bring the result back through this class's convert.
 */
package j$;

public final class $r8$wrapper$java$util$function$IntUnaryOperator$_WRP implements java.util.function.IntUnaryOperator {
    final j$.util.function.IntUnaryOperator wrappedValue;

    private $r8$wrapper$java$util$function$IntUnaryOperator$_WRP(j$.util.function.IntUnaryOperator wrappedValue) {
      this.wrappedValue = wrappedValue;
    }

    public static java.util.function.IntUnaryOperator convert(j$.util.function.IntUnaryOperator wrappedValue) {
      // Null maps to null, so callers can convert a value that may be absent without checking it
      // first.
      if (wrappedValue == null) return null;

      // If the argument is already a _V_WRP, the value it stores is handed back instead of being
      // wrapped again, so a round trip never stacks adapters.
      if (wrappedValue instanceof $r8$wrapper$java$util$function$IntUnaryOperator$_V_WRP) {
        return (($r8$wrapper$java$util$function$IntUnaryOperator$_V_WRP) wrappedValue).wrappedValue;
      }

      return new $r8$wrapper$java$util$function$IntUnaryOperator$_WRP(wrappedValue);
    }

    @Override
    public java.util.function.IntUnaryOperator andThen(java.util.function.IntUnaryOperator operator) {
      return convert(wrappedValue.andThen($r8$wrapper$java$util$function$IntUnaryOperator$_V_WRP.convert(operator)));
    }

    @Override
    public int applyAsInt(int operand) {
      return wrappedValue.applyAsInt(operand);
    }

    @Override
    public java.util.function.IntUnaryOperator compose(java.util.function.IntUnaryOperator operator) {
      return convert(wrappedValue.compose($r8$wrapper$java$util$function$IntUnaryOperator$_V_WRP.convert(operator)));
    }
}
