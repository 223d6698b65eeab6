package cloud.prirolix.spark.filter.core

import org.apache.logging.log4j.{LogManager, Logger}

/**
 * A log4j logger named after the class, made on first use.
 */
trait SparkAlphaLazyLogging {
  @transient protected lazy val logger: Logger = LogManager.getLogger(getClass)
}
