/*
 * Time-indexed buffers hold samples of a signal at a fixed resolution and replay them one step at
 * a time, each step with look-back values for configured periods. Writers call addData, and
 * readers loop on canContinue and getData, or jump ahead with fastForward and skipToValidNumber.
 * Positions that were never written hold NaN. UnboundedSignalBuffer keeps one linear array that is
 * reallocated to grow, up to maxLength. BoundedSignalBuffer reuses a fixed circular array, tracks
 * a write cursor and a read cursor, and serves reads only after backFillFinished(true).
 */
package com.splunk.mad

import java.text.SimpleDateFormat

import com.splunk.mad.MadTypes.{Raw, Timestamp}
import com.splunk.mad.util.Util
import com.typesafe.scalalogging.Logger
import org.slf4j.LoggerFactory

import scala.collection.mutable

object SignalBuffer {
  /**
   * Used only to format timestamps in the error messages below.
   */
  val dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS Z")

  def createBounded(config: BoundedConfig): BoundedSignalBuffer = {
    // Every slot starts as NaN, so any slot not yet written reads as missing data; both cursors
    // start as None until the first addData or moveAlgoCursor.
    val bufferArray: Array[Raw] = new Array[Raw](config.bufferLength)
    (0 until config.bufferLength).foreach(bufferArray(_) = Double.NaN)
    new BoundedSignalBuffer(config, bufferArray, None, None, false, false)
  }

  def createBounded(config: BoundedConfig, preserveHistory: Boolean): BoundedSignalBuffer = {
    val bufferArray: Array[Raw] = new Array[Raw](config.bufferLength)
    (0 until config.bufferLength).foreach(bufferArray(_) = Double.NaN)
    new BoundedSignalBuffer(config, bufferArray, None, None, false, preserveHistory)
  }

  def createUnbounded(config: UnboundedConfig): UnboundedSignalBuffer = {
    new UnboundedSignalBuffer(config)
  }
}

case class BoundedConfig(resolution: Long, bufferLength: Int, periods: Array[Long])

case class UnboundedConfig(resolution: Long, maxLength: Int, periods: Array[Long])

case class TimestampAndIndex(timestamp: Long, index: Int)

case class BufferInput(data: Array[Raw], startTimeStamp: Timestamp)

object BufferInput{
  /**
   * A one-sample NaN input is used to move a buffer's write position to a timestamp without
   * supplying real data.
   */
  def empty(timestamp: Timestamp) = BufferInput(Array(Double.NaN),timestamp)
}

/**
 * Keys are periods, and key 0 holds the value at the output timestamp itself; each other key holds
 * the value that many time units earlier.
 */
case class BufferOutput(data: Map[Timestamp, Raw], timestamp: Timestamp)

object BufferOutput {
  def empty(timestamp: Timestamp) = BufferOutput(Map(0L->Double.NaN), timestamp)
}

sealed trait RTSignalBuffer extends SignalBuffer {
  def backFillFinished(finished: Boolean)

  def isBackFillFinished(): Boolean

  def moveAlgoCursor(moveToTS: Long)
}

sealed trait BatchSignalBuffer extends SignalBuffer

sealed trait SignalBuffer {

  def addData(input: BufferInput)

  def getData: Option[BufferOutput]

  def canContinue: Boolean

  def getTheNextAvailableTimestamp: Option[Timestamp]

  def fastForward(timestamp: Timestamp): Option[BufferOutput]

  ///WARNING: this exposes some internal implementation (that we are using NaN's)
  def skipToValidNumber(): Boolean

  private[mad] def getBufferCopy: Array[Raw]
}

/**
 * startTS is the timestamp of buffer(0), and algoTS is the next timestamp getData will return, so
 * index = (ts - startTS) / resolution.
 */
case class Anchor(startTS: Timestamp, algoTS: Timestamp)

class UnboundedSignalBuffer private[mad](config: UnboundedConfig) extends BatchSignalBuffer {
  private var anchor: Option[Anchor] = None
  val log = Logger(LoggerFactory.getLogger("UnboundedSignalBuffer"))
  private var buffer: Array[Raw] = Array.empty[Raw]
  /**
   * Largest look-back, or 0 without periods; it decides how much older data a reallocation keeps
   * and when fastForward may discard everything.
   */
  private val maxPeriod = config.periods.reduceOption(_ max _).getOrElse(0L)

  override def toString() = {
    s"{anchor: ${anchor}, ${buffer.toList}}"
  }

  override def addData(input: BufferInput): Unit = {
    val snappedInput = Util.timeSnap(input.startTimeStamp, config.resolution)
    // A new array is needed on the first call, when the input starts before buffer(0), or when its
    // last sample lies past the buffer's last timestamp; otherwise the input is overwritten in
    // place.
    val newBufferNeeded = anchor.map(anchor => {
      val firstTimestampNewBuffer = anchor.startTS > snappedInput
      val resultsInExtensionOfTheBuffer = snappedInput + input.data.length * config.resolution > anchor.startTS + buffer.length * config.resolution
      firstTimestampNewBuffer || resultsInExtensionOfTheBuffer
    }).getOrElse(true)
    if (newBufferNeeded) {
      // Old data from algoTS - maxPeriod onward (clamped to buffer(0)) is kept, so getData can
      // still look back maxPeriod from the cursor.
      val toKeep = anchor.flatMap(anchor => {
        val neededStart = anchor.algoTS - maxPeriod
        val leftTS = neededStart max anchor.startTS
        val leftI = ((leftTS - anchor.startTS) / config.resolution).toInt
        val algoIndex: Int = ((anchor.algoTS - anchor.startTS) / config.resolution).toInt

        if (leftI < algoIndex + buffer.length) {
          // When the look-back reaches before buffer(0) and the input begins earlier, the new left
          // edge moves back to max(neededStart, snappedInput), so that history can be filled from
          // the input.
          val extendHistory = (maxPeriod > 0) && (neededStart < leftTS) && (snappedInput < leftTS)
          val availableHistory = if (extendHistory) Some(neededStart max snappedInput) else None
          Some(((TimestampAndIndex(leftTS, leftI), TimestampAndIndex(leftTS + (buffer.length - 1 - leftI) * config.resolution, buffer.length - 1)), availableHistory))
        } else None
      })

      // Example: resolution 10, buffer 100..140, algoTS 130, maxPeriod 20, input of two samples at
      // 150. The kept range is 110..140 and the right edge is 160, so the new size is 6.
      val (leftTS, rightTS) = toKeep.map({
        case ((tkl, tkr), availableHistory) =>
          (availableHistory.getOrElse(tkl.timestamp),
            tkr.timestamp max (snappedInput + config.resolution * (input.data.length - 1)))
      }).getOrElse((snappedInput, snappedInput + config.resolution * (input.data.length - 1)))
      val newSize: Long = (rightTS - leftTS) / config.resolution + 1
      // The new span is checked against maxLength before allocation; on an oversize span this
      // throws and leaves the buffer and anchor untouched.
      if (newSize > config.maxLength) {
        sys.error(s"Can not create buffer. The needed capacity is ${newSize} but the maximum allowable is ${config.maxLength}")
      } else {
        val newBuffer = new Array[Raw](newSize.toInt)
        //initialize to Nan
        (0 until newSize.toInt).foreach { newBuffer(_) = Double.NaN }

        //copy old stuff
        toKeep.foreach(keep => {
          val ((start, end), _) = keep
          // In the example above, the kept slots 1..4 (110..140) land at index 0.
          val destPos = (start.timestamp - leftTS) / config.resolution
          //drop everything before leftTS
          System.arraycopy(buffer, start.index, newBuffer, destPos.toInt, end.index - start.index + 1)
        })
        //copy the new stuff
        val destPos: Long = if (snappedInput < leftTS) 0 else (snappedInput - leftTS) / config.resolution
        val startPos: Long = if (leftTS < snappedInput) 0 else (leftTS - snappedInput) / config.resolution
        if (input.data.length > startPos)
          System.arraycopy(input.data, startPos.toInt, newBuffer, destPos.toInt, input.data.length - startPos.toInt)
        buffer = newBuffer
        // The read position survives reallocation; only the first buffer starts reading at its own
        // left edge.
        anchor = Some(Anchor(leftTS, anchor.map(_.algoTS).getOrElse(leftTS)))
      }
    } else {
      //figure out start offset
      val destPos = anchor.map(anchor => (snappedInput - anchor.startTS) / config.resolution).getOrElse(0L)
      System.arraycopy(input.data, 0, buffer, destPos.toInt, input.data.length)
    }
  }

  override def getData: Option[BufferOutput] = {
    anchor.flatMap(anchor => {
      // A read is possible only while algoTS is inside the buffer; each call returns one step and
      // advances algoTS by one resolution.
      if (anchor.algoTS < anchor.startTS + buffer.length * config.resolution) {
        val output: Map[Timestamp, Raw] = (config.periods.flatMap(period => {
          val targetTS = anchor.algoTS - period
          // Look-back targets before buffer(0) yield NaN, while targets not aligned to the
          // resolution are left out of the map entirely.
          if (targetTS >= anchor.startTS) {
            if (targetTS % config.resolution == 0) {
              val index = ((targetTS - anchor.startTS) / config.resolution).toInt
              Some(period -> buffer(index))
            } else None
          } else Some(period -> Double.NaN)
        }).toMap) + (0L -> buffer(((anchor.algoTS - anchor.startTS) / config.resolution).toInt))

        this.anchor = Some(Anchor(anchor.startTS, anchor.algoTS + config.resolution))

        Some(BufferOutput(output, anchor.algoTS))
      } else None
    })
  }

  override def getTheNextAvailableTimestamp: Option[Timestamp] = if (!canContinue) None else anchor.map(_.algoTS)

  /**
   * Moves algoTS to the first non-NaN slot at or after it and returns true, or parks it just past
   * the buffer end and returns false.
   */
  override def skipToValidNumber(): Boolean = {
    anchor.map(anchor => {
      var current = anchor.algoTS
      var break = false
      while (!break && current < anchor.startTS + buffer.length * config.resolution) {
        val index = ((current - anchor.startTS) / config.resolution).toInt
        if (buffer(index).isNaN) {
          current = current + config.resolution
        } else {
          break = true
        }
      }
      this.anchor = Some(Anchor(anchor.startTS, current))
      break
    }).getOrElse(false)
  }

  override def fastForward(timestamp: Timestamp): Option[BufferOutput] = {
    val timesnapped = Util.timeSnap(timestamp, config.resolution)
    anchor.foreach(anchor => {
      // A target past the buffer end is first made addressable: if it is at least maxPeriod past
      // the end, no kept value can fall in its look-back, so everything is dropped; otherwise the
      // old data is retained for look-back.
      if (timesnapped >= anchor.startTS + buffer.length * config.resolution) {
        if (timesnapped >= anchor.startTS + buffer.length * config.resolution + maxPeriod) {
          this.buffer = Array.empty[Double]
          this.anchor = None
        }
        else
          this.anchor = Some(Anchor(anchor.startTS,
            timesnapped max (anchor.startTS + buffer.length * config.resolution)))
        // The NaN write rebuilds the buffer around the target. Example: resolution 10, buffer
        // 100..140, maxPeriod 20. fastForward(170) resets to a single slot at 170, whereas
        // fastForward(160) keeps 140 and gives 140..160.
        addData(BufferInput(Array(Double.NaN), timesnapped))
      }
    })
    anchor.flatMap(anchor => {
      // Moving backwards is refused; otherwise the cursor jumps to the target and one step is read
      // there.
      if (timesnapped < anchor.algoTS) None
      else {
        this.anchor = Some(Anchor(anchor.startTS, timesnapped))
        getData
      }
    })
  }

  override def canContinue: Boolean = {
    val hasData = anchor.map(anchor => (anchor.algoTS < anchor.startTS + buffer.length * config.resolution))
    hasData.getOrElse(false)
  }

  override private[mad] def getBufferCopy: Array[Raw] = buffer.clone()

  private[mad] def getAnchorCopy: Option[Anchor] = anchor
}

class BoundedSignalBuffer private[mad](config: BoundedConfig,
                                       buffer: Array[Raw],
                                       private var algoCursor: Option[TimestampAndIndex],
                                       private var currentTimeCursor: Option[TimestampAndIndex],
                                       private var backFillFinish: Boolean,
                                       private var preserveHistory: Boolean) extends RTSignalBuffer {
  /**
   * Largest configured period, used as a time span when preserveHistory shortens the writable
   * window and narrows moveAlgoCursor's range.
   */
  val historyIndex = if (config.periods.nonEmpty) config.periods.max else 0L

  val log = Logger(LoggerFactory.getLogger("BoundedSignalBuffer"))

  override def backFillFinished(finished: Boolean): Unit = {
    // Acts as a latch: once set to true, later calls cannot reset it.
    if (!backFillFinish) {
      backFillFinish = finished
    }
  }

  override def isBackFillFinished(): Boolean = {
    backFillFinish
  }

  override def toString() = {
    s"{algoCursor: ${algoCursor}, currentTimeCursor: ${currentTimeCursor}, backFillFinish: ${backFillFinish},${buffer.toList}}"
  }

  override private[mad] def getBufferCopy: Array[Raw] = buffer.clone()

  private[mad] def getAlgoCursorCopy = algoCursor

  private[mad] def getCTCCopy = currentTimeCursor

  private def toIndex(ts: Timestamp): Int = {
    // Maps a timestamp to its circular slot: resolution 10 and length 5 give 130 → 3, while -10
    // gives -1, which is shifted to 4.
    val unadjusted = ((ts / config.resolution) % config.bufferLength).toInt
    if (unadjusted < 0) config.bufferLength + unadjusted
    else unadjusted
  }

  override def addData(input: BufferInput): Unit = {
    val snappedInput = Util.timeSnap(input.startTimeStamp, config.resolution)

    // On the first write, both cursors default to the input's own start timestamp.
    val correctAlgoCursor = algoCursor.getOrElse(TimestampAndIndex(snappedInput, toIndex(snappedInput)))
    val correctCurrentTimeCursor = currentTimeCursor.getOrElse(TimestampAndIndex(snappedInput, toIndex(snappedInput)))

    // Samples older than bufferLength steps behind the write cursor would fall outside the
    // circular window, so they are dropped.
    val inputStartTS = snappedInput max (correctCurrentTimeCursor.timestamp - (config.bufferLength - 1) * config.resolution)
    // Writes may not run more than bufferLength - 1 steps past the read cursor, or they would
    // overwrite unread slots; with preserveHistory the limit is pulled back by historyIndex, so
    // look-back values survive too.
    val maxAllowableTS = if (preserveHistory)
      correctAlgoCursor.timestamp - historyIndex + (config.bufferLength - 1) * config.resolution
    else
      correctAlgoCursor.timestamp + (config.bufferLength - 1) * config.resolution
    val inputEndTS = snappedInput + (input.data.length - 1) * config.resolution

    if (inputEndTS > maxAllowableTS) {
      sys.error(s"Input data exceeds the buffer capacity. Last timestamp requested is ${SignalBuffer.dateFormat.format(inputEndTS)} (${inputEndTS}), maximum allowable timestamp is ${SignalBuffer.dateFormat.format(maxAllowableTS)} (${maxAllowableTS})")
    } else {
      //we do not allow gaps so we will automatically fill them with nan
      if (inputStartTS > correctCurrentTimeCursor.timestamp + config.resolution) {
        val size = ((inputStartTS - correctCurrentTimeCursor.timestamp) / config.resolution - 1).toInt
        val newArray = new Array[Raw](size)
        (0 until size).foreach(newArray(_) = Double.NaN)
        addData(BufferInput(newArray, correctCurrentTimeCursor.timestamp + config.resolution))
      }
      //is there anything left in our data
      if (inputStartTS <= inputEndTS) {

        // Timestamps that map to index 0 and index bufferLength - 1 in the lap of the circular
        // array that contains the write cursor.
        val bufferStartTS = correctCurrentTimeCursor.timestamp - (correctCurrentTimeCursor.index) * config.resolution
        val bufferEndTS = correctCurrentTimeCursor.timestamp + (config.bufferLength - 1 - correctCurrentTimeCursor.index) * config.resolution
        //figure out the intervals of the circular buffer the input is copied to
        //when the input wraps around the end of the buffer there is a second interval starting at index 0
        val ((interval1Index, interval2Index)): ((Long, Long), Option[(Long, Long)]) =
          // Example: resolution 10, length 5, write cursor (130, 3), so the lap is 100..140; input
          // 140..160 splits into slot 4 and slots 0..1, matching toIndex.
          if (inputEndTS > bufferEndTS) {
            if (inputStartTS > bufferEndTS) {
              ((
                (inputStartTS - bufferEndTS) / config.resolution - 1,
                (inputEndTS - bufferEndTS) / config.resolution - 1
                ), None)
            }
            else {
              ((
                (inputStartTS - bufferStartTS) / config.resolution,
                config.bufferLength - 1),
                Some((0,
                  (inputEndTS - bufferEndTS) / config.resolution - 1)))
            }
          } else if (inputStartTS < bufferStartTS) {
            // An input entirely before the current lap goes into the previous lap's tail slots; an
            // input that straddles the lap start splits between the tail and index 0.
            if (inputEndTS < bufferStartTS) {
              ((
                (config.bufferLength - (bufferStartTS - inputStartTS) / config.resolution),
                (config.bufferLength - (bufferStartTS - inputEndTS) / config.resolution)), None)
            } else {
              ((
                (config.bufferLength - (bufferStartTS - inputStartTS) / config.resolution),
                config.bufferLength - 1),
                Some(((
                  0,
                  (inputEndTS - bufferStartTS) / config.resolution))))
            }
          } else {
            (((inputStartTS - bufferStartTS) / config.resolution,
              (inputEndTS - bufferStartTS) / config.resolution), None)
          }

        // Counts how many leading input samples were dropped by the window clamp, so copying
        // starts at the first kept sample.
        val startCopyPositionIndex = ((inputStartTS - snappedInput) / config.resolution).toInt
        val interval1Length = (interval1Index._2 - interval1Index._1 + 1).toInt
        System.arraycopy(input.data, startCopyPositionIndex, buffer, interval1Index._1.toInt, interval1Length)
        interval2Index.foreach(interval2 => {
          val (interval2start, interval2end) = interval2
          System.arraycopy(input.data, startCopyPositionIndex + interval1Length, buffer, interval2start.toInt, (interval2end - interval2start + 1).toInt)
        })

        // The write cursor only moves forward, since overwriting older slots leaves it in place.
        val newCurrentTimeCursorTS = correctCurrentTimeCursor.timestamp max inputEndTS
        algoCursor = Some(correctAlgoCursor)
        currentTimeCursor = Some(TimestampAndIndex(newCurrentTimeCursorTS, toIndex(newCurrentTimeCursorTS)))
      }
    }
  }

  override def moveAlgoCursor(moveToTS: Long): Unit = {
    val timesnappedTS = Util.timeSnap(moveToTS, config.resolution)
    log.info("trying to move algoCursor to {}", timesnappedTS)
    // Before any data, setting the cursor also defines the write cursor; after data arrives, the
    // read cursor can move only during backfill.
    currentTimeCursor match {
      case None => {
        algoCursor = Some(TimestampAndIndex(timesnappedTS, toIndex(timesnappedTS)))
        currentTimeCursor = algoCursor
      }
      case Some(ctc) => {
        if (!backFillFinish) {
          // The lowest target is the oldest slot still in the window, raised by historyIndex when
          // history is preserved, so the look-back from the new cursor stays in the buffer.
          val leftLimit = if (preserveHistory) ctc.timestamp - (config.bufferLength - 1L) * config.resolution + historyIndex
          else ctc.timestamp - (config.bufferLength - 1L) * config.resolution
          if (leftLimit > timesnappedTS || timesnappedTS > ctc.timestamp) {
            sys.error(s"Can not move the algo cursor to ${SignalBuffer.dateFormat.format(timesnappedTS)} (${timesnappedTS}). It must be moved between ${SignalBuffer.dateFormat.format(leftLimit)} (${leftLimit}) and ${SignalBuffer.dateFormat.format(ctc.timestamp)} (${ctc.timestamp})")
          } else {
            algoCursor = Some(TimestampAndIndex(timesnappedTS, toIndex(timesnappedTS)))
          }
        } else {
          sys.error("Can not move the algorithm cursor after the algorithm processing has started")
        }
      }
    }
  }

  override def getTheNextAvailableTimestamp: Option[Timestamp] = {
    algoCursor.flatMap(ac => {
      currentTimeCursor.flatMap(ctc => {
        if (backFillFinish && ac.timestamp <= ctc.timestamp) {
          Some(ac.timestamp)
        } else None
      })
    })
  }

  override def fastForward(timestamp: Timestamp): Option[BufferOutput] = {
    val timesnapped = Util.timeSnap(timestamp, config.resolution)
    // Returns None before backfill ends or when the target is behind the read cursor.
    if (!backFillFinish) None else {
      algoCursor.flatMap(ac => {
        currentTimeCursor.flatMap(ctc => {
          if (timesnapped < ac.timestamp) None else {
            //fill with nan until fast forward moment
            if (ctc.timestamp < timesnapped) {
              // Writing one NaN at the target lets addData fill the gap up to it with NaN. This
              // can throw if the target is past the writable limit.
              addData(BufferInput(Array(Double.NaN), timesnapped))
            }
            algoCursor = Some(TimestampAndIndex(timesnapped, toIndex(timesnapped)))
            getData
          }
        })
      })
    }
  }

  override def skipToValidNumber(): Boolean = {
    algoCursor.flatMap(ac => {
      currentTimeCursor.map(ctc => {
        var currentI = ac.index
        var currentTS = ac.timestamp
        var break = false
        // Steps through slots with wraparound until a non-NaN value or the write cursor is passed;
        // if none is found, the cursor ends one step past the write cursor and false is returned.
        while (!break && currentTS <= ctc.timestamp) {
          if (buffer(currentI).isNaN) {
            currentI = currentI + 1
            if (currentI >= config.bufferLength) {
              currentI = currentI - config.bufferLength
            }
            currentTS += config.resolution
          } else {
            break = true
          }
        }
        algoCursor = Some(TimestampAndIndex(currentTS, currentI))
        break
      })
    }).getOrElse(false)
  }

  override def canContinue: Boolean = {
    val hasData = algoCursor.flatMap(ac => currentTimeCursor.map(ctc => ac.timestamp <= ctc.timestamp))
    backFillFinish && hasData.getOrElse(false)
  }

  override def getData: Option[BufferOutput] = {
    if (!backFillFinish) None else {
      (algoCursor, currentTimeCursor) match {
        case (Some(algoCursorTI), Some(currentTimeCursorTI)) => {
          if (algoCursorTI.timestamp <= currentTimeCursorTI.timestamp) {
            // Only look-back targets above this timestamp are still in the circular window.
            // Example: write cursor 140, resolution 10, length 5: periods 20 and 50 from cursor
            // 130 read slot 1 (110) and NaN (80).
            val oldestAvailableTS = currentTimeCursorTI.timestamp - config.resolution * config.bufferLength
            val output = mutable.Map[Timestamp, Raw]()
            for (i <- 0 until config.periods.length) {
              val period = config.periods(i)
              val targetTS = algoCursorTI.timestamp - period
              //if we do not have enough data to satisfy this request we will just return nan
              if (targetTS > oldestAvailableTS) {
                if (targetTS % config.resolution == 0) {
                  val circularIndex = toIndex(targetTS)
                  val index = if (circularIndex < 0) config.bufferLength + circularIndex else circularIndex
                  output.put(period, buffer(index))
                }
              } else output.put(period, Double.NaN)
            }
            output.put(0, buffer(algoCursorTI.index))
            // The read cursor advances one step, wrapping its index; the returned output carries
            // the timestamp from before the advance.
            val newAlgoIndex = (algoCursorTI.index + 1) % config.bufferLength
            val newAlgoCursor = TimestampAndIndex(algoCursorTI.timestamp + config.resolution, newAlgoIndex)
            algoCursor = Some(newAlgoCursor)
            Some(BufferOutput(output.toMap, algoCursorTI.timestamp))
          } else None
        }
        case _ => None
      }
    }
  }
}
