package com.splunk.mad.algorithm

import scala.concurrent.duration.Duration

object MathUtils {

  /**
    * Utility function that turns object specified by user into time interval. Example : "3 minutes", "30 seconds",
    * "4 days". The duration is converted to milliseconds and divided by the given resolution.
    *
    * @param stringTime , String of time human readable form.
    * @param resolutionMilliSec , length of one result unit in milliseconds
    * @return Time in units of resolutionMilliSec
    */
  def time2int(stringTime: String, resolutionMilliSec: Double): Int = {
    val templateTime = "(\\d*)\\s*(.*)".r
    // An empty number part, such as "minutes", makes toInt throw, and an unknown unit makes
    // Duration throw.
    val templateTime(len, unit) = stringTime // value, unit
    // For example, "3 minutes" with a resolution of 60000 gives 180000 / 60000 = 3.
    val durationTime = Duration(len.toInt, unit)
    (durationTime.toMillis / resolutionMilliSec).toInt
  }

  def rollingMedian(seq: Array[Double], winSz: Int): Array[Double] = {
    val out = new Array[Double](seq.length)
    val window = Window.create[Double](winSz)
    for(i <- seq.indices) {
      window.add(seq(i))
      out(i) = MathUtils.median(window.get)
    }
    out
  }

  // put useful functions to scala classes using implicit class so that fewer lines of functional code.
  implicit class addStuffToVectors(val xs: Vector[Double]) extends AnyVal {

    // return vector composed of elements that are not NaN
    def noNans: Vector[Double] = xs.filter { x => !x.isNaN }

    // check if all the element of two vectors are equal even though they have NaNs in them
    // return false if one of the elements is not equal to other vector's corresponding element
    def equalWithNans(other: Vector[Double]): Boolean = {
      // zip stops at the shorter vector, so only the common prefix is compared.
      xs.zip(other).forall { x =>
        (x._1.isNaN && x._2.isNaN) || x._1 == x._2
      }
    }


  }

  implicit class addStuffToArrays(val xs: Array[Double]) extends AnyVal {
    def noNans: Array[Double] = {

      // The first pass counts the non-NaN values so the result array is sized exactly.
      var size = 0
      for (i <- 0 until xs.length) {
        if (!xs(i).isNaN) {
          size += 1
        }
      }
      var current = 0;
      val newArray = new Array[Double](size)
      for (i <- 0 until xs.length) {
        if (!xs(i).isNaN) {
          newArray(current) = xs(i)
          current += 1
        }
      }
      newArray
    }
  }

  /**
    * This function is desinged to find k-th *zero-based* smallest number in an array.
    * The input array is partially reordered in place.
    *
    * @param a : input array
    * @param n , array length
    * @param k : k-th element where k is zero-based
    * @return : k-th element in an array
    */
  def kSmallest(a: Array[Double], n: Int, k: Int): Double = {

    // these are for swaps
    var i = 0
    var j = 0
    var l = 0
    var m = n - 1
    var temp: Double = 0.0

    var x: Double = 0.0

    // Quickselect: each pass partitions a(l..m) around the pivot a(k), then narrows l or m to the
    // side holding k until only k remains. It expects 0 <= k < n <= a.length and no NaNs, because
    // NaN comparisons are always false.
    while (l < m) {
      x = a(k)
      i = l
      j = m
      while (i <= j) {
        while (a(i) < x) {
          i += 1
        }
        while (a(j) > x) {
          j -= 1
        }
        if (i <= j) {
          {
            temp = a(i)
            a(i) = a(j)
            a(j) = temp
            i += 1

            j -= 1
          }
        }
      }
      if (j < k) l = i
      if (k < i) m = j
    }
    a(k)
  }

  def quadraticWeights(len: Int): Array[Double] = {
    val result = new Array[Double](len)

    var i = 0
    while (i < len) {
      // The weights rise from 0 to 1. For len = 5 they are 0, 0.0625, 0.25, 0.5625, 1. For len = 1
      // the result is 0/0 = NaN.
      result(i) = Math.pow(i / (len - 1.0), 2)
      i += 1
    }

    result
  }

  /**
    * Calculates the median of the data.
    * @param r : array for which we calculate the median, skipping all NaN values
    * @return
    */
  def median(r: Array[Double]): Double = {

    var count = 0
    for (i <- r.indices) {
      if (!r(i).isNaN) {
        count += 1
      }
    }
    if (count == 0) {
      Double.NaN
    } else {
      // remove NAs if they exist. if no NAs are removed then this returns an exact clone of r
      val rNoNA: Array[Double] =
      if (count == r.length) {
        // kSmallest reorders its input in place, so working on a copy leaves the caller's array
        // untouched.
        r.clone
      } else {
        val newArray = new Array[Double](count)
        var naIndex = 0
        for (i <- r.indices) {
          val value = r(i)
          if (!value.isNaN) {
            newArray(naIndex) = value
            naIndex += 1
          }
        }
        newArray
      }

      // compute just the middle element of the array if it is odd
      // otherwise compute the average of the two middle elements
      val len = rNoNA.length
      if (len == 0) {
        Double.NaN
      } else if ((len % 2) != 0) {
        kSmallest(rNoNA, len, len / 2)
      } else {
        (kSmallest(rNoNA, len, len / 2) + kSmallest(rNoNA, len, (len / 2) - 1)) / 2.0
      }
    }
  }

  /**
    * Median absolute deviation
    *
    * @param r : array for which we calculate mad with
    * @return
    */
  def mad(r: Array[Double]): Double = {
    // 1.4826 makes mad a consistent estimator for standard deviation
    val medianVal = median(r)
    val diffAbs = new Array[Double](r.length)
    var i = 0
    while (i < r.length) {
      if (!r(i).isNaN) {
        diffAbs(i) = math.abs(r(i) - medianVal)
      } else {
        diffAbs(i) = Double.NaN
      }
      i += 1
    }

    // NaN positions stay NaN so median skips them. For example, r = [1,2,3,4,100] has median 3,
    // deviations [2,1,0,1,97], their median 1, and the result 1.4826.
    median(diffAbs) * 1.4826
  }

  def mean(v: Array[Double]): Double = {
    var sum = 0.0
    //could also implement this using m += (x - m) / n but it might be slower?
    var len = 0.0
    for (i <- v.indices) {
      val d = v(i)
      if (!d.isNaN) {
        sum += d
        len += 1.0
      }
    }
    if (len == 0) Double.NaN else sum / len
  }

  def variance(v: Array[Double]): Double = {
    val mu = mean(v)
    var sumSquared = 0.0
    //could also implement this using m += (x - m) / n but it might be slower?
    var len = 0.0
    for (i <- v.indices) {
      val d = v(i)
      if (!d.isNaN) {
        sumSquared += (d - mu) * (d - mu)
        len += 1.0
      }
    }
    if (len == 0) {
      Double.NaN
    } else if (len == 1) {
      0
    } else {
      sumSquared / (len - 1)
    }
  }

  /**
    * This function performs difference operation on array with given lag.
    *
    * @param arr : Input array
    * @param lag : Time lag at which the value is differenced
    * @return
    */
  def diffVec(arr: Array[Double], lag: Int): Array[Double] = {
    // For example, [1,4,9] with lag 1 gives [3,5].
    if (arr.length <= lag) {
      sys.error(s"Can not perform diffVector, Input array length is ${arr.length} and it needs to be bigger than $lag + 1 ")
    }
    val result = new Array[Double](arr.length - lag)
    for (i <- 0 until arr.length - lag) {
      result(i) = Double.NaN
    }
    for (i <- result.indices) {
      result(i) = arr(i + lag) - arr(i)
    }
    result
  }

  /** Take two arrays and operate some function on all the elements of the arrays.
    *
    **/
  def pair(arr1: Array[Double], arr2: Array[Double], fun: (Double, Double) => Double): Array[Double] = {
    // The result has arr1's length, so a shorter arr2 throws an index error.
    val result = new Array[Double](arr1.length)

    // Initialize all the element of the array with NaN.
    for (i <- 0 until arr1.length) {
      result(i) = Double.NaN
    }

    for (i <- arr1.indices) {
      result(i) = fun(arr1(i), arr2(i))
    }
    result
  }

}
