/*
 * Endpoint behind the bearer-token check that runs every registered health check and answers a
 * JSON object keyed by check name, each with healthy and message.
 */
package uk.co.quarilix.diagnostics

import com.codahale.metrics.health.HealthCheckRegistry
import play.api.libs.json.{JsObject, Json}
import play.api.mvc.{Action, AnyContent, ControllerComponents}

import scala.jdk.CollectionConverters._

class HealthCheckController(healthCheckRegistry: HealthCheckRegistry, val bearerToken: String,
    protected val controllerComponents: ControllerComponents) extends SecurableByBearerToken {

  def healthCheck: Action[AnyContent] = SecuredByBearerToken(Action {
    val results = healthCheckRegistry.runHealthChecks().asScala
    val json = JsObject(results.map { case (name, result) =>
      // Option wraps a message that may be null before it is written as JSON.
      name -> Json.obj("healthy" -> result.isHealthy, "message" -> Option(result.getMessage))
    })
    // One unhealthy check makes the whole answer 500; an empty registry passes forall and gives
    // 200 with {}.
    if (results.values.forall(_.isHealthy)) Ok(json) else InternalServerError(json)
  })
}
