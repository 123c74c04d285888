/*
 * Builds Play application components with diagnostics wired in: a metrics registry, a health-check
 * registry, optional Graphite reporting, bearer-token-protected metrics and health-check
 * controllers, request filters and a JSON error handler. Graphite reporting and the registry's
 * stop hook are set up in the constructor body, so they run once when the components are built.
 * Each of them adds an application-lifecycle stop hook that shuts it down. Metrics carry name as
 * their label, both in Graphite and in the request metrics filter.
 */
package uk.co.quarilix.diagnostics

import com.codahale.metrics.health.{HealthCheck, HealthCheckRegistry}
import com.codahale.metrics.MetricFilter
import com.codahale.metrics.graphite.{Graphite, GraphiteReporter}
import com.kenshoo.play.metrics.{Metrics, MetricsController, MetricsFilterImpl, MetricsImpl}
import com.typesafe.scalalogging.StrictLogging
import play.api.http.HttpErrorHandler
import play.api.mvc.EssentialFilter
import play.api.{ApplicationLoader, BuiltInComponentsFromContext}
import play.filters.gzip.GzipFilter

import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit
import scala.concurrent.duration.FiniteDuration
import scala.concurrent.{Await, Future}

abstract class DiagnosticsFromContext(context: ApplicationLoader.Context, val name: String)
    extends BuiltInComponentsFromContext(context) with StrictLogging with DiagnosticsComponents
{
  import ConfigurationExtensions._

  /**
   * Lazy, so the registry is created only when Graphite reporting, the controllers or the metrics
   * filter first need it.
   */
  private lazy val metrics: Metrics = new MetricsImpl(applicationLifecycle, configuration)

  private lazy val healthCheckRegistry: HealthCheckRegistry = new HealthCheckRegistry()

  applicationLifecycle.addStopHook { () =>
    Future.successful(healthCheckRegistry.shutdown())
  }

  def registerHealthCheck(healthCheckName: String, healthCheck: HealthCheck): Unit = {
    logger.info(s"Registering health check $healthCheckName")
    healthCheckRegistry.register(healthCheckName, healthCheck)
  }

  /**
   * Wraps an asynchronous check, and its string becomes the healthy message. A failed future, or
   * one not completed within duration (for example 5 seconds), makes Await throw, and the check
   * then reports unhealthy.
   */
  def registerHealthCheck(healthCheckName: String, healthCheck: () => Future[String], duration: FiniteDuration): Unit = {
    val actualHealthCheck = new HealthCheck {
      override def check(): HealthCheck.Result = {
        try {
          HealthCheck.Result.healthy(Await.result(healthCheck(), duration))
        }
        catch {
          case exception: Throwable => HealthCheck.Result.unhealthy(exception)
        }
      }
    }
    registerHealthCheck(healthCheckName, actualHealthCheck)
  }

  val maybeGraphiteHost: Option[String] = configuration.getOrEnvOptional[String]("metrics.graphite.host", "GRAPHITE_HOST")

  // Report metrics to Graphite every minute when a Graphite host is configured.
  maybeGraphiteHost.foreach { graphiteHost =>
    // Without a usable port value in any of the three sources, the port defaults to 2003.
    val graphitePort = configuration.getOrEnvOptional[Int]("metrics.graphite.port", "GRAPHITE_PORT").getOrElse(2003)
    logger.info("Sending metrics to {}:{}", graphiteHost, graphitePort)
    val graphite = new Graphite(new InetSocketAddress(graphiteHost, graphitePort))
    val reporter = GraphiteReporter.forRegistry(metrics.defaultRegistry)
      .prefixedWith(name)
      .convertRatesTo(TimeUnit.SECONDS)
      .convertDurationsTo(TimeUnit.MILLISECONDS)
      .filter(MetricFilter.ALL)
      .build(graphite)
    reporter.start(1, TimeUnit.MINUTES)
    applicationLifecycle.addStopHook { () =>
      Future.successful(reporter.stop())
    }
  }

  lazy val secureMetricsController: SecureMetricsController = {
    val metricsController = new MetricsController(metrics, controllerComponents)
    new SecureMetricsController(metricsController, metricsBearerToken, controllerComponents)
  }

  lazy val healthCheckController: HealthCheckController =
    new HealthCheckController(healthCheckRegistry, healthCheckBearerToken, controllerComponents)

  /**
   * Play applies filters in sequence order, so access logging is outermost and also times the
   * metrics and gzip stages. Overriding labelPrefix makes the request metrics carry name.
   */
  override def httpFilters: Seq[EssentialFilter] = {
    val metricsFilter = new MetricsFilterImpl(metrics) {
      override def labelPrefix: String = name
    }
    val accessLoggingFilter = new AccessLoggingFilter(clock, materializer, executionContext)
    Seq(accessLoggingFilter, metricsFilter, new GzipFilter())
  }

  override lazy val httpErrorHandler: HttpErrorHandler = new JsonErrorHandler(environment)
}
