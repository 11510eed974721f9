/*
 * Checks the chunked-protocol loop of CEXC by feeding raw "chunked 1.0,<metadata bytes>,<body
 * bytes>" text as stdin, passing each parsed Chunk to a processor callback and then inspecting
 * stdout or the exception that ends the run. The tests cover byte-accurate framing, chunks read
 * back to back from a stream that stays open, and malformed or truncated input.
 */
package com.splunk.chunked

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, PipedInputStream, PipedOutputStream}
import java.nio.charset.StandardCharsets.UTF_8

import org.junit.Assert._
import org.junit.Test

import scala.concurrent.duration._

class CEXCTest {

  /**
   * Wraps the input as UTF-8 bytes, collects stdout and stderr in memory and returns both decoded;
   * the other constructor arguments are fixed for every test that uses this helper.
   */
  private def run(input: String)(processor: Chunk => ProcessChunkResult): (String, String) = {
    val stdout = new ByteArrayOutputStream()
    val stderr = new ByteArrayOutputStream()
    new CEXC(new ByteArrayInputStream(input.getBytes(UTF_8)), stdout, stderr, 5.seconds, 1).run(processor)
    (stdout.toString("UTF-8"), stderr.toString("UTF-8"))
  }

  @Test def aChunkIsReadAndAnsweredWithItsSizesInBytes(): Unit = {
    var seen = Option.empty[Chunk]
    // The sizes are byte counts, not characters: `{"a"}` is 5 bytes, and "héllo" is 6 because é
    // takes two bytes in UTF-8; the upper-cased reply "HÉLLO" is also 6 bytes.
    val (out, _) = run("chunked 1.0,5,6\n{\"a\"}héllo") { chunk =>
      seen = Some(chunk)
      ProcessChunkResult(Chunk(chunk.metadata, chunk.body.toUpperCase), finished = true)
    }
    assertEquals(Some(Chunk("{\"a\"}", "héllo")), seen)
    // The metadata size counts the newline written after it.
    assertEquals("chunked 1.0,6,6\n{\"a\"}\nHÉLLO", out)
  }

  @Test def chunksThatArriveTogetherAreEachReadWithoutWaitingForMore(): Unit = {
    // stdin stays open, as splunkd leaves it while it waits for the replies.
    val stdin = new PipedOutputStream()
    val input = new PipedInputStream(stdin)
    // Both chunks are written before run starts and the pipe is never closed, so the test can only
    // end if each chunk is parsed from the bytes already buffered.
    stdin.write("chunked 1.0,2,1\n{}achunked 1.0,2,1\n{}b".getBytes(UTF_8))
    var bodies = Vector.empty[String]
    new CEXC(input, new ByteArrayOutputStream(), new ByteArrayOutputStream(), 5.seconds, 1).run { chunk =>
      bodies :+= chunk.body
      // Returning finished on the second chunk is the only thing that stops the loop here, since
      // the open pipe never reaches end of stream.
      ProcessChunkResult(chunk, finished = bodies.size == 2)
    }
    assertEquals(Vector("a", "b"), bodies)
  }

  @Test def malformedInputEndsTheRun(): Unit = {
    val echo = (c: Chunk) => ProcessChunkResult(c, finished = false)
    // Empty input ends the run quietly: nothing is written and nothing is thrown.
    assertEquals(("", ""), run("")(echo))
    for ((input, reason) <- Seq("chunked 1.1,0,0\n" -> "wrong header version", "chunk 1.0,0,0\n" -> "incorrect header",
      "x" * 300 -> "\\n not found")) {
      try { run(input)(echo); fail(input) }
      catch { case e: ParseException => assertEquals("Chunk parsing failed, " + reason, e.getMessage) }
    }
    // The header announces 10 metadata bytes but only 2 follow before the stream ends.
    try { run("chunked 1.0,10,0\n{}")(echo); fail() }
    catch { case _: UnexpectedEndOfStreamException => }
  }
}
