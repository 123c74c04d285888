/*
 * Checks that the strategy accepts only an Authorization header of exactly "Bearer " plus the
 * token, rejecting a missing header and a lowercase scheme.
 */
package uk.co.quarilix.diagnostics

import org.junit.Assert._
import org.junit.Test
import play.api.test.FakeRequest

class BearerTokenMetricsSecurityStrategyTest {

  @Test def authorisesOnlyTheExactBearerToken(): Unit = {
    val strategy = new BearerTokenMetricsSecurityStrategy("t1")
    assertTrue(strategy.isAuthorised(FakeRequest().withHeaders("Authorization" -> "Bearer t1")))
    assertFalse(strategy.isAuthorised(FakeRequest()))
    assertFalse(strategy.isAuthorised(FakeRequest().withHeaders("Authorization" -> "bearer t1")))
  }
}
