/*
 * A flow filter that holds a tag, an execution file path and a repository label; executing it only
 * writes its name and these three values to the info log.
 */
package cloud.prirolix.spark.filter

import cloud.prirolix.spark.filter.core._

class PythonActionFlowFilter(id: BigInt, name: String, private[spark] val parentFlows: Seq[Flow], private[spark] val Tag: String,
                             private[spark] val ExecutionFilePath: String, private[spark] val RepositoryLabel: String) extends FlowFilter(id, name, parentFlows) with SparkAlphaLazyLogging {

  /**
   * Parent nodes are the inherited Parents, with nothing added.
   */
  override def ParentNodes: Seq[Filter] = Parents

  override def executeInternal(): Unit = {
    logger.info("Executing PythonActionFlowFilter: {}", Name)
    logger.info("Tag: {}", Tag)
    logger.info("ExecutionFilePath: {}", ExecutionFilePath)
    logger.info("RepositoryLabel: {}", RepositoryLabel)
  }
}
