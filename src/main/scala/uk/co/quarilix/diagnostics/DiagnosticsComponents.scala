/*
 * Mixin giving a UTC system clock and the two bearer tokens; the implementer supplies
 * configuration.
 */
package uk.co.quarilix.diagnostics

import play.api.Configuration

import java.time.Clock

trait DiagnosticsComponents {
  import ConfigurationExtensions._

  def configuration: Configuration

  val clock: Clock = Clock.systemUTC()

  /**
   * Lazy, so a missing token fails only when first read, not at construction.
   */
  lazy val metricsBearerToken: String =
    configuration.getOrEnv[String]("metrics bearer token", "metrics.bearerToken", "METRICS_BEARER_TOKEN")

  lazy val healthCheckBearerToken: String =
    configuration.getOrEnv[String]("health check bearer token", "healthcheck.bearerToken", "HEALTHCHECK_BEARER_TOKEN")
}
