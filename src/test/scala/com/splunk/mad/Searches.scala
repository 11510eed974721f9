package com.splunk.mad

import java.io.File
import java.nio.file.Files

import com.splunk.splunkd.{SearchOutput, Splunkd, SplunkdServer}

import scala.collection.JavaConverters._

/** Runs searches through the splunkd stand-in and the mad command, as the README does. */
object Searches {
  val classpath: String = sys.props.getOrElse("surefire.test.class.path", sys.props("java.class.path"))
  val root = new File(sys.props.getOrElse("basedir", "."))
  val defaultConf = new File(root, "default/mad.conf")
  lazy val events: Seq[Map[String, String]] = Splunkd.readCsv(Splunkd.read(new File(root, "stubs/sample/events.csv")))._2

  def home(): File = Files.createTempDirectory("splunk").toFile

  /** A copy of default/mad.conf with the given lines replaced (an empty replacement drops the line). */
  def conf(replace: (String, String)*): File = {
    val file = File.createTempFile("mad", ".conf")
    val text = replace.foldLeft(Splunkd.read(defaultConf)) { case (t, (from, to)) => t.replace(from + "\n", to + "\n") }
    Files.write(file.toPath, text.getBytes("UTF-8"))
    file
  }

  def batch(args: String*): SearchOutput = batchWith(defaultConf, home(), 100)(args: _*)

  def batchWith(conf: File, home: File, rows: Int)(args: String*): SearchOutput = {
    val server = new SplunkdServer(conf, None, events)
    try Splunkd.search(server, events, args, "search_1", classpath, home, rows)
    finally server.stop()
  }

  /** The real-time search of the README: the sample events from the start of the ninth day on. */
  def realtime(kvstore: File, home: File = Searches.home(), conf: File = defaultConf, rows: Int = 8, pace: Long = 100)
              (args: String*): (SearchOutput, Seq[String]) = {
    val server = new SplunkdServer(conf, Some(kvstore), events)
    try {
      val out = Splunkd.search(server, events, args, "rt_1", classpath, home, rows, Some(1767916800), pace)
      (out, server.posts.asScala.toVector)
    } finally server.stop()
  }

  def log(home: File): String = Splunkd.read(new File(home, "var/log/splunk/mad-log.log"))
}
