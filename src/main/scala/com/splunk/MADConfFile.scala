/*
 * Loads the service defaults from the "mad" configuration through a Splunk REST service connection
 * and turns them into typed config objects. StrRead instances turn an optional raw string into a
 * typed value. MADSection adds key lookup and required-or-optional rules, returning ValidationNel
 * so that every bad key in a section is reported together. MADConfSource finds named sections, and
 * MADConfParser combines section parsers with |@|, keeping the trending and cohesive results as
 * separate disjunctions inside ServiceDefaults. MADConfFile connects, locates the "mad" conf and
 * runs the parser, turning every failure into a String message.
 */
package com.splunk

import java.util.UUID

import scala.concurrent.duration._
import scala.reflect._
import scalaz.syntax.apply._
import scalaz.syntax.std.option._
import scalaz.syntax.traverse._
import scalaz.std.string._
import scalaz.{-\/, NonEmptyList, \/, \/-, ValidationNel}
import com.splunk.mad._
import com.splunk.mad.algorithm.config._
import com.splunk.mad.config._
import com.typesafe.scalalogging.Logger
import org.slf4j.LoggerFactory

/**
 * Type class that parses an optional raw string: an absent value stays None, and only a present
 * string that fails to convert becomes an error.
 */
trait StrRead[T] {
  /**
   * The original exception is kept as the cause, and the message quotes the raw value beside the
   * runtime class's simple name.
   */
  private def error(value: Option[String], e: Throwable)(implicit cx: ClassTag[T]) =
    new IllegalArgumentException(s"'${value.orZero}' can not be parsed as ${cx.runtimeClass.getSimpleName}", e)

  protected def extract(string: String): T

  /**
   * None passes through as Right(None) because map never runs extract; with ReadInt, Some("12")
   * gives Right(Some(12)), while Some("x") gives a Left IllegalArgumentException wrapping the
   * conversion failure. Only non-fatal throwables are caught.
   */
  def read(mStr: Option[String])(implicit cx: ClassTag[T]): Throwable \/ Option[T] =
    \/.fromTryCatchNonFatal {
      mStr.map(extract)
    }.leftMap(e => error(mStr, e))
}

object StrRead {
  /**
   * Matching is case-insensitive, so "TRUE" and "1" are true; any other word such as "yes" throws
   * here, and read turns that throw into a Left.
   */
  private def parseSplunkBoolean(string: String) : Boolean = string.toLowerCase match {
    case "0" => false
    case "1" => true
    case "false" => false
    case "true" => true
    case _ => throw new IllegalArgumentException(s"$string is not a boolean value")
  }

  /**
   * Implicit instances in the companion are found automatically by get and getOpt for these seven
   * target types.
   */
  implicit object ReadInt extends StrRead[Int] {
    protected def extract(string: String): Int = string.toInt
  }
  implicit object ReadLong extends StrRead[Long] {
    override protected def extract(string: String): Long = string.toLong
  }
  implicit object ReadDouble extends StrRead[Double] {
    override protected def extract(string: String): Double = string.toDouble
  }
  implicit object ReadString extends StrRead[String] {
    override protected def extract(string: String): String = string
  }
  implicit object ReadFloat extends StrRead[Float] {
    override protected def extract(string: String): Float = string.toFloat
  }
  implicit object ReadBoolean extends StrRead[Boolean] {
    override protected def extract(string: String): Boolean = parseSplunkBoolean(string)
  }
  /**
   * Whatever DurationUtils.fromString throws on bad text becomes a parse error through read.
   */
  implicit object ReadDuration extends StrRead[FiniteDuration] {
    override protected def extract(string: String): FiniteDuration = DurationUtils.fromString(string)
  }
}

/**
 * A configuration section whose implementations only supply raw string lookup; the typed getters
 * add parsing and presence rules and return ValidationNel so callers can accumulate errors with
 * |@|.
 */
trait MADSection {
  def sectionName: String

  /**
   * Contract: Right(None) when the key is absent, Left when the lookup itself fails.
   */
  protected def getEntityValueStr(name: String): Throwable \/ Option[String]

  /**
   * An absent key succeeds with None; a parse failure is prefixed with the key name, while lookup
   * failures pass through unchanged.
   */
  def getOpt[T](name: String)(implicit strRead: StrRead[T], classTag: ClassTag[T]) : ValidationNel[Throwable, Option[T]] =
    (for {
        strVal <- getEntityValueStr(name)
        tVal <- strRead.read(strVal).leftMap(e =>
                  new IllegalArgumentException(s"$name: ${e.getMessage}"))
      } yield tVal
      ).validation.toValidationNel

  /**
   * Same as getOpt, but an absent key becomes an error naming both the key and the section.
   */
  def get[T](name: String)(implicit strRead: StrRead[T], classTag: ClassTag[T]) : ValidationNel[Throwable, T] =
    (for {
      strVal <- getEntityValueStr(name)
      tVal <- strRead.read(strVal).leftMap(e =>
        new IllegalArgumentException(s"$name: ${e.getMessage}"))
      v <- tVal \/> new IllegalArgumentException(s"required configuration $name not found in [$sectionName]")
    } yield v
      ).validation.toValidationNel

  /**
   * The file value wins and alt is used only when the key is absent; a present but unparseable
   * value still fails rather than falling back. E.g. window_size missing with alt Some(10) gives
   * 10, and both missing gives the required-configuration error.
   */
  def get[T](name: String, alt: Option[T])(implicit strRead: StrRead[T], classTag: ClassTag[T]) : ValidationNel[Throwable, T] =
    (for {
      strVal <- getEntityValueStr(name)
      readVal <- strRead.read(strVal).leftMap(e =>
        new IllegalArgumentException(s"$name: ${e.getMessage}"))
      readOrAltVal = readVal orElse alt
      tVal <- readOrAltVal \/> new IllegalArgumentException(s"required configuration $name not found in [$sectionName]")
    } yield tVal
    ).validation.toValidationNel
}

/**
 * A named configuration made of sections; ST fixes the concrete section type that section returns.
 */
trait MADConfSource {
  type ST <: MADSection
  def confName: String

  protected def section(sectionName: String) : Option[ST]

  /**
   * Exceptions thrown while looking up a section become a one-element NonEmptyList; a section that
   * does not exist stays Right(None).
   */
  def getSectionOpt(sectionName: String) : NonEmptyList[Throwable] \/ Option[ST] = {
    \/.fromTryCatchNonFatal {
      section(sectionName)
    }.leftMap(NonEmptyList(_))
  }

  /**
   * Makes the section mandatory, e.g. a missing "logging" yields "Couldn't find [logging] section
   * in mad.conf" when confName is "mad.conf".
   */
  def getSection(sectionName: String) : NonEmptyList[Throwable] \/ ST = {
    for {
      mSection <- getSectionOpt(sectionName)
      section <- mSection \/> NonEmptyList[Throwable](new IllegalArgumentException(s"Couldn't find [$sectionName] section in $confName"))
    } yield section
  }
}

/**
 * Sections come from the Splunk SDK entity collection; a null result from collection.get is
 * wrapped by Option into None, meaning no such section.
 */
case class MADConfREST(collection: EntityCollection[Entity], confName: String) extends MADConfSource {
  type ST = MADConfRESTSection
  override protected def section(sectionName: String) = Option(collection.get(sectionName)).map(entity =>
    MADConfRESTSection(entity, sectionName))

  case class MADConfRESTSection(entity: Entity, sectionName: String) extends MADSection {
    // a key missing from the entity shows up as a NullPointerException and is read as absent
    override protected def getEntityValueStr(name: String): Throwable \/ Option[String] = \/.fromTryCatchNonFatal {
      entity.getString(name)
    } match {
      case \/-(s) => \/-(Some(s))
      case -\/(e: NullPointerException) => \/-(None)
      case -\/(e) => -\/(e)
    }
  }
}

/**
 * The constructor throws instead of returning an error value, so when it runs inside
 * parseAlgorithmLimits the exception escapes the Validation and reaches the try in
 * MADConfFile.getConfig.
 */
case class AlgorithmLimits(Naccum_max: Double, Naccum_min: Double, sensitivity_max: Int) {
  if(sensitivity_max <= 0) throw new IllegalArgumentException(s"invalid sensitivity_max value: ${sensitivity_max}")
  if(Naccum_max <= 0) throw new IllegalArgumentException(s"invalid Naccum_max value: $Naccum_max")
  if(Naccum_min <= 0) throw new IllegalArgumentException(s"invalid Naccum_min value: $Naccum_min")
  // Equal values are rejected as well, e.g. Naccum_max 3 with Naccum_min 3.
  if(Naccum_max <= Naccum_min) throw new IllegalArgumentException(s"invalid Naccum_max must be larger than Naccum_min")
}

object MADConfParser {
  /**
   * Key names as they appear in the configuration sections.
   */
  val UNBOUNDED_BUFFER_SIZE = "unbounded_buffer_size"
  val TRENDING_BOUNDED_BUFFER_SIZE = "trending_bounded_buffer_size"
  val COHESIVE_BOUNDED_RT_BUFFER_SIZE = "cohesive_bounded_rt_buffer_size"
  val COHESIVE_BOUNDED_BACKFILL_BUFFER_SIZE = "cohesive_bounded_backfill_buffer_size"
  val KVSTORE_CONNECT_INTERVAL = "kvstore_connect_interval"

  val TRAINING_PERIOD = "training_period"
  val MAX_NA_RATIO = "max_NA_ratio"
  val NA_RM = "na_rm"
  val NKEEP = "Nkeep"
  val NACCUM = "Naccum"
  val WINDOW_SIZE = "window_size"
  val STEP_SIZE = "step_size"
  val PERIODS_DAYS = "periods.days"
  val PERIODS_WEEKS = "periods.weeks"
  val NORM_NTREND = "norm_Ntrend"
  val NORM_MAXNARATIO = "norm_maxNAratio"
  val NORM_TRENDONLY = "norm_trendOnly"
  val NORM_BATCH = "norm_batch"
  val NORM_MARATIO = "norm_MAratio"
  val NORM_NARM = "norm_NArm"
  val NORM_NWINDOW = "norm_Nwindow"
  val NORM_NSHIFT = "norm_Nshift"
  val NORM_NINIT = "norm_Ninit"
  val METRICS_MAXIMUM = "metrics_maximum"
  val METRIC_REGISTRY = "metric_registry"
  val REST_SSL_PERMISSIVE_TRUSTMANAGER = "rest_ssl_permissive_trustmanager"
  val REST_SSL_PERMISSIVE_HOSTNAMEVERIFIER = "rest_ssl_permissive_hostnameverifier"
  val MAX_HTTP_CONNECTION = "max_http_connection"
  val PCT_OUTLIER = "pct_outlier"
  val SLOPE_THRESHOLD = "slope_threshold"
  val DIFF_SIGMA = "diff_sigma"
  val SELF_COMPARE = "self_compare"
  val NTREND = "Ntrend"

  /**
   * Keys read by both the trending and cohesive parsers; the sets below group key names by section
   * and by value type.
   */
  private val COMMON_PARAMS = Set(TRAINING_PERIOD, MAX_NA_RATIO, NA_RM, NKEEP, NACCUM, WINDOW_SIZE, STEP_SIZE)
  val TRENDING_PARAMS = COMMON_PARAMS ++ Set(PERIODS_DAYS, PERIODS_WEEKS)
  val COHESIVE_PARAMS = COMMON_PARAMS ++ Set(NORM_NTREND, NORM_MARATIO, NORM_TRENDONLY, NORM_BATCH, NORM_MARATIO,
    NORM_NARM, NORM_NWINDOW, NORM_NSHIFT, NORM_NINIT, METRICS_MAXIMUM)
  val BOOLEAN_PARAMS = Set(REST_SSL_PERMISSIVE_TRUSTMANAGER, REST_SSL_PERMISSIVE_HOSTNAMEVERIFIER, NORM_BATCH, NORM_NARM,
    NORM_TRENDONLY, NA_RM)

  val INT_PARAMS = Set(WINDOW_SIZE, STEP_SIZE, NORM_NINIT, NORM_NSHIFT, NORM_NWINDOW, NORM_NTREND, PERIODS_DAYS,
    PERIODS_WEEKS, METRICS_MAXIMUM, MAX_HTTP_CONNECTION)
  val DOUBLE_PARAMS = Set(PCT_OUTLIER, SLOPE_THRESHOLD, DIFF_SIGMA, NORM_MARATIO, NORM_MAXNARATIO, MAX_NA_RATIO)
  val DURATION_PARAMS = Set(UNBOUNDED_BUFFER_SIZE, TRENDING_BOUNDED_BUFFER_SIZE, COHESIVE_BOUNDED_RT_BUFFER_SIZE,
    COHESIVE_BOUNDED_BACKFILL_BUFFER_SIZE, KVSTORE_CONNECT_INTERVAL, NKEEP, TRAINING_PERIOD)

  private implicit val logger = Logger(LoggerFactory.getLogger("MADConfFile"))

  /**
   * All seven keys are required with no defaults; errors from every key are accumulated before
   * conversion to a disjunction, which lets parse chain it after getSection with flatMap.
   */
  def parseCommon(section: MADSection) : NonEmptyList[Throwable] \/ CommonConfig = (
    section.get[FiniteDuration](UNBOUNDED_BUFFER_SIZE) |@|
      section.get[FiniteDuration](TRENDING_BOUNDED_BUFFER_SIZE) |@|
      section.get[FiniteDuration](COHESIVE_BOUNDED_RT_BUFFER_SIZE) |@|
      section.get[FiniteDuration](COHESIVE_BOUNDED_BACKFILL_BUFFER_SIZE) |@|
      section.get[FiniteDuration](KVSTORE_CONNECT_INTERVAL) |@|
      section.get[Boolean](REST_SSL_PERMISSIVE_TRUSTMANAGER) |@|
      section.get[Boolean](REST_SSL_PERMISSIVE_HOSTNAMEVERIFIER)) (
        (batchBufferSize, trendingRTBufferSize, cohesiveRTBufferSize, cohesiveBackfillBufferSize,
          kvStoreConnInterval, rest_permissive_tm, rest_permissive_hv) =>
      CommonConfig(batchBufferSize,
        trendingRTBufferSize,
        cohesiveRTBufferSize,
        cohesiveBackfillBufferSize,
        kvStoreConnInterval,
        RESTSSLConfig(rest_permissive_tm, rest_permissive_hv))
    ).disjunction

  /**
   * With config None both keys are required; with Some, the existing values act as fallbacks, and
   * the target type of each key is inferred from the type of its fallback.
   */
  def parseWindowConfig(section: MADSection, config: Option[WindowConfig]) : ValidationNel[Throwable, WindowConfig] = (
    section.get(WINDOW_SIZE, config.map(_.windowSize)) |@|
      section.get(STEP_SIZE, config.map(_.stepSize))
    )(WindowConfig.apply)

  /**
   * The three doubles default to 0.2, 0.4 and 3.0 when absent, whatever config holds; the
   * combining function reorders the values to match ThresholdingConfig's parameter order, with
   * Nkeep last.
   */
  def parseThresholdingConfig(section: MADSection, config: Option[ThresholdingConfig]) : ValidationNel[Throwable, ThresholdingConfig] = (
    section.get(NKEEP, config.map(_.Nkeep)) |@|
      section.getOpt[Double](PCT_OUTLIER).map(_.getOrElse(0.2)) |@|
      section.getOpt[Double](SLOPE_THRESHOLD).map(_.getOrElse(0.4)) |@|
      section.getOpt[Double](DIFF_SIGMA).map(_.getOrElse(3.0))
    )((nKeep, pctOutlier, slopeThreshold, diffSigma) =>
      ThresholdingConfig(pctOutlier, slopeThreshold, diffSigma, nKeep))

  /**
   * A single key needs no |@|, so the AlertConfig companion is mapped directly over the
   * Validation.
   */
  def parseAlertConfig(section: MADSection, config: Option[AlertConfig]) : ValidationNel[Throwable, AlertConfig] = (
    section.get(NACCUM, config.map(_.Naccum))
    ).map(AlertConfig)

  /**
   * The nine values reach NormalizationConfig.apply positionally, so this order must match its
   * parameter list; swapping two keys of the same type would compile and silently exchange values.
   */
  def parseNormalizationConfig(section: MADSection, config: Option[NormalizationConfig]) : ValidationNel[Throwable, NormalizationConfig] = (
    section.get(NORM_BATCH, config.map(_.batch)) |@|
      section.get(NORM_NINIT, config.map(_.Ninit)) |@|
      section.get(NORM_NSHIFT, config.map(_.Nshift)) |@|
      section.get(NORM_NWINDOW, config.map(_.Nwindow)) |@|
      section.get(NORM_MARATIO, config.map(_.MAratio)) |@|
      section.get(NORM_NTREND, config.map(_.Ntrend)) |@|
      section.get(NORM_NARM, config.map(_.NArm)) |@|
      section.get(NORM_MAXNARATIO, config.map(_.maxNAratio)) |@|
      section.get(NORM_TRENDONLY, config.map(_.trendOnly))
    )(NormalizationConfig.apply)

  /**
   * Period fallbacks are read from config's periodsConfig under the same 1.day and 7.days keys
   * they are stored with. Ntrend takes the file value, else config's trendingNtrend, else 5;
   * self_compare defaults to false.
   */
  def parseTrending(section: MADSection, config: Option[TrendingConfig], limits: AlgorithmLimits) : NonEmptyList[Throwable] \/ TrendingConfig = (
    parseWindowConfig(section, config.map(_.windowConfig)) |@|
      parseThresholdingConfig(section, config.map(_.thresholdConfig)) |@|
      parseAlertConfig(section, config.map(_.alertConfig)) |@|
      section.get(PERIODS_DAYS, config.flatMap(_.periodsConfig.get(1.day))) |@|
      section.get(PERIODS_WEEKS, config.flatMap(_.periodsConfig.get(7.days))) |@|
      section.get(TRAINING_PERIOD, config.map(_.trainingPeriod)) |@|
      section.get(MAX_NA_RATIO, config.map(_.maxNAratio)) |@|
      section.get(NA_RM, config.map(_.NArm)) |@|
      section.getOpt[Boolean](SELF_COMPARE).map(_.getOrElse(false)) |@|
      section.getOpt[Int](NTREND).map(ntrend => ntrend.orElse(config.map(_.trendingNtrend)).getOrElse(5))
    ) (
        (windowCfg, thresholdingCfg, alertCfg, periodDays, periodWeeks, trainingPeriod,
          maxNAratio, narm, selfCompare, nTrend) => {
      // The periods map is rebuilt with 1.day and 7.days keys, matching the lookups used for the
      // fallbacks above.
      val trendingConfig = TrendingConfig(windowCfg, Map(1.day -> periodDays, 7.days -> periodWeeks),
        trainingPeriod, maxNAratio, narm, selfCompare, nTrend, thresholdingCfg, alertCfg)
      // validate's return value is discarded, so it can only reject the config by throwing, and
      // such a throw is not collected into the Validation.
      trendingConfig.validate(limits)
      trendingConfig
    }).disjunction

  /**
   * Like parseTrending, but it adds normalization and the metrics maximum and has no periods,
   * self_compare or Ntrend keys.
   */
  def parseCohesive(section: MADSection, config: Option[CohesiveConfig], limits: AlgorithmLimits) : NonEmptyList[Throwable] \/ CohesiveConfig = (
    parseWindowConfig(section, config.map(_.windowConfig)) |@|
      parseThresholdingConfig(section, config.map(_.thresholdConfig)) |@|
      parseAlertConfig(section, config.map(_.alertConfig)) |@|
      parseNormalizationConfig(section, config.map(_.normalizationConfig)) |@|
      section.get(TRAINING_PERIOD, config.map(_.trainingPeriod)) |@|
      section.get(MAX_NA_RATIO, config.map(_.maxNAratio)) |@|
      section.get(NA_RM, config.map(_.NArm)) |@|
      section.get(METRICS_MAXIMUM, config.map(_.maximumNumberOfMetrics))
    ) (
        (windowCfg, thresholdingCfg, alertCfg, normalizationCfg, trainingPeriod, maxNAratio, narm, metricsMax) => {
      val cohesiveConfig = CohesiveConfig(windowCfg, maxNAratio, narm, thresholdingCfg,
        alertCfg, normalizationCfg, trainingPeriod, metricsMax)
      // As in parseTrending, only a throw from validate affects the outcome.
      cohesiveConfig.validate(limits)
      cohesiveConfig
    }).disjunction

  def parseLogging(section: MADSection) : NonEmptyList[Throwable] \/ LoggingConfig =
    // metric_registry is optional and defaults to false.
    section.getOpt[Boolean](METRIC_REGISTRY).map(x => LoggingConfig(x.getOrElse(false))).disjunction

  /**
   * All three keys are required.
   */
  def parseAlertREST(section: MADSection) : NonEmptyList[Throwable] \/ AlertRESTConfiguration = (
    section.get[Boolean](REST_SSL_PERMISSIVE_TRUSTMANAGER) |@|
    section.get[Boolean](REST_SSL_PERMISSIVE_HOSTNAMEVERIFIER) |@|
    section.get[Int](MAX_HTTP_CONNECTION)
    ) (
    (rest_permissive_tm, rest_permissive_hv, max_connection) =>
      AlertRESTConfiguration(RESTSSLConfig(rest_permissive_tm, rest_permissive_hv), max_connection)
    ).disjunction

  /**
   * These limit keys are read by literal names and have no defaults.
   */
  def parseAlgorithmLimits(section: MADSection) : NonEmptyList[Throwable] \/ AlgorithmLimits = (
    section.get[Double]("Naccum_max") |@|
    section.get[Double]("Naccum_min") |@|
    section.get[Int]("sensitivity_max")
  ) ( (Naccum_max, Naccum_min, sensitivity_max) => AlgorithmLimits(Naccum_max, Naccum_min, sensitivity_max)
  ).disjunction

  /**
   * The five mandatory sections are combined with |@|, so errors from all of them are reported
   * together. The trending and cohesive sections are parsed only after the limits succeed, and
   * their results are stored as disjunctions in ServiceDefaults, so a bad trending section does
   * not fail this parse.
   */
  def parse(source: MADConfSource) : String \/ ServiceDefaults =
    ((source.getSection("service").flatMap(parseCommon).validation |@|
      source.getSection("logging").flatMap(parseLogging).validation |@|
      source.getSection("alerting").flatMap(parseAlertREST).validation |@|
      source.getSection("trending:limits").flatMap(parseAlgorithmLimits).validation |@|
      source.getSection("cohesive:limits").flatMap(parseAlgorithmLimits).validation
    ) (
      (serviceConf, loggingConf, alertingConf, trendingLimits, cohesiveLimits) =>
        ServiceDefaults(serviceConf,
          source.getSection("trending").flatMap(parseTrending(_, None, trendingLimits)),
          trendingLimits,
          source.getSection("cohesive").flatMap(parseCohesive(_, None, cohesiveLimits)),
          cohesiveLimits,
          loggingConf, alertingConf)
    )).leftMap{errors =>
      // Messages are joined with a leading newline, e.g. errors "a" and "b" give "\na\nb".
      errors.map(_.getMessage).foldLeft("") { (x, y) => x + "\n" + y }
    }.disjunction
}

object MADConfFile {
  private implicit val logger = Logger(LoggerFactory.getLogger("MADConfFile"))

  /**
   * A null "mad" entry becomes Left("Couldn't find mad.conf"). Exceptions thrown by the SDK, by
   * AlgorithmLimits or by validate are caught, logged with the processId and returned as a Left
   * message.
   */
  private def getConfig(service: Service, processId: UUID) : String \/ ServiceDefaults = {
    try {
      for {
        collection <- Option(service.getConfs.get("mad")).map(MADConfREST(_, "mad.conf")) \/>("Couldn't find mad.conf")
        config <- MADConfParser.parse(collection)
      } yield config
    }
    catch {
      case e: Exception =>
        logger.error(f"$processId Failed to parse config file", e)
        -\/(s"Failed to parse the configuration file: ${e.getMessage}")
    }
  }

  /**
   * The connection is made first; a Left from SplunkConnect.getService short-circuits the
   * for-comprehension before getConfig runs.
   */
  def parse(splunkInfo: SplunkInfo, processId: UUID) : String \/ ServiceDefaults = {
    for {
      service <- SplunkConnect.getService(splunkInfo)
      config <- getConfig(service, processId)
    } yield config
  }
}
