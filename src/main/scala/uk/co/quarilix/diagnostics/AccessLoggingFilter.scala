/*
 * Play filter that writes one info log line per request with method, URI including query string,
 * response status and elapsed milliseconds from the injected clock.
 */
package uk.co.quarilix.diagnostics

import akka.stream.Materializer
import com.typesafe.scalalogging.StrictLogging
import play.api.mvc.{Filter, RequestHeader, Result}

import java.time.Clock
import scala.concurrent.{ExecutionContext, Future}

class AccessLoggingFilter(clock: Clock, implicit val mat: Materializer, implicit val executionContext: ExecutionContext)
    extends Filter with StrictLogging {

  override def apply(next: RequestHeader => Future[Result])(request: RequestHeader): Future[Result] = {
    val start = clock.millis()
    // Logging sits in map, so a result future that fails passes through without a log line.
    next(request).map { result =>
      logger.info(s"${request.method} ${request.uri} ${result.header.status} ${clock.millis() - start}ms")
      result
    }
  }
}
