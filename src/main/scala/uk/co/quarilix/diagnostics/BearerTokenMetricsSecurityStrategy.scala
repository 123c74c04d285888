/*
 * Grants metrics access only when the request's Authorization header exactly equals "Bearer "
 * followed by the configured token.
 */
package uk.co.quarilix.diagnostics

import play.api.http.HeaderNames
import play.api.mvc.Request

class BearerTokenMetricsSecurityStrategy(bearerToken: String) extends MetricsSecurityStrategy {

  private val requiredAuthorizationValue = s"Bearer $bearerToken"
  override def isAuthorised(request: Request[_]): Boolean = {
    // An absent header yields None, so the request is refused.
    request.headers.get(HeaderNames.AUTHORIZATION).contains(requiredAuthorizationValue)
  }
}
