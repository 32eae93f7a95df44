/*
 * Presents a j$.util.stream.Stream as a java.util.stream.Stream and translates types in both
 * directions on each call. java.util functional arguments are wrapped into their j$ counterparts
 * before the call is forwarded. Returned j$ streams are wrapped back through the matching Stream,
 * IntStream, LongStream, DoubleStream or BaseStream adapter, returned optionals go through
 * OptionalConversions, and spliterators go through the Spliterator wrapper. Operations that yield
 * plain values, such as count, the match methods, collect, toArray and the reduce forms with an
 * identity, return the forwarded result unchanged.
 */
package j$;

import j$.util.OptionalConversions;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Optional;
import java.util.Spliterator;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;
import java.util.function.ToIntFunction;
import java.util.function.ToLongFunction;
import java.util.stream.BaseStream;
import java.util.stream.Collector;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

public final class $r8$wrapper$java$util$stream$Stream$_WRP implements Stream {
  final j$.util.stream.Stream wrappedValue;

  private $r8$wrapper$java$util$stream$Stream$_WRP(j$.util.stream.Stream wrappedValue) {
    this.wrappedValue = wrappedValue;
  }

  /**
   * Null input gives null, so a j$ operation that returns null yields null here instead of an
   * adapter around null.
   */
  public static Stream convert(j$.util.stream.Stream wrappedValue) {
    return wrappedValue == null ? null : new $r8$wrapper$java$util$stream$Stream$_WRP(wrappedValue);
  }

  @Override
  public boolean allMatch(Predicate predicate) {
    // The predicate is adapted to the j$ Predicate type before the j$ stream sees it; anyMatch,
    // noneMatch and filter follow the same pattern.
    return wrappedValue.allMatch($r8$wrapper$java$util$function$Predicate$_V_WRP.convert(predicate));
  }

  @Override
  public boolean anyMatch(Predicate predicate) {
    return wrappedValue.anyMatch($r8$wrapper$java$util$function$Predicate$_V_WRP.convert(predicate));
  }

  @Override
  public void close() {
    wrappedValue.close();
  }

  @Override
  public Object collect(Supplier supplier, BiConsumer accumulator, BiConsumer combiner) {
    // Each of the three java.util functions is adapted separately, and the container returned by
    // the j$ collect is handed back untouched.
    return wrappedValue.collect($r8$wrapper$java$util$function$Supplier$_V_WRP.convert(supplier), $r8$wrapper$java$util$function$BiConsumer$_V_WRP.convert(accumulator), $r8$wrapper$java$util$function$BiConsumer$_V_WRP.convert(combiner));
  }

  @Override
  public Object collect(Collector collector) {
    // The collector is adapted in the opposite direction to this class, into a j$ Collector whose
    // accessors return j$ functions built from the collector's java.util ones.
    return wrappedValue.collect($r8$wrapper$java$util$stream$Collector$_V_WRP.convert(collector));
  }

  @Override
  public long count() {
    return wrappedValue.count();
  }

  @Override
  public Stream distinct() {
    // Intermediate operations return a new j$ stream, which is wrapped again so that chained calls
    // keep going through this adapter.
    return $r8$wrapper$java$util$stream$Stream$_WRP.convert(wrappedValue.distinct());
  }

  @Override
  public Stream filter(Predicate predicate) {
    return $r8$wrapper$java$util$stream$Stream$_WRP.convert(wrappedValue.filter($r8$wrapper$java$util$function$Predicate$_V_WRP.convert(predicate)));
  }

  @Override
  public Optional findAny() {
    // OptionalConversions turns the j$ Optional result into a java.util.Optional; findFirst, max,
    // min and the single-argument reduce do the same.
    return OptionalConversions.convert(wrappedValue.findAny());
  }

  @Override
  public Optional findFirst() {
    return OptionalConversions.convert(wrappedValue.findFirst());
  }

  @Override
  public Stream flatMap(Function mapper) {
    return $r8$wrapper$java$util$stream$Stream$_WRP.convert(wrappedValue.flatMap($r8$wrapper$java$util$function$Function$_V_WRP.convert(mapper)));
  }

  @Override
  public DoubleStream flatMapToDouble(Function mapper) {
    // The mapper is adapted as a general Function, and the primitive j$ stream that comes back is
    // wrapped in the DoubleStream adapter, just as the int and long variants use theirs.
    return $r8$wrapper$java$util$stream$DoubleStream$_WRP.convert(wrappedValue.flatMapToDouble($r8$wrapper$java$util$function$Function$_V_WRP.convert(mapper)));
  }

  @Override
  public IntStream flatMapToInt(Function mapper) {
    return $r8$wrapper$java$util$stream$IntStream$_WRP.convert(wrappedValue.flatMapToInt($r8$wrapper$java$util$function$Function$_V_WRP.convert(mapper)));
  }

  @Override
  public LongStream flatMapToLong(Function mapper) {
    return $r8$wrapper$java$util$stream$LongStream$_WRP.convert(wrappedValue.flatMapToLong($r8$wrapper$java$util$function$Function$_V_WRP.convert(mapper)));
  }

  @Override
  public void forEach(Consumer action) {
    wrappedValue.forEach($r8$wrapper$java$util$function$Consumer$_V_WRP.convert(action));
  }

  @Override
  public void forEachOrdered(Consumer action) {
    wrappedValue.forEachOrdered($r8$wrapper$java$util$function$Consumer$_V_WRP.convert(action));
  }

  @Override
  public boolean isParallel() {
    return wrappedValue.isParallel();
  }

  @Override
  public Iterator iterator() {
    // The iterator from the j$ stream is returned as it is, without an adapter.
    return wrappedValue.iterator();
  }

  @Override
  public Stream limit(long maxSize) {
    return $r8$wrapper$java$util$stream$Stream$_WRP.convert(wrappedValue.limit(maxSize));
  }

  @Override
  public Stream map(Function mapper) {
    return $r8$wrapper$java$util$stream$Stream$_WRP.convert(wrappedValue.map($r8$wrapper$java$util$function$Function$_V_WRP.convert(mapper)));
  }

  @Override
  public DoubleStream mapToDouble(ToDoubleFunction mapper) {
    return $r8$wrapper$java$util$stream$DoubleStream$_WRP.convert(wrappedValue.mapToDouble($r8$wrapper$java$util$function$ToDoubleFunction$_V_WRP.convert(mapper)));
  }

  @Override
  public IntStream mapToInt(ToIntFunction mapper) {
    return $r8$wrapper$java$util$stream$IntStream$_WRP.convert(wrappedValue.mapToInt($r8$wrapper$java$util$function$ToIntFunction$_V_WRP.convert(mapper)));
  }

  @Override
  public LongStream mapToLong(ToLongFunction mapper) {
    return $r8$wrapper$java$util$stream$LongStream$_WRP.convert(wrappedValue.mapToLong($r8$wrapper$java$util$function$ToLongFunction$_V_WRP.convert(mapper)));
  }

  @Override
  public Optional max(Comparator comparator) {
    // The comparator is passed through unchanged, unlike the functional arguments, and the
    // comparators given to min and sorted are treated the same way.
    return OptionalConversions.convert(wrappedValue.max(comparator));
  }

  @Override
  public Optional min(Comparator comparator) {
    return OptionalConversions.convert(wrappedValue.min(comparator));
  }

  @Override
  public boolean noneMatch(Predicate predicate) {
    return wrappedValue.noneMatch($r8$wrapper$java$util$function$Predicate$_V_WRP.convert(predicate));
  }

  @Override
  public BaseStream onClose(Runnable closeHandler) {
    // The Runnable is forwarded unchanged, and the j$ stream that comes back is wrapped in the
    // BaseStream adapter rather than this Stream adapter, as with parallel, sequential and
    // unordered.
    return $r8$wrapper$java$util$stream$BaseStream$_WRP.convert(wrappedValue.onClose(closeHandler));
  }

  @Override
  public BaseStream parallel() {
    return $r8$wrapper$java$util$stream$BaseStream$_WRP.convert(wrappedValue.parallel());
  }

  @Override
  public Stream peek(Consumer action) {
    return $r8$wrapper$java$util$stream$Stream$_WRP.convert(wrappedValue.peek($r8$wrapper$java$util$function$Consumer$_V_WRP.convert(action)));
  }

  @Override
  public Object reduce(Object identity, BiFunction accumulator, BinaryOperator combiner) {
    // The identity goes through unchanged, while the accumulator and combiner are adapted to the
    // j$ BiFunction and BinaryOperator types.
    return wrappedValue.reduce(identity, $r8$wrapper$java$util$function$BiFunction$_V_WRP.convert(accumulator), $r8$wrapper$java$util$function$BinaryOperator$_V_WRP.convert(combiner));
  }

  @Override
  public Object reduce(Object identity, BinaryOperator accumulator) {
    return wrappedValue.reduce(identity, $r8$wrapper$java$util$function$BinaryOperator$_V_WRP.convert(accumulator));
  }

  @Override
  public Optional reduce(BinaryOperator accumulator) {
    return OptionalConversions.convert(wrappedValue.reduce($r8$wrapper$java$util$function$BinaryOperator$_V_WRP.convert(accumulator)));
  }

  @Override
  public BaseStream sequential() {
    return $r8$wrapper$java$util$stream$BaseStream$_WRP.convert(wrappedValue.sequential());
  }

  @Override
  public Stream skip(long count) {
    return $r8$wrapper$java$util$stream$Stream$_WRP.convert(wrappedValue.skip(count));
  }

  @Override
  public Stream sorted() {
    return $r8$wrapper$java$util$stream$Stream$_WRP.convert(wrappedValue.sorted());
  }

  @Override
  public Stream sorted(Comparator comparator) {
    return $r8$wrapper$java$util$stream$Stream$_WRP.convert(wrappedValue.sorted(comparator));
  }

  @Override
  public Spliterator spliterator() {
    // The j$ spliterator is adapted through the Spliterator wrapper so that callers receive a
    // java.util.Spliterator.
    return $r8$wrapper$java$util$Spliterator$_WRP.convert(wrappedValue.spliterator());
  }

  @Override
  public Object[] toArray() {
    return wrappedValue.toArray();
  }

  @Override
  public Object[] toArray(IntFunction generator) {
    // Only the generator is adapted; the array that the j$ stream produces with it is returned
    // directly.
    return wrappedValue.toArray($r8$wrapper$java$util$function$IntFunction$_V_WRP.convert(generator));
  }

  @Override
  public BaseStream unordered() {
    return $r8$wrapper$java$util$stream$BaseStream$_WRP.convert(wrappedValue.unordered());
  }
}
