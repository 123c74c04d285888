/*
 * Builds a sample application from DiagnosticsFromContext named "example", registers two health
 * checks and routes /metrics and /healthcheck to the secured controllers. Tests call components to
 * reach those controllers and register more checks.
 */
package uk.co.quarilix.diagnostics.example

import com.codahale.metrics.health.HealthCheck
import play.api.routing.Router
import play.api.routing.sird._
import play.api.{Application, ApplicationLoader}
import uk.co.quarilix.diagnostics.DiagnosticsFromContext

import scala.concurrent.Future
import scala.concurrent.duration._

class ExampleApplicationLoader extends ApplicationLoader {

  override def load(context: ApplicationLoader.Context): Application = components(context).application

  def components(context: ApplicationLoader.Context): DiagnosticsFromContext =
    new DiagnosticsFromContext(context, "example") {
      // Plain check that always reports healthy with message pong.
      registerHealthCheck("ping", new HealthCheck {
        override def check(): HealthCheck.Result = HealthCheck.Result.healthy("pong")
      })
      // Future-based check; the test expects "done" as its message, with one second as its limit.
      registerHealthCheck("future", () => Future.successful("done"), 1.second)

      override lazy val router: Router = Router.from {
        case GET(p"/metrics") => secureMetricsController.metrics
        case GET(p"/healthcheck") => healthCheckController.healthCheck
      }
    }
}
