package com.splunk.mad.algorithm

import com.splunk.mad._
import com.splunk.mad.algorithm.config.NormalizationConfig
import com.splunk.mad.algorithm.{RTNormalization => Alg}
import scala.Double.NaN

/**
  * Real-time robust estimation
  * median of last Ntrend points  ===> trend(t)
  * remove the trend ===> Noise(t)
  * Long time window estimation (len Nwindow)
  * Estimate the trend_baseline/median_trend/MAD_trend/MEDIAN_noise/MAD_noise
  * Bsline computatoion every Nshift points
  * EWMA correction for streaming
  * constants are NOT updated every Nshift in during early stage where Nwindow is not first satisfied
  */
class RTNormalization private[mad](config: NormalizationConfig,
                                   ntrendWindow: Alg.NtrendWindow,
                                   trendWindow: Alg.TrendWindow,
                                   noiseWindow: Alg.NoiseWindow) {

  import MathUtils._

  /**
   * Neutral start: until the first update, normData is trend plus raw minus trend, which equals
   * the raw value, or only the trend when trendOnly is set.
   */
  private var constants = new NormConstants(0d, 1d, 0d, 1d)

  private var count = 0L

  def normalize(message: BufferOutput): NormOutput = {

    // count is read before it is incremented, so the first sample never triggers an update; with
    // Nwindow 100, Ninit 10 and Nshift 25, updates run at counts 10, 20 … 90, then 100, 125, 150.
    val update = count match {
      case 0 => false
      case count if count < config.Nwindow && count % config.Ninit == 0 => true
      case count if count >= config.Nwindow && count % config.Nshift == 0 => true
      case _ => false
    }

    if (update) updateConstants()

    count = count + 1

    // A sample without key 0 is taken as NaN, so its noise is NaN too.
    val rawData = message.data.getOrElse(0L, NaN)

    ntrendWindow.add(rawData)

    val trend = median(ntrendWindow.get())

    val noise = rawData - trend

    trendWindow.add(trend)
    noiseWindow.add(noise)

    var normValid = true
    // did we drop more values than the MaxNA ratio
    if (noiseWindow.count >= noiseWindow.length * config.maxNAratio) {
      normValid = false
    }

    // The divisors are never zero, since they start at 1 and updateConstants stores a zero MAD as
    // 1.
    var normData = (trend - constants.trendMedian) / constants.trendMad
    if (!config.trendOnly) normData = normData + (noise - constants.noiseMedian) / constants.noiseMad

    NormOutput(rawData, normData, message.timestamp, normValid)
  }

  /** True when the noise window's count of NaN values reaches Nwindow. */
  def canDelete: Boolean = {
    noiseWindow.count == config.Nwindow
  }

  //  Baseline estimation
  def updateConstants() = {

    var trendMedian = median(trendWindow.get())
    var trendMad = mad(trendWindow.get())
    var noiseMedian = median(noiseWindow.get())
    var noiseMad = mad(noiseWindow.get())

    // Moving average correction (EWMA)
    if (!trendWindow.isLoopedOnce) {
      // Blending applies only until the trend window has wrapped once; with MAratio 0.3, a new 10
      // and an old 0 give 3.
      trendMedian = trendMedian * config.MAratio + (1 - config.MAratio) * constants.trendMedian
      trendMad = trendMad * config.MAratio + (1 - config.MAratio) * constants.trendMad
      noiseMedian = noiseMedian * config.MAratio + (1 - config.MAratio) * constants.noiseMedian
      noiseMad = noiseMad * config.MAratio + (1 - config.MAratio) * constants.noiseMad
    }

    // Update
    constants = NormConstants(trendMedian,
      if (trendMad == 0) 1d else trendMad,
      noiseMedian,
      if (noiseMad == 0) 1d else noiseMad)
  }

  def getConstants = constants.copy()

}

object RTNormalization {

  private type NtrendWindow = Window[Double]
  private type TrendWindow = Window[Double]
  private type NoiseWindow = Window[Double]

  def apply(config: NormalizationConfig): RTNormalization = {

    val ntrendWindow = Window.create[Double](config.Ntrend)
    val trendWindow = Window.create[Double](config.Nwindow, (d: Double) => d.isNaN)
    val noiseWindow = Window.create[Double](config.Nwindow, (d: Double) => d.isNaN)

    new RTNormalization(config, ntrendWindow, trendWindow, noiseWindow)
  }

}

case class NormConstants(trendMedian: Double, trendMad: Double, noiseMedian: Double, noiseMad: Double)

case class NormOutput(rawData: MadTypes.Raw,
                      normData: MadTypes.Norm,
                      timestamp: MadTypes.Timestamp,
                      normValid: Boolean)
