/*
 * Starts MADMain in its own JVM with a temporary SPLUNK_HOME, writes one preview getinfo chunk to
 * its stdin, and checks that the reply names the command type, that the process exits with status
 * 0 on its own, and that it logs the Java version. Java version strings are also parsed directly.
 */
package com.splunk.mad

import java.io.File
import java.nio.charset.StandardCharsets.UTF_8
import java.util.concurrent.TimeUnit

import com.splunk.mad.util.Util
import com.splunk.splunkd.Splunkd
import org.junit.Assert._
import org.junit.Test

class MADMainTest {

  @Test def previewGetinfoIsAnsweredWithTheCommandTypeAndTheCommandEnds(): Unit = {
    // Search ids starting with rt_ are answered as stateful, the others as events.
    for ((sid, commandType) <- Seq("search_1" -> "events", "rt_1" -> "stateful")) {
      val home = Searches.home()
      // The test later reads mad-log.log from this folder.
      new File(home, "var/log/splunk").mkdirs()
      val builder = new ProcessBuilder("java", "-cp", Searches.classpath, "com.splunk.mad.MADMain")
      builder.environment().put("SPLUNK_HOME", home.getPath)
      val process = builder.start()
      val metadata = Splunkd.getinfo("http://127.0.0.1:1", "key", sid, Seq("trending", "cpu", "span=1h"), preview = true).compactPrint
      process.getOutputStream.write(s"chunked 1.0,${metadata.length},0\n$metadata".getBytes(UTF_8))
      process.getOutputStream.flush()

      // readAll returns only once stdout closes, so the command must end after this single preview
      // getinfo.
      val stdout = new String(Splunkd.readAll(process.getInputStream), UTF_8)
      assertTrue(process.waitFor(30, TimeUnit.SECONDS))
      assertEquals(0, process.exitValue())
      val reply = s"""{"type":"$commandType"}"""
      // The reply's metadata size counts the newline written after it.
      assertEquals(s"chunked 1.0,${reply.length + 1},0\n$reply\n", stdout)
      assertTrue(Splunkd.read(new File(home, "var/log/splunk/mad-log.log")).contains("JAVA VERSION"))
    }
  }

  @Test def javaVersionsWithAndWithoutAMinorNumberPassTheStartCheck(): Unit = {
    // "1.8.0_292" gives (1, 8), a bare "17" gives (17, 0), and 1.5 is rejected with the version in
    // the message.
    assertEquals((1, 8), Util.getJavaVersion("1.8.0_292"))
    assertEquals((17, 0), Util.getJavaVersion("17"))
    try { Util.getJavaVersion("1.5.0"); fail() } catch { case e: RuntimeException => assertTrue(e.getMessage.contains("1.5.0")) }
  }
}
