/*
 * Looks up a typed setting in Play configuration, then in a JVM system property, then in an
 * environment variable, with both of the last two under the second name. A PropertyConverter
 * parses the raw strings. getOrEnvOptional does the lookup, and getOrEnv throws when none of the
 * three sources yields a value.
 */
package uk.co.quarilix.diagnostics

import play.api.{ConfigLoader, Configuration}

object ConfigurationExtensions {

  implicit class ConfigurationWithEnvironment(configuration: Configuration) {

    def getOrEnvOptional[T](configurationPropertyName: String, jvmPropertyName: String)(implicit configLoader: ConfigLoader[T], propertyConverter: PropertyConverter[T]): Option[T] = {
      // Reads a property by name, treating nulls and unconvertible values as absent.
      val nullSafeRead = { propertyReader: (String => String) =>
        // A null read counts as absent, and so does a string the converter rejects, such as "abc"
        // for Int, so the next source is tried.
        Option(propertyReader(jvmPropertyName)).flatMap { propertyAsString =>
          scala.util.Try(propertyConverter(propertyAsString)).toOption
        }
      }
      // orElse takes its argument by name, so system properties and the environment are read only
      // when the earlier source gave nothing.
      configuration.getOptional[T](configurationPropertyName)
        .orElse(nullSafeRead(System.getProperty))
        .orElse(nullSafeRead(System.getenv))
    }

    def getOrEnv[T](description: String, configurationPropertyName: String, jvmPropertyName: String)(implicit configLoader: ConfigLoader[T], propertyConverter: PropertyConverter[T]): T =
      getOrEnvOptional(configurationPropertyName, jvmPropertyName) match {
        case Some(value) => value
        case None =>
          throw new IllegalStateException(s"You must provide a $description either as a '$configurationPropertyName' configuration option or as a '$jvmPropertyName' environment variable ")
      }
  }

  implicit val stringPropertyConverter: PropertyConverter[String] = new PropertyConverter[String] {
    override def apply(value: String): String = value
  }

  implicit val intPropertyConverter: PropertyConverter[Int] = new PropertyConverter[Int] {
    override def apply(value: String): Int = Integer.parseInt(value)
  }

  sealed trait PropertyConverter[T] {
    def apply(value: String): T
  }
}
