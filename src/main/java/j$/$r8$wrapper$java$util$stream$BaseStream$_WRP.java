/*
 * Presents a j$.util.stream.BaseStream as a java.util.stream.BaseStream. close, isParallel and
 * iterator forward directly, while onClose, parallel, sequential and unordered pass the j$ stream
 * they get back through convert again, so the caller keeps seeing the java.util type. spliterator
 * routes its result through the Spliterator wrapper's convert.
 */
package j$;

import java.util.Iterator;
import java.util.Spliterator;
import java.util.stream.BaseStream;

public final class $r8$wrapper$java$util$stream$BaseStream$_WRP implements BaseStream {
  final j$.util.stream.BaseStream wrappedValue;

  private $r8$wrapper$java$util$stream$BaseStream$_WRP(j$.util.stream.BaseStream wrappedValue) {
    this.wrappedValue = wrappedValue;
  }

  /**
   * Null input gives null, so a null result from a forwarded call stays null instead of becoming
   * an adapter around null.
   */
  public static BaseStream convert(j$.util.stream.BaseStream wrappedValue) {
    return wrappedValue == null ? null : new $r8$wrapper$java$util$stream$BaseStream$_WRP(wrappedValue);
  }

  @Override
  public void close() {
    wrappedValue.close();
  }

  @Override
  public boolean isParallel() {
    return wrappedValue.isParallel();
  }

  @Override
  public Iterator iterator() {
    return wrappedValue.iterator();
  }

  @Override
  public BaseStream onClose(Runnable closeHandler) {
    return $r8$wrapper$java$util$stream$BaseStream$_WRP.convert(wrappedValue.onClose(closeHandler));
  }

  @Override
  public BaseStream parallel() {
    return $r8$wrapper$java$util$stream$BaseStream$_WRP.convert(wrappedValue.parallel());
  }

  @Override
  public BaseStream sequential() {
    return $r8$wrapper$java$util$stream$BaseStream$_WRP.convert(wrappedValue.sequential());
  }

  @Override
  public Spliterator spliterator() {
    return $r8$wrapper$java$util$Spliterator$_WRP.convert(wrappedValue.spliterator());
  }

  @Override
  public BaseStream unordered() {
    return $r8$wrapper$java$util$stream$BaseStream$_WRP.convert(wrappedValue.unordered());
  }
}
