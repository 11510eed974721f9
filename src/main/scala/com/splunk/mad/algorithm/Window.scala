/*
 * Keeps the most recent values of a stream in a fixed-size ring buffer. Window.create returns a
 * ZeroWindow for size 0, which ignores every add, and otherwise a FullWindow, or a
 * FullWindowCounting when a count predicate is given. createReplacing wraps either one in a
 * PaddingWindow, which swaps rejected values before storing them. Once full, each buffer
 * overwrites its oldest slot, and get returns the contents oldest first.
 */
package com.splunk.mad.algorithm

import scala.reflect.ClassTag

object Window {

  def create[T](size: Int, count: T => Boolean)(implicit m: ClassTag[T]): Window[T] = {
    size match {
      case 0 => new ZeroWindow
      case s => new FullWindowCounting(new Array[T](s), count)
    }
  }

  def create[T](size: Int)(implicit m: ClassTag[T]): Window[T] = {
    size match {
      case 0 => new ZeroWindow
      case s => new FullWindow(new Array[T](s))
    }
  }

  def createReplacing[T](size: Int, padding:T, replace: T => Boolean)(implicit m: ClassTag[T]): Window[T] = {
    new PaddingWindow(padding, replace, Window.create[T](size))
  }

  def createReplacing[T](size: Int, padding:T, replace: T => Boolean, count: T => Boolean)(implicit m: ClassTag[T]): Window[T] = {
    new PaddingWindow(padding, replace, Window.create(size, count))
  }

}

sealed trait Window[T] {
  def add(t: T)(implicit m: ClassTag[T])
  def get()(implicit m: ClassTag[T]): Array[T]
  def inplaceMap(f: T => T)
  def count: Int
  def length: Int
  def isLoopedOnce: Boolean
}

class ZeroWindow[T] private[algorithm] () extends Window[T]{
  override def add(t: T)(implicit m: ClassTag[T]) {}
  override def get()(implicit m: ClassTag[T]) = Array.empty[T]
  override def inplaceMap(f: T => T) {}
  override def count = 0
  override def length = 0
  override def isLoopedOnce = false
}

// Values for which replace holds are substituted by the last value that was kept.
class PaddingWindow[T] private[algorithm] (var padding: T, replace: T => Boolean, window: Window[T]) extends Window[T] {

  /**
   * A value for which replace holds is stored as the last kept value, or as the initial padding if
   * none was kept yet; for example, adding 5 and then a replaced value stores 5, 5.
   */
  override def add(t: T)(implicit m: ClassTag[T]) {
    if(!replace(t)) {
      padding = t

    }
    window.add(padding)
  }

  override def get()(implicit m: ClassTag[T]): Array[T] = window.get

  override def count: Int = window.count

  override def length: Int = window.length

  override def inplaceMap(f: T => T) = window.inplaceMap(f)

  override def isLoopedOnce: Boolean = window.isLoopedOnce
}

class FullWindow[T] private[algorithm] (buffer: Array[T]) extends Window[T]{
  var loopedOnce = false
  var index = 0

  override def inplaceMap(f: T => T) {
    // Before the first wrap, only slots 0 until index hold added values.
    val range = if (loopedOnce) {buffer.indices} else 0 until index

    for (i <- range) {
      buffer(i) = f(buffer(i))
    }
  }

  override def length = if (!loopedOnce) index else buffer.length

  /**
   * The plain window tracks no predicate, so its count stays 0.
   */
  override def count = 0

  override def add(t: T)(implicit m: ClassTag[T]) {
    buffer(index) = t
    index += 1
    if (!loopedOnce && index == buffer.length) loopedOnce = true
    // After wrapping, index points at the oldest stored value, which is the next slot to be
    // overwritten.
    index = index % buffer.length
  }

  override def get()(implicit m: ClassTag[T]): Array[T] = {
    if (loopedOnce) {
      if (index == 0) {
        // length is buffer.length
        buffer.clone()
      } else {
        // With length 4 and index 1, the buffer is [e,b,c,d]; copying b,c,d and then e returns the
        // values oldest first.
        val returnArray = new Array[T](buffer.length)
        System.arraycopy(buffer, index, returnArray, 0, buffer.length - index)
        System.arraycopy(buffer, 0, returnArray, buffer.length - index, index)
        returnArray
      }
    } else {
      val returnArray = new Array[T](index)
      System.arraycopy(buffer, 0, returnArray, 0, index)
      returnArray
    }
  }

  def isLoopedOnce: Boolean = loopedOnce
}

class FullWindowCounting[T] private[algorithm] (buffer: Array[T], countF: T => Boolean) extends FullWindow[T](buffer) {
  var counted: Int = 0

  override def count: Int = counted

  override def add(t: T)(implicit m: ClassTag[T]) {
    // Once looped, the slot at index holds the value about to be overwritten, so its count is
    // removed to keep counted equal to the stored values that satisfy countF.
    if (loopedOnce && countF(buffer(index))) {
      counted -= 1
    }
    if (countF(t)) {
      counted += 1
    }
    buffer(index) = t
    index += 1
    if (!loopedOnce && index == buffer.length) loopedOnce = true
    index = index % buffer.length
  }
}
