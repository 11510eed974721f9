/*
 * Runs the real-time side of the service as an actor that owns one child actor per configured
 * instance, all reached through a MessageDispatcher built from instance configs. Parsed chunks go
 * to the dispatcher, and the first event timestamp starts a single backfill through a
 * BackfillManager child. Instance output collects in outputBuffer, and a self-scheduled tick every
 * second drains it into receiveQ in pages. A ConfigChange is held until the backfill barrier
 * passes, then mkDispatcher diffs old and new configs and the actor switches behaviour with
 * context.become. With no instances configured, it starts in a no-op mode that only flushes and
 * waits for config.
 */
package com.splunk.mad

import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue

import akka.actor.SupervisorStrategy.{Resume, Stop}
import akka.actor._
import com.codahale.metrics.MetricRegistry
import com.splunk.chunked.InspectorLevel
import com.splunk.mad.InstanceManager._
import com.splunk.mad.algorithm.config.TrainableAlgorithmConfig
import com.splunk.mad.config._
import com.splunk.mad.util.{Barrier, ConfUtils}

import scala.concurrent.duration._
import scala.language.postfixOps

/**
 * The manager only adds IMResponse batches to receiveQ; whatever reads the queue is outside this
 * actor.
 */
final class RTInstanceManager(serviceConfig: RTServiceConfig,
                              val receiveQ: ConcurrentLinkedQueue[IMResponse],
                              kvStoreService: ContextService,
                              backfiller: Backfiller,
                              httpPostHandlers: HttpPostHandlers,
                              defaults: ServiceDefaults)(implicit val metrics: MetricRegistry) extends InstanceManager {

  /**
   * Page size for flushOutput: with 120000 buffered rows, one tick sends 50000 and keeps 70000,
   * and that response is never marked finished.
   */
  val RECORDS_AT_A_TIME = 50000

  /**
   * Recoverable and fatal errors both resume the failing child after flushing, so the warning or
   * error goes out at once. Only a fatal error sets errorMessage. Any other exception stops the
   * child.
   */
  override val supervisorStrategy: OneForOneStrategy = OneForOneStrategy(loggingEnabled = true) {
    case e: RecoverableActorError =>
      updateInspector(InspectorLevel.WARN, e.reason)
      e.throwable.foreach(madLogger.error("RecoverableActorError", _))
      flushOutput()
      Resume
    case e: FatalActorError =>
      errorMessage = Some(e.reason)
      e.throwable.foreach(madLogger.error("FatalActorError", _))
      flushOutput()
      Resume
    case e: Exception =>
      madLogger.error("Shutting down due to an exception", e)
      Stop
  }
  private val backfillManager = context.actorOf(Props(new BackfillManager(serviceConfig.backfiller)))
  /**
   * Makes sure GetHistoricalData is sent once per dispatcher. tryChangeConfig clears it when a new
   * dispatcher takes over.
   */
  private var backfillStarted = false
  /**
   * Only the latest request is kept: a ConfigChange that arrives while one is pending replaces it.
   */
  private var configChangeRequested: Option[ConfigChange] = None
  context.watch(backfillManager)

  // Used to keep track of periodically checking config in KVStore and Changing our config
  val checkConfigDuration = defaults.commonConfig.kvConnectInterval
  madLogger.info(s"Checking the KV store for changes every ${checkConfigDuration.toSeconds} seconds")

  /**
   * Built with self and checkConfigDuration. Any ConfigChange messages it sends are handled by
   * configChange.
   */
  private val storeManager = context.actorOf(Props(new KVStoreManager(
    self, checkConfigDuration, serviceConfig.kvStoreService)))
  context.watch(storeManager)
  /**
   * Tracks which instances have finished backfill. It starts with no keys, and mkDispatcher adds a
   * key for each added instance and removes the keys of removed ones.
   */
  private val backfillDone = new Barrier[UUID](Set.empty)
  /**
   * Passing None makes every configured UUID count as added. An empty config map therefore yields
   * None, and receive picks no-op mode.
   */
  private var mDispatcher: Option[MessageDispatcher] = mkDispatcher(serviceConfig.instanceConfigs, None)

  // First flush tick. Each later tick is scheduled by flushTick.
  context.system.scheduler.scheduleOnce(1 second, self, 'flushOutput)(context.dispatcher, self)

  /**
   * Diffs new configs against the current dispatcher's instances. Example: current {A,B}, new
   * {B,C}: A is stopped, C is spawned, and B is restarted or updated only if its new lastModified
   * is later. The result is Some(new dispatcher), or None when nothing changed.
   */
  private def mkDispatcher(newInstanceConfigs: Map[UUID, InstanceConfig], mCurrentDispatcher: Option[MessageDispatcher]) = {
    val currentInstances: Map[UUID, (ActorRef, InstanceConfig)] = mCurrentDispatcher.map(_.instances)
      .getOrElse(Map.empty[UUID, (ActorRef, InstanceConfig)])

    val currentKeySet = currentInstances.keySet
    val newKeySet = newInstanceConfigs.keySet
    val commonUUIDs = newKeySet.intersect(currentKeySet)
    val removedUUIDs = currentKeySet.diff(commonUUIDs)
    val addedUUIDs = newKeySet.diff(commonUUIDs)

    if (addedUUIDs.nonEmpty) {
      madLogger.info(s"Adding instances: $addedUUIDs")
    }
    if (removedUUIDs.nonEmpty) {
      madLogger.info(s"Removing instances: $removedUUIDs")
    }

    // Check for changed configs
    val (criticallyUpdatedUUIDs, nonCriticallyUpdatedUUIDs) = commonUUIDs
      .filter { uuid => currentInstances(uuid)._2.lastModified < newInstanceConfigs(uuid).lastModified }.partition(
        uuid => currentInstances(uuid)._2.isChangeCritical(newInstanceConfigs(uuid)))

    if (criticallyUpdatedUUIDs.nonEmpty) {
      madLogger.info(s"Restarting instances: $criticallyUpdatedUUIDs")
    }
    if (nonCriticallyUpdatedUUIDs.nonEmpty) {
      madLogger.info(s"Updating instances: $nonCriticallyUpdatedUUIDs")
    }

    // Do we need a new dispatcher?
    if (criticallyUpdatedUUIDs.isEmpty && nonCriticallyUpdatedUUIDs.isEmpty && removedUUIDs.isEmpty
      && addedUUIDs.isEmpty) {
      // No, none of our instances changed
      None
    } else {
      // Yes, existing instance changed or we have new/removed instances
      // Stop removed instances and created updated ones (retaining state, do not backfill)
      val unchangedUUIDs = commonUUIDs.diff(criticallyUpdatedUUIDs ++ nonCriticallyUpdatedUUIDs)

      // remove from training, backfill barriers
      isInstanceDone.removeKeys(removedUUIDs)
      // Removed instances leave both barriers so they are not waited on after their actors stop.
      backfillDone.removeKeys(removedUUIDs)

      removedUUIDs.foreach { uuid =>
        // Unwatching before stopping keeps the Terminated message of a deliberate stop from
        // reaching deathWatch.
        context.unwatch(currentInstances(uuid)._1)
        context.stop(currentInstances(uuid)._1)
      }

      // The instances map joins four disjoint UUID groups: unchanged, restarted, updated in place
      // and added.
      val instances = (unchangedUUIDs.map { uuid => uuid -> currentInstances(uuid) }).toMap ++
        (criticallyUpdatedUUIDs.map(uuid => {
          madLogger.info(s"Instance $uuid updated, terminating the old actor and respawning a new one")
          context.unwatch(currentInstances(uuid)._1)
          context.stop(currentInstances(uuid)._1)
          val config = newInstanceConfigs(uuid)
          val ref = config match {
            // The name carries lastModified, so the respawned actor does not clash with the old
            // child of the same UUID, whose stop is asynchronous.
            case c: TrendingInstanceConfig => context.actorOf(Props(
              new TrendingRTInstance(c, httpPostHandlers.alert, defaults)), name = uuid.toString + "-" +
              config.lastModified.toString)
            case c: CohesiveInstanceConfig => context.actorOf(Props(
              new CohesiveRTInstance(c, httpPostHandlers.alert, httpPostHandlers.maxMetricSizeReached, defaults))
              , name = uuid.toString + "-" + config.lastModified.toString)
          }
          context.watch(ref)
          uuid -> (ref, config)
        })) ++
        (nonCriticallyUpdatedUUIDs.map(uuid => {
          madLogger.info(s"Sending an update message to instance $uuid ")
          val config = newInstanceConfigs(uuid)
          val instance = currentInstances(uuid)._1
          // A non-critical change keeps the running actor and its state; only the config inside it
          // is swapped by message.
          config match {
            case c: TrendingInstanceConfig => instance ! TrendingConfigChange(c)
            case c: CohesiveInstanceConfig => instance ! CohesiveConfigChange(c)
          }
          uuid -> (instance, config)
        })) ++
        addedUUIDs.map(uuid => {
          val config = newInstanceConfigs(uuid)
          val instance = {
            val ref = config match {
              case c: TrendingInstanceConfig => context.actorOf(Props(
                new TrendingRTInstance(c, httpPostHandlers.alert, defaults)),
                name = uuid.toString + "-" + config.lastModified.toString)
              case c: CohesiveInstanceConfig => context.actorOf(Props(
                new CohesiveRTInstance(c, httpPostHandlers.alert, httpPostHandlers.maxMetricSizeReached, defaults))
                , name = uuid.toString + "-" + config.lastModified.toString)
            }
            context.watch(ref)
            ref
          }
          uuid -> (instance, config)
        })

      // add for training and backfill
      isInstanceDone.addKeys(addedUUIDs)
      // Only added UUIDs join the barriers. Restarted instances keep the barrier keys they already
      // had.
      backfillDone.addKeys(addedUUIDs)
      // Selectors cover every instance in the new config, not just changed ones, so the dispatcher
      // can route to all of them.
      val selectors = newInstanceConfigs.toSeq.map(i => i._2.selector -> i._1)

      // Backfill data is needed only for actors that start with empty state, meaning new or
      // restarted ones.
      val dispatcher = if (criticallyUpdatedUUIDs.isEmpty && addedUUIDs.isEmpty) {
        // No new or restarted instances, nothing to backfill
        new MessageDispatcher(instances, selectors, None)
      } else {
        // Narrows the configs to added and restarted instances, then keeps only trainable
        // algorithms, pairing each instance's backfill predicates with its training period.
        val configs = newInstanceConfigs.collect {
          case instanceConfig: (UUID, InstanceConfig) if criticallyUpdatedUUIDs.contains(instanceConfig._1) ||
            addedUUIDs.contains(instanceConfig._1)
          => instanceConfig._2
        }.flatMap { instanceConfig =>
          instanceConfig.config match {
            case rtC: TrainableAlgorithmConfig =>
              Some((instanceConfig.selector.backfillPredicates, rtC.trainingPeriod))
            case _ => None
          }
        }

        // The longest training period sets the backfill window; for example, periods of one day
        // and seven days give seven days.
        val maxPeriod = configs.map(_._2).max
        val args = configs.map(_._1).toSeq
        // Required fields come from all new configs, not only the ones being backfilled.
        val backfillInfo = BackfillInfo(serviceConfig.kvStoreService.getSearch, args, maxPeriod, requiredFields =
          ConfUtils.getRequiredFields(newInstanceConfigs))
        new MessageDispatcher(instances, selectors, Some(backfillInfo))
      }
      Some(dispatcher)
    }
  }

  protected def flushOutput(): Unit = {
    // An empty barrier never counts as done, so an idle manager never reports finished.
    val allDone = isInstanceDone.pass && !isInstanceDone.empty
    if (errorMessage.nonEmpty || inspectorMessage.nonEmpty || outputBuffer.nonEmpty || allDone) {
      val (toSend, toRetain) = outputBuffer.splitAt(RECORDS_AT_A_TIME)

      madLogger.info(s"Flushing OutputBuffer. Send = ${toSend.length} Retain = ${toRetain.length}")
      // finished is set only on the page that empties the buffer, so the consumer sees completion
      // after the last rows.
      val finished = if (toRetain.isEmpty) allDone else false
      receiveQ.add(IMResponse(
        finished,
        toSend,
        extraColumns = toSend.flatMap(_.filters.keySet).toSet,
        error = errorMessage,
        inspector = inspectorMessage))
      // Messages are cleared after each send so each one goes out once.
      inspectorMessage = None
      errorMessage = None
      outputBuffer = toRetain
    }
  }

  /**
    * Real-Time mode = Backfill, Handle Subsequent Requests, and Change Configs
    */

  private def rtMgrReceive(dispatcher: MessageDispatcher): Receive = {
    case chunk: ParsedChunk =>
      // processChunk gives the first event timestamp seen, if any; backfill waits until a chunk
      // supplies one.
      val firstTimestampSeen = processChunk(dispatcher, chunk)
      // Trigger BackfillManager with first event timestamp seen first time around
      if (!backfillStarted) {
        dispatcher.backfillInfo.foreach { bfi =>
          firstTimestampSeen.foreach { t =>
            backfillStarted = true
            backfillManager ! GetHistoricalData(dispatcher, bfi, t)
          }
        }
      }

    // Backfill runs in steps: once every instance has processed the current historical chunk, the
    // manager tells BackfillManager to send the next one and resets the barrier for that round.
    case PartialBackfillProcessed(instanceId, _) =>
      // Keep count of backfill chunks being processed
      dispatcher.partialBackfillDone.ready(instanceId)
      if (dispatcher.partialBackfillDone.pass) {
        // Tell Backfill Manager its ok to proceed
        backfillManager ! Proceed(dispatcher)
        dispatcher.partialBackfillDone.reset
      }

    case RTInstanceOutputBackfill(instanceId) =>
      // The status check makes the inspector note appear only the first time an instance reports
      // backfill done.
      if (!backfillDone.status(instanceId)) {
        updateInspector(InspectorLevel.INFO, s"Backfill for ${instanceId.toString} is complete")
      }
      backfillDone.ready(instanceId)
      // There is a small chance we might be holding config change b'cos of pending backfill
      // Check and change config if needed
      tryChangeConfig()

    case RTInstanceOutputAnalysisDone(instanceId) =>
      isInstanceDone.ready(instanceId)

    // Each output batch is also a point to retry a config change that was held back.
    case RTInstanceOutput(_, outputRows) =>
      // Add results into the buffer for pushing out
      outputBuffer = outputBuffer ++ outputRows
      tryChangeConfig()
  }

  private def flushTick: Receive = {
    case 'flushOutput =>
      flushOutput()
      // Each tick schedules the next one, in no-op mode as in real-time mode.
      context.system.scheduler.scheduleOnce(1 second, self, 'flushOutput)(context.dispatcher, self)
  }

  private def configChange: Receive = {
    // Defer the config change till we are done with backfill
    case config: ConfigChange =>
      configChangeRequested = Some(config)
      // Try to change config NOW if we are not waiting on backfill
      tryChangeConfig()
  }

  // Change config if there is a change config request and we are not waiting on backfill
  private def tryChangeConfig(): Unit = {
    // Config changes are applied only once every tracked instance has finished backfill, so a new
    // dispatcher never cuts a running backfill short.
    if (backfillDone.pass) {
      configChangeRequested.foreach { config =>
        madLogger.info(s"Config is being changed.")
        // If the diff finds nothing to change, the current dispatcher and behaviour stay, and the
        // request is still dropped.
        mkDispatcher(config.instances, mDispatcher).foreach(newDispatcher => {
          mDispatcher = Some(newDispatcher)
          context.become(handleMode(newDispatcher))
          // Resetting the BackfillManager and backfillStarted lets the new dispatcher's first
          // chunk start its own backfill.
          backfillManager ! Reset
          backfillStarted = false
        })
        configChangeRequested = None
      }
    }
  }

  private def handleMode(dispatcher: MessageDispatcher): Receive = {
    // deathWatch comes first so termination of watched children is handled before the other
    // handlers; unknownHandler catches the rest.
    deathWatch orElse rtMgrReceive(dispatcher) orElse flushTick orElse configChange orElse
      unknownHandler("realtime")
  }

  private def noopReceive: Receive = {
    // Chunks are dropped here because there are no instances to route them to.
    case _: ParsedChunk =>
    // Ignore Chunk we have no configs
  }

  private def noopMode: Receive = {
    // Ignore Chunk we have no configs
    noopReceive orElse flushTick orElse configChange orElse unknownHandler("realtime")
  }

  /**
   * The start behaviour is chosen once; later switches happen only through context.become in
   * tryChangeConfig.
   */
  override def receive: Receive = mDispatcher match {
    case Some(dispatcher) => handleMode(dispatcher)
    case None =>
      madLogger.info("RTInstanceManager started in no op mode, no instance configured")
      noopMode
  }
}
