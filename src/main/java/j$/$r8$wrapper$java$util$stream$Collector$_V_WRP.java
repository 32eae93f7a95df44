/*
 * Adapts a java.util.stream.Collector to the j$.util.stream.Collector interface. Each of the four
 * function accessors fetches the wrapped function and passes it through the matching j$ function
 * wrapper's convert, so a null function from the wrapped collector stays null.
 */
package j$;

import j$.util.function.BiConsumer;
import j$.util.function.BinaryOperator;
import j$.util.function.Function;
import j$.util.function.Supplier;
import j$.util.stream.Collector;

import java.util.Set;

public final class $r8$wrapper$java$util$stream$Collector$_V_WRP implements Collector {
  final java.util.stream.Collector wrappedValue;

  private $r8$wrapper$java$util$stream$Collector$_V_WRP(java.util.stream.Collector wrappedValue) {
    this.wrappedValue = wrappedValue;
  }

  public static Collector convert(java.util.stream.Collector wrappedValue) {
    return wrappedValue == null ? null : new $r8$wrapper$java$util$stream$Collector$_V_WRP(wrappedValue);
  }

  @Override
  public BiConsumer accumulator() {
    return $r8$wrapper$java$util$function$BiConsumer$_V_WRP.convert(wrappedValue.accumulator());
  }

  @Override
  public Set characteristics() {
    // Builds a new HashSet on each call by mapping every java.util characteristic to the j$
    // constant with the same name, e.g. a java UNORDERED becomes the j$ constant named UNORDERED;
    // Enum.valueOf throws IllegalArgumentException if the j$ enum has no constant of that name.
    Set characteristics = new java.util.HashSet();
    for (Object c : wrappedValue.characteristics()) {
      characteristics.add(Collector.Characteristics.valueOf(((java.util.stream.Collector.Characteristics) c).name()));
    }
    return characteristics;
  }

  @Override
  public BinaryOperator combiner() {
    return $r8$wrapper$java$util$function$BinaryOperator$_V_WRP.convert(wrappedValue.combiner());
  }

  @Override
  public Function finisher() {
    return $r8$wrapper$java$util$function$Function$_V_WRP.convert(wrappedValue.finisher());
  }

  @Override
  public Supplier supplier() {
    return $r8$wrapper$java$util$function$Supplier$_V_WRP.convert(wrappedValue.supplier());
  }
}
