package uk.co.quarilix.diagnostics

import play.api.mvc.Request

/**
 * Decides per request whether metrics may be served; implementations supply the access rule.
 */
trait MetricsSecurityStrategy {

  /** Given a request, return true if it is allowed access to the metrics.
   */
  def isAuthorised(request: Request[_]): Boolean
}
