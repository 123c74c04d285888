/*
 * Play error handler that answers every client and server error as JSON holding status and
 * message. Client errors pass Play's message through unchanged, while server errors are logged
 * with their exception.
 */
package uk.co.quarilix.diagnostics

import com.typesafe.scalalogging.StrictLogging
import play.api.http.HttpErrorHandler
import play.api.libs.json.Json
import play.api.mvc.{RequestHeader, Result, Results}
import play.api.{Environment, Mode}

import scala.concurrent.Future

class JsonErrorHandler(environment: Environment) extends HttpErrorHandler with StrictLogging {

  override def onClientError(request: RequestHeader, statusCode: Int, message: String): Future[Result] =
    Future.successful(jsonError(statusCode, message))

  override def onServerError(request: RequestHeader, exception: Throwable): Future[Result] = {
    logger.error(s"Error serving ${request.method} ${request.uri}", exception)
    // In Prod the exception text is hidden; for example, a missing-token failure shows its full
    // message in Test mode but only "Internal server error" in Prod.
    val message = if (environment.mode == Mode.Prod) "Internal server error" else exception.getMessage
    Future.successful(jsonError(500, message))
  }

  private def jsonError(statusCode: Int, message: String): Result =
    Results.Status(statusCode)(Json.obj("status" -> statusCode, "message" -> message))
}
