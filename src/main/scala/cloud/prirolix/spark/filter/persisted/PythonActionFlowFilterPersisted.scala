/*
 * Stores a PythonActionFlowFilter with its parents kept as ids rather than Flow objects. Either
 * auxiliary constructor builds it, from a FilterPersistedReader or from a live filter, and both
 * fix Type to "PythonActionFlowFilter"; ToFilter rebuilds the live filter by fetching each parent
 * id from CurrentFilterService as a Flow.
 */
package cloud.prirolix.spark.filter.persisted

import cloud.prirolix.spark.filter.PythonActionFlowFilter
import cloud.prirolix.spark.filter.core.Flow
import cloud.prirolix.spark.persistence.filter.CurrentFilterService

import scala.reflect.runtime.universe._

/**
 * The default Props puts x and y at 0; the constructor from a live filter passes no Props, so it
 * always gets this default.
 */
case class PythonActionFlowFilterPersisted(override val Id: BigInt, override val Name: String, override val Type: String, override val Parents: Seq[BigInt],
                                           Tag: String, ExecutionFilePath: String, RepositoryLabel: String,
                                           override val Props: Map[String, String] = Map("x" -> "0", "y" -> "0")) extends FilterPersisted(Id, Name, Type, Parents, Props) {
  override def ParentNodes: Seq[BigInt] = Parents

  def this(reader: FilterPersistedReader) {
    this(reader.readAsBigInt("Id"), reader.readAsString("Name"), "PythonActionFlowFilter", reader.readAsBigIntSeq("Parents"),
      reader.readAsString("Tag"), reader.readAsString("ExecutionFilePath"), reader.readAsString("RepositoryLabel"),reader.readAsOptionalMap("Props"))
  }

  def this(pythonActionFlowFilter : PythonActionFlowFilter) {
    this(pythonActionFlowFilter.Id, pythonActionFlowFilter.Name, "PythonActionFlowFilter", pythonActionFlowFilter.parentFlows.map(flow => flow.Id),
      pythonActionFlowFilter.Tag, pythonActionFlowFilter.ExecutionFilePath, pythonActionFlowFilter.RepositoryLabel)
  }

  override def ToFilter(): PythonActionFlowFilter = {
    // Parent ids are looked up in stored order, so the rebuilt filter keeps the persisted parent
    // ordering.
    new PythonActionFlowFilter(Id, Name, Parents.map(flowId => CurrentFilterService.getAs[Flow](flowId)), Tag, ExecutionFilePath, RepositoryLabel)
  }
}
