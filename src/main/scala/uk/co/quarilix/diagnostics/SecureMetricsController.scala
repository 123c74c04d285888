/*
 * Puts the metrics library's metrics action behind the same bearer-token check as the health check
 * endpoint.
 */
package uk.co.quarilix.diagnostics

import com.kenshoo.play.metrics.MetricsController
import play.api.mvc.{Action, AnyContent, ControllerComponents}

class SecureMetricsController(metricsController: MetricsController, val bearerToken: String,
    protected val controllerComponents: ControllerComponents) extends SecurableByBearerToken {

  def metrics: Action[AnyContent] = SecuredByBearerToken(metricsController.metrics)
}
