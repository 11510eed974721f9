/*
 * Unit checks of pieces used by the algorithm instances, each traced with small numbers. They
 * cover splitting backfill timestamps into continuous index ranges, the trending alert's
 * accumulated score, the restart of RTCalculator when its median leaves the bins, and how bounded
 * and unbounded SignalBuffers fill gaps and enforce their capacity.
 */
package com.splunk.mad

import com.splunk.mad.algorithm.{RTCalculator, TrendingAlert}
import com.splunk.mad.algorithm.state.AlertState
import org.junit.Assert._
import org.junit.Test

import scala.collection.immutable.Queue

class AlgorithmRulesTest {

  @Test def timestampsSplitIntoContinuousIntervals(): Unit = {
    // Ranges are inclusive index pairs at a step of 10: 10 and 20 are continuous (0 to 1), the
    // jump to 40 starts 40, 50, 60 (2 to 4), and 80 stands alone (5 to 5).
    assertEquals(Queue((0, 1), (2, 4), (5, 5)), Instance.indexBackfillData(Array(10L, 20, 40, 50, 60, 80), 10))
    // A repeated timestamp is not continuous with itself, so each copy gets its own range.
    assertEquals(Queue((0, 0), (1, 1)), Instance.indexBackfillData(Array(10L, 10), 10))
    assertEquals(Queue.empty, Instance.indexBackfillData(Array.empty[Long], 10))
  }

  @Test def alertsNeedTheAccumulatedScoreAboveNaccumThresholds(): Unit = {
    // With Naccum 2 the limit is 2 × 0.2 = 0.4; the first 0.3 accumulates without alerting, and
    // the second brings the sum to 0.6, which alerts.
    val (first, state) = TrendingAlert.alert(0.3, 0.2, AlertState(), 2)
    assertFalse(first)
    val (second, accumulated) = TrendingAlert.alert(0.3, 0.2, state, 2)
    assertTrue(second)
    assertEquals(0.6, accumulated.accum, 1e-9)
    // A score below the threshold resets the accumulated sum to zero, and so does a NaN score.
    assertEquals(0.0, TrendingAlert.alert(0.1, 0.2, accumulated, 2)._2.accum, 0)
    assertEquals(0.0, TrendingAlert.alert(Double.NaN, 0.2, accumulated, 2)._2.accum, 0)
  }

  @Test def aMedianOutsideTheBinsStartsTheCalculatorAfresh(): Unit = {
    val calculator = RTCalculator(10, 5)
    calculator.add(Array(0.0, 1, 2, 3, 4, -10, -10, -10))
    // The trailing -10 values lie far below the first five values, and the median is NaN after
    // this batch.
    assertTrue(calculator.getConstants.median.isNaN)
    // The bins now span 10.2 to 12.8, and the three values after the warm-up fall in the fifth.
    calculator.add(Array(10.0, 11, 12, 13, 14, 11.4, 11.4, 11.4))
    assertEquals(11.37, calculator.getConstants.median, 0.01)
  }

  @Test def signalBuffersFillGapsAndKeepTheirCapacity(): Unit = {
    val batch = SignalBuffer.createUnbounded(UnboundedConfig(10, 5, Array(20L)))
    batch.addData(BufferInput(Array(1.0, 2.0), 100))
    // Nothing arrives for 120, so the buffer emits a row there whose value is NaN.
    batch.addData(BufferInput(Array(4.0), 130))
    val outputs = Iterator.continually(batch.getData).takeWhile(_.nonEmpty).flatten.toVector
    assertEquals(Vector(100L, 110, 120, 130), outputs.map(_.timestamp))
    assertTrue(outputs(2).data(0).isNaN)
    // The output at 130 holds 2.0 at index 20, which is the input given at 110.
    assertEquals(2.0, outputs(3).data(20), 0)
    // Six values exceed the per-input maximum of 5 that was set in the config.
    try { batch.addData(BufferInput(Array.fill(6)(1.0), 140)); fail() }
    catch { case e: RuntimeException => assertTrue(e.getMessage.contains("maximum allowable is 5")) }

    val realtime = SignalBuffer.createBounded(BoundedConfig(10, 4, Array.empty))
    realtime.addData(BufferInput(Array(1.0), 100))
    // The bounded buffer does not continue until backfill is reported finished.
    assertFalse(realtime.canContinue)
    realtime.backFillFinished(true)
    realtime.addData(BufferInput(Array(3.0), 120))
    assertEquals(Seq(1.0, Double.NaN, 3.0).map(_.toString),
      Iterator.continually(realtime.getData).takeWhile(_.nonEmpty).map(_.get.data(0).toString).toVector)
    // With room for four steps of 10, a jump from 120 to 170 is beyond the buffer.
    try { realtime.addData(BufferInput(Array(5.0), 170)); fail() }
    catch { case e: RuntimeException => assertTrue(e.getMessage.startsWith("Input data exceeds the buffer capacity")) }
  }
}
