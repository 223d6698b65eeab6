package cloud.prirolix.spark.filter.core

import java.util.AbstractMap.SimpleEntry

import com.tellario.spark.model.exec.FilterProgressStatus

/**
 * A step of a flow, with the filters it reads from.
 */
abstract class Filter(val Id: BigInt, val Name: String) extends SparkAlphaLazyLogging {

  def ParentNodes: Seq[Filter]

  def executeInternal(): Unit

  /**
   * Logs a step of this filter's execution with its details.
   */
  def logProgress(filterProgressStatus: FilterProgressStatus, details: Seq[SimpleEntry[String, AnyRef]]): Unit = {
    logger.info(s"$Name $filterProgressStatus: ${details.map(detail => detail.getKey + "=" + detail.getValue).mkString(", ")}")
  }
}

/**
 * A filter that other filters of a flow can read from.
 */
trait Flow extends Filter

/**
 * A filter of a flow that reads from parent flows.
 */
abstract class FlowFilter(id: BigInt, name: String, val Parents: Seq[Flow]) extends Filter(id, name) with Flow
