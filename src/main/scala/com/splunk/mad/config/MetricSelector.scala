/*
 * Selects metric records held as string-keyed maps and gathers their values over time. A
 * selector's accept admits a record only when the value field (and, for the multivariate case, the
 * group_by field) is present and every filter matches exactly. newq then gives a fresh accumulator
 * whose add parses the value to a Double, with unparsable text becoming NaN, and queues it with
 * its timestamp. toDataMsg packs the queued points into UniVariateData or, keyed by group,
 * MultiVariateData.
 */
package com.splunk.mad.config

import java.util

import com.splunk.mad.MadTypes._
import com.splunk.mad._

sealed trait MetricSelector {

  /**
   * Element type that processData yields: a bare Raw for the univariate case, an (EntityId, Raw)
   * pair for the multivariate case.
   */
  type OT

  def value_key: String

  def accept(record: util.Map[String, String]): Boolean

  def getFilters: Map[String, String]

  def getRequiredFields: Set[String]

  def backfillPredicates: Set[BackfillPredicate]

  /**
   * Accumulator nested in the selector, so implementations read that selector's value_key and OT.
   */
  trait MetricDataTmp {


    def add(time: Long, record: util.Map[String, String]): Unit

    def toDataMsg: MetricData

    def processData(record: util.Map[String, String]): Option[OT]

  }

  def newq: MetricDataTmp
}

case class UniVariateMetricSelector(filters: Map[String, String],
                                    override val value_key: String,
                                    spl_filter: Option[String] = None)
  extends MetricSelector {

  type OT = Raw

  def newq = new UniVariateDataTmp

  /**
   * A given spl_filter replaces the filters entirely; for example, Map("host" -> "a") with no
   * spl_filter gives Set(KV("host", "a")).
   */
  override def backfillPredicates: Set[BackfillPredicate] = spl_filter match {
    case Some(s) => Set(SPLPredicate(s))
    case None => filters.map({ case (k, v) => KV(k, v) }).toSet
  }

  /**
   * A filter field missing from the record yields null, which never equals the filter value, so
   * the record is rejected. With no filters, any record holding value_key passes.
   */
  final def accept(record: util.Map[String, String]): Boolean = {
    if (record.get(value_key) != null) {
      var i = 0
      var forall = true
      while (i < filterLength && forall) {
        if (!filterValues(i).equals(record.get(filterNames(i)))) {
          forall = false
        }
        i += 1
      }
      if (forall) return true
    }
    false
  }

  def getFilters: Map[String, String] = filters

  def getRequiredFields: Set[String] = filters.keySet ++ Set(value_key)

  // filters split into parallel name/value arrays for the accept loop
  val (filterNames, filterValues) = {
    val aoft = filters.toArray
    val fN = new Array[String](aoft.length)
    val fV = new Array[String](aoft.length)
    for (i <- aoft.indices) {
      fN(i) = aoft(i)._1
      fV(i) = aoft(i)._2
    }
    (fN, fV)
  }

  val filterLength = filterNames.length

  class UniVariateDataTmp extends MetricDataTmp {
    /**
     * The immutable queue is reassigned on each add, keeping arrival order.
     */
    private var msgQ = scala.collection.immutable.Queue.empty[(Long, Double)]

    def processData(record: util.Map[String, String]): Option[OT] = {
      val value = record.get(value_key)
      if (value == null) {
        return None
      }
      try {
        Some(value.toDouble)
      } catch {
        // Bad text is kept as NaN rather than dropped: "3.5" gives 3.5, "abc" gives NaN.
        case e: NumberFormatException => Some(Double.NaN)
      }
    }

    def add(time: Long, record: util.Map[String, String]) = {
      processData(record).foreach { value => msgQ = msgQ.enqueue(time -> value) }
    }

    /**
     * The queue is not cleared, so each call includes every point added so far.
     */
    def toDataMsg = UniVariateData(msgQ.toArray)
  }

}

case class MultiVariateMetricSelector(filters: Map[String, String],
                                      override val value_key: String,
                                      spl_filter: Option[String] = None, group_by: String)
  extends
    MetricSelector {


  type OT = (EntityId, Raw)

  def newq : MultiVariateDataTmp = new MultiVariateDataTmp

  override def backfillPredicates: Set[BackfillPredicate] = spl_filter match {
    case Some(s) => Set(SPLPredicate(s))
    case None => filters.map({ case (k, v) => KV(k, v) }).toSet
  }

  final def accept(record: util.Map[String, String]): Boolean = {
    // Both the group field and the value field must be present before filters are checked.
    if ((record.get(group_by) != null) && (record.get(value_key) != null)) {
      var i = 0
      var forall = true
      while (i < filterLength && forall) {
        if (!filterValues(i).equals(record.get(filterNames(i)))) {
          forall = false
        }
        i = i + 1
      }
      if (forall) return true
    }
    false
  }

  def getFilters: Map[String, String] = filters

  def getRequiredFields: Set[String] = filters.keySet ++ Set(value_key, group_by)

  // filters split into parallel name/value arrays for the accept loop
  val (filterNames, filterValues) = {
    val aoft = filters.toArray
    val fN = new Array[String](aoft.length)
    val fV = new Array[String](aoft.length)
    for (i <- aoft.indices) {
      fN(i) = aoft(i)._1
      fV(i) = aoft(i)._2
    }
    (fN, fV)
  }

  val filterLength = filterNames.length

  class MultiVariateDataTmp extends MetricDataTmp {

    private val msgQ: scala.collection.mutable.Map[EntityId, scala.collection.immutable.Queue[(Timestamp, Raw)]] =
      scala.collection.mutable.Map.empty[EntityId, scala.collection.immutable.Queue[(Timestamp, Raw)]]

    override def processData(record: util.Map[String, String]): Option[OT] = {
      val value = record.get(value_key)
      val group = record.get(group_by)
      if (value == null || group == null) {
        return None
      }
      try {
        Some((group, value.toDouble))
      } catch {
        case e: NumberFormatException => Some((group, Double.NaN))
      }
    }

    def add(time: Long, record: util.Map[String, String]) = {
      processData(record).foreach { case (e, v) =>
        // The first point for an entity starts its queue; adding (t1, "a", 1) then (t2, "a", 2)
        // yields "a" -> Queue((t1, 1.0), (t2, 2.0)).
        if (!msgQ.contains(e)) {
          msgQ(e) = scala.collection.immutable.Queue((time, v))
        } else {
          val q = msgQ(e)
          msgQ(e) = q.enqueue((time, v))
        }
      }
    }

    /**
     * toMap yields an immutable map, so points added later do not appear in an earlier message.
     */
    def toDataMsg = MultiVariateData(msgQ.toMap)
  }
}
