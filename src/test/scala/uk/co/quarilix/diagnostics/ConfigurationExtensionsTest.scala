/*
 * Tests the configuration extensions: configuration wins over a JVM system property, which wins
 * over the environment variable. A value that cannot be converted reads as None, and the required
 * form throws.
 */
package uk.co.quarilix.diagnostics

import org.junit.Assert._
import org.junit.Test
import play.api.Configuration
import uk.co.quarilix.diagnostics.ConfigurationExtensions._

class ConfigurationExtensionsTest {

  @Test def configurationWinsOverPropertyWhichWinsOverEnvironment(): Unit = {
    // PATH serves as an environment variable set on the test machine, so with nothing else present
    // its value is returned.
    assertEquals(Some(System.getenv("PATH")), Configuration.empty.getOrEnvOptional[String]("path", "PATH"))
    System.setProperty("PATH", "property")
    try {
      assertEquals(Some("property"), Configuration.empty.getOrEnvOptional[String]("path", "PATH"))
      assertEquals(Some("configured"), Configuration("path" -> "configured").getOrEnvOptional[String]("path", "PATH"))
    } finally System.clearProperty("PATH")
  }

  @Test def unconvertibleOrMissingValuesAreAbsent(): Unit = {
    System.setProperty("TEST_PORT", "abc")
    try assertEquals(None, Configuration.empty.getOrEnvOptional[Int]("port", "TEST_PORT"))
    finally System.clearProperty("TEST_PORT")
    val exception = assertThrows(classOf[IllegalStateException],
      () => Configuration.empty.getOrEnv[String]("token", "a.token", "A_TOKEN"))
    // The message names both the configuration key and the environment variable.
    assertTrue(exception.getMessage.contains("'a.token' configuration option or as a 'A_TOKEN'"))
  }
}
