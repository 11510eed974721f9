/*
 * Declares backfilling over a start–end range, handing record batches to a dispatch callback.
 */
package com.splunk.mad

import java.util.{Map => JMap}

import com.typesafe.scalalogging.Logger

trait Backfiller {
  def backfill(backfillInfo: BackfillInfo, start: Long, end: Long)
              (dispatch: (Vector[JMap[String, String]]) => Unit)(implicit log: Logger)
}
