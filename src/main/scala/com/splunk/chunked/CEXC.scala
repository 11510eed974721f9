package com.splunk.chunked

import java.io._
import java.nio.charset.StandardCharsets
import java.util.concurrent.{Executors, TimeUnit}
import java.util.regex.Pattern

import com.typesafe.config.{ConfigException, ConfigFactory}
import com.typesafe.scalalogging.Logger
import org.slf4j.LoggerFactory

import scala.concurrent.duration._
import scala.concurrent.{Await, ExecutionContext, Future}

case class Chunk(metadata: String, body: String)
case class ProcessChunkResult(outputChunk: Chunk, finished: Boolean)

class ParseException(message: String) extends RuntimeException(message)

class UnexpectedEndOfStreamException extends RuntimeException("The input stream unexpectedly closed.")
class ExpectedEndOfStreamException extends RuntimeException("The input stream has closed.")

/**
  * Provides communication with Splunk using 'chunked' protocol.
  * This communication is based on stdin/stdout and is used for custom search commands - CSC.
  */
class CEXC (stdin: InputStream, stdout: OutputStream, stderr: OutputStream, timeout: FiniteDuration, executorThreads: Int) {

  private val logger = Logger(LoggerFactory.getLogger(getClass))
  private val executionContext = ExecutionContext.fromExecutorService(Executors.newFixedThreadPool(executorThreads))

  private val headerRegex = Pattern.compile("""\s*chunked ([\d\.]+),(\d+),(\d+)\s*""")
  private val nSize = "\n".length
  private val charset = StandardCharsets.UTF_8
  private val newline = "\n".getBytes(charset)
  private val maxHeaderSize = 256
  private val readBufferSize = 64 * 1024
  // The pushback buffer holds up to maxHeaderSize bytes, so anything read past the header
  // newline can be unread and then consumed as metadata and body, or as the next chunk.
  private val pushbackInputStream = makePushbackInputStream(stdin, maxHeaderSize)

  /**
   * The reason goes to stderr before the exception is thrown.
   */
  def fail(reason: String): Unit = {
    stderr.write(reason.getBytes(charset))
    stderr.flush()
    throw new ParseException(reason)
  }

  /**
    * Read the chunk from Splunk
    *
    * @return chunk read from Splunk
    */
  private[chunked] def readChunk()(implicit ec: ExecutionContext): Future[Chunk] = Future {
    logger.debug("Started reading the chunk.")
    var totalRead = 0
    var found = false
    var newlineIndex = 0
    val headerBuffer = new Array[Byte](maxHeaderSize)
    // The header is read in slices until a newline turns up. If 256 bytes arrive without one, the
    // chunk is rejected. Bytes already at hand are read without waiting for more.
    while (!found && totalRead < maxHeaderSize) {
      val available = pushbackInputStream.available()
      val toRead = if (available > 0) math.min(available, maxHeaderSize - totalRead) else maxHeaderSize - totalRead
      val read = pushbackInputStream.read(headerBuffer, totalRead, toRead)
      if (read == -1)
        // End of stream before any header is treated as Splunk closing normally; run catches this
        // quietly.
        throw new ExpectedEndOfStreamException
      newlineIndex = headerBuffer.indexOf(newline(0))
      totalRead += read
      if (newlineIndex != -1) {
        if (newlineIndex != headerBuffer.length) {
          // Bytes after the newline already belong to the metadata or body. For example, if the
          // header "chunked 1.0,5,3\n" is 16 bytes and 40 were read, bytes 16 to 39 go back into
          // the stream.
          val toPushback = java.util.Arrays.copyOfRange(headerBuffer, newlineIndex + 1, totalRead)
          pushbackInputStream.unread(toPushback)
        }
        found = true
      }
    }
    if (!found)
      fail("Chunk parsing failed, \\n not found")
    val headerBytes = headerBuffer.take(newlineIndex + 1)
    val header = new String(headerBytes, charset)
    logger.debug(s"Read chunk header: $header")

    val matcher = headerRegex.matcher(header)
    if (!matcher.find()) {
      fail("Chunk parsing failed, incorrect header")
    }

    // The version is compared as text, so "1.00" is rejected.
    if ("1.0" != matcher.group(1)) {
      fail("Chunk parsing failed, wrong header version")
    }
    // Both sizes are byte counts. Values outside the Int range raise ParseException.
    val metadataSize = getIntOrThrow(matcher.group(2), "header metadata size")
    val messageSize = getIntOrThrow(matcher.group(3), "header message size")

    logger.debug("Header read ok")
    val metadata = readFurther(pushbackInputStream, metadataSize)
    logger.debug(s"Metadata read ok $metadata")
    val message = readFurther(pushbackInputStream, messageSize)
    logger.debug("Message read ok - finished reading chunk")

    Chunk(metadata, message)
  }

  private[chunked] def makePushbackInputStream(inputStream: InputStream, bufferSize: Int): PushbackInputStream =
    new PushbackInputStream(inputStream, bufferSize)

  /**
    * Tries to parse string value to Integer.
    * Throws ParseException when the value is not a valid integer.
    *
    * @param value            string to be parsed to Int
    * @param nameOfProperty   name of the field, that is parsed
    * @return                 parsed integer
    */
  private def getIntOrThrow(value: String, nameOfProperty: String): Int = {
    try {
      value.toInt
    } catch {
      case _: NumberFormatException =>
        throw new ParseException(s"Could not parse value $value for $nameOfProperty")
    }
  }

  /**
    * Writes the chunk to Splunk in chunked format
    *
    * @param chunk chunk to write
    * @return writing result indicating success or failure
    */
  private[chunked] def writeChunk(chunk: Chunk)(implicit ec: ExecutionContext): Future[Unit] = Future {
    logger.debug("Starting writing chunk")
    val metadata = chunk.metadata.getBytes(charset)
    val body = chunk.body.getBytes(charset)
    // The metadata size counts the newline written after the metadata. Ten metadata bytes are sent
    // as size 11, and empty metadata as 0 with no newline.
    val metadataSize = partSize(metadata).toString
    val bodySize = body.length.toString
    val header = s"chunked 1.0,$metadataSize,$bodySize\n".getBytes(charset)
    stdout.write(header)
    if (metadata.nonEmpty) {
      stdout.write(metadata)
      stdout.write(newline)
    }
    if (body.nonEmpty)
      stdout.write(body)
    stdout.flush()
    logger.debug("Finished writing chunk")
  }

  private def partSize(part: Array[Byte]) = if (part.nonEmpty) part.length + nSize else 0

  private[chunked] def readFurther(inputStream: InputStream, size: Int): String = {
    if (size <= 0)
      return ""
    // The buffer is capped at 64 KiB. Exactly size bytes are read, and decoding waits until all of
    // them are collected, so a UTF-8 character split across reads stays intact.
    val buffer = new Array[Byte](math.min(size, readBufferSize))
    val output = new ByteArrayOutputStream(buffer.length)
    var read = 0
    var totalRead = 0
    while (totalRead < size) {
      val toRead = math.min(size - totalRead, buffer.length)
      read = inputStream.read(buffer, 0, toRead)
      if (read == -1)
        // Only a clean close before a header is tolerated. A close in the middle of a part
        // propagates out of run after the streams are closed.
        throw new UnexpectedEndOfStreamException
      output.write(buffer, 0, read)
      totalRead += read
    }
    new String(output.toByteArray, charset)
  }

  /**
    * Runs the main communication loop, where chunks are read and written.
    * Main logic of the search command (communication not included) should be passed as chunkProcessor.
    *
    * @param chunkProcessor function to process each chunk. Takes chunk read from Splunk as input and produces chunk and information
    *                       about being finished, that will be sent back to Splunk.
    */
  def run(chunkProcessor: (Chunk) => ProcessChunkResult): Unit = {

    try {
      @scala.annotation.tailrec
      def loop(): Unit = {
        // Each read and write waits at most timeout. A TimeoutException from Await ends the loop.
        val inputChunk = Await.result(readChunk()(executionContext), timeout)
        val processChunkResult = chunkProcessor(inputChunk)
        val writeFuture = writeChunk(processChunkResult.outputChunk)(executionContext)
          .map((_: Unit) => processChunkResult.finished)(executionContext)
        val shouldFinish = Await.result(writeFuture, timeout)
        if (!shouldFinish)
          loop()
      }
      loop()
    } catch {
      case _: ExpectedEndOfStreamException => logger.info("Splunk has closed stdin without sending a 'finished' chunk.")
    } finally {
      executionContext.shutdown()
      stdin.close()
      stdout.close()
      stderr.close()
    }
  }
}

object CEXC {

  private val defaultTimeout = 1.hours
  private val defaultExecutorThreads = 4
  private val logger = Logger(LoggerFactory.getLogger(getClass))

  /**
    * Creates new CEXC using standard input and standard output.
    * Read timeout and executor thread count are taken from the loaded config, with defaults when missing.
    */
  def apply(): CEXC = {
    val stdin = System.in
    val stdout = System.out
    val stderr = System.err
    val config = ConfigFactory.load()
    // The setting is read in milliseconds. A missing or invalid value falls back to one hour.
    val readTimeout: FiniteDuration = try {
      FiniteDuration(config.getDuration("cexc.read-timeout", TimeUnit.MILLISECONDS), TimeUnit.MILLISECONDS)
    } catch {
      case _: ConfigException => defaultTimeout
    }
    val executorThreads: Int = try {
      config.getInt("cexc.executor-threads")
    } catch {
      case _: ConfigException => defaultExecutorThreads
    }
    logger.info(s"Creating new CEXC handler with read timeout $readTimeout and $executorThreads executor threads")
    new CEXC(stdin, stdout, stderr, readTimeout, executorThreads)
  }
}
