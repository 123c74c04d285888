/*
 * Wraps actions so they run only when the Authorization header exactly equals "Bearer " plus
 * bearerToken. A missing header gives 401, and any other value gives 403.
 */
package uk.co.quarilix.diagnostics

import play.api.mvc.{Action, BaseController}

import scala.concurrent.Future

trait SecurableByBearerToken extends BaseController {

  val bearerToken: String

  /**
   * Lazy, so an implementing class's bearerToken is initialized before it is read.
   */
  private lazy val requiredAuthorizationValue: String = "Bearer " + bearerToken

  def SecuredByBearerToken[A](action: Action[A]): Action[A] = Action.async(action.parser) { request =>
    request.headers.get(AUTHORIZATION) match {
      case None => Future.successful(Unauthorized("unauthorized"))
      case Some(headerValue) if headerValue != requiredAuthorizationValue  => Future.successful(Forbidden("forbidden"))
      case _ => action(request)
    }
  }
}
