/*
 * End-to-end tests that run the example application on an Akka HTTP server bound to a free
 * loopback port and call it with the JDK HTTP client. They cover token checks and gzip on metrics,
 * health checks that fail or time out, JSON errors in Test and Prod mode, the access log and
 * Graphite. Each start stops the previous server, and stop runs after every test.
 */
package uk.co.quarilix.diagnostics.example

import ch.qos.logback.classic.{Logger, spi}
import ch.qos.logback.core.read.ListAppender
import org.junit.Assert._
import org.junit.{After, Test}
import org.slf4j.LoggerFactory
import play.api.libs.json.Json
import play.api.{ApplicationLoader, Environment, Mode}
import play.core.server.{AkkaHttpServer, Server, ServerConfig}
import uk.co.quarilix.diagnostics.{AccessLoggingFilter, DiagnosticsFromContext}

import java.io._
import java.net._
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.util.zip.GZIPInputStream
import scala.concurrent.duration._
import scala.concurrent.Future
import scala.jdk.CollectionConverters._

class ExampleApplicationTest {

  /**
   * Both tokens come from configuration; tests that omit them reach the missing-token error.
   */
  private val tokens = Seq("metrics.bearerToken" -> "m1", "healthcheck.bearerToken" -> "h1")
  private var server: Option[Server] = None

  /** One application at a time: metrics-play shares its registry. */
  private def start(mode: Mode, settings: (String, AnyRef)*): (DiagnosticsFromContext, Int) = {
    stop()
    val components = new ExampleApplicationLoader().components(
      ApplicationLoader.Context.create(Environment.simple(mode = mode), settings.toMap))
    // Port 0 lets the system pick a free port, read back through httpPort.
    server = Some(AkkaHttpServer.fromApplication(components.application,
      ServerConfig(port = Some(0), address = "127.0.0.1", mode = mode)))
    (components, server.get.httpPort.get)
  }

  @After def stop(): Unit = {
    server.foreach(_.stop())
    server = None
  }

  private def get(port: Int, path: String, headers: String*): HttpResponse[Array[Byte]] = {
    val request = HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:$port$path"))
    // headers takes alternating names and values, such as "Authorization", "Bearer m1".
    if (headers.nonEmpty) request.headers(headers: _*)
    HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofByteArray())
  }

  @Test def metricsNeedTheBearerTokenAndAreGzipped(): Unit = {
    val (_, port) = start(Mode.Test, tokens: _*)
    assertEquals(401, get(port, "/metrics").statusCode)
    // The health check token is valid but wrong here, so 403 rather than 401.
    assertEquals(403, get(port, "/metrics", "Authorization", "Bearer h1").statusCode)
    val response = get(port, "/metrics", "Authorization", "Bearer m1", "Accept-Encoding", "gzip")
    assertEquals(200, response.statusCode)
    assertEquals("gzip", response.headers.firstValue("Content-Encoding").get)
    val meters = Json.parse(new GZIPInputStream(new ByteArrayInputStream(response.body))) \ "meters"
    // The first request's 401 is counted under example.401.
    assertEquals(1, (meters \ "example.401" \ "count").as[Int])
  }

  @Test def healthCheckAnswersEachRegisteredCheck(): Unit = {
    val (components, port) = start(Mode.Test, tokens: _*)
    val healthy = get(port, "/healthcheck", "Authorization", "Bearer h1")
    assertEquals(200, healthy.statusCode)
    assertEquals(Json.obj("ping" -> Json.obj("healthy" -> true, "message" -> "pong"),
      "future" -> Json.obj("healthy" -> true, "message" -> "done")), Json.parse(healthy.body))

    // Checks registered on a running application are seen by the next request.
    components.registerHealthCheck("failing", () => Future.failed(new RuntimeException("down")), 1.second)
    // Future.never with a 100ms limit forces the timeout path.
    components.registerHealthCheck("slow", () => Future.never, 100.millis)
    val unhealthy = get(port, "/healthcheck", "Authorization", "Bearer h1")
    assertEquals(500, unhealthy.statusCode)
    val json = Json.parse(unhealthy.body)
    assertEquals(Json.obj("healthy" -> false, "message" -> "down"), (json \ "failing").get)
    assertFalse((json \ "slow" \ "healthy").as[Boolean])
    assertTrue((json \ "slow" \ "message").as[String].contains("timed out"))
  }

  @Test def errorsAnswerJson(): Unit = {
    val (_, port) = start(Mode.Test)
    // An unknown route gives 404 with an empty message.
    assertEquals(Json.obj("status" -> 404, "message" -> ""), Json.parse(get(port, "/missing").body))
    val noToken = get(port, "/metrics", "Authorization", "Bearer m1")
    // Without configured tokens the lazy lookup throws on first use, giving 500.
    assertEquals(500, noToken.statusCode)
    val message = (Json.parse(noToken.body) \ "message").as[String]
    assertTrue(message, message.contains("'metrics.bearerToken' configuration option or as a 'METRICS_BEARER_TOKEN'"))

    val (_, prodPort) = start(Mode.Prod)
    assertEquals(Json.obj("status" -> 500, "message" -> "Internal server error"), Json.parse(get(prodPort, "/metrics").body))
  }

  @Test def accessLogHasOneLinePerRequest(): Unit = {
    val appender = new ListAppender[spi.ILoggingEvent]
    appender.start()
    // Attached to the filter's own logger, so only access lines are captured.
    LoggerFactory.getLogger(classOf[AccessLoggingFilter]).asInstanceOf[Logger].addAppender(appender)
    val (_, port) = start(Mode.Test, tokens: _*)
    get(port, "/metrics")
    get(port, "/missing?q=1")
    // The trailing duration varies, so only method, URI and status are compared.
    assertEquals(List("GET /metrics 401", "GET /missing?q=1 404"),
      appender.list.asScala.map(_.getFormattedMessage.split(" ").take(3).mkString(" ")))
  }

  @Test def reportsMetricsToGraphite(): Unit = {
    val graphite = new ServerSocket(0, 50, InetAddress.getLoopbackAddress)
    graphite.setSoTimeout(90000)
    start(Mode.Test, "metrics.graphite.host" -> "127.0.0.1",
      "metrics.graphite.port" -> Int.box(graphite.getLocalPort))
    // The first line the reporter sends is expected to carry the example prefix.
    val line = new BufferedReader(new InputStreamReader(graphite.accept().getInputStream)).readLine()
    assertTrue(line, line.startsWith("example."))
  }
}
