/*
 * Wraps one accumulated Double; the no-argument factory starts it at 0.0.
 */
package com.splunk.mad.algorithm.state

object AlertState {
  def apply() = new AlertState(0.0)
  def apply(accum:Double) = new AlertState(accum)
}

class AlertState(val accum: Double)
