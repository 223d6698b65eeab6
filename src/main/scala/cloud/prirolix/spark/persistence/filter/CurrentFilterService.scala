package cloud.prirolix.spark.persistence.filter

import java.util.concurrent.ConcurrentHashMap

import com.tellario.core.model.identity.BasePrincipal

import cloud.prirolix.spark.filter.core.Filter

import scala.collection.mutable

/**
 * The filters of the websocket operation the current principal handles, by id. Each operation has
 * its own, named by the principal's filter resolution key.
 */
object CurrentFilterService {

  private val filtersByResolutionKey = new ConcurrentHashMap[String, mutable.Map[BigInt, Filter]]()

  private def currentResolutionKey: String =
    BasePrincipal.getCurrent.getProperty("spark.core.current_filter_resolution_key").asInstanceOf[String]

  def initAndGetForCurrentWSOperation(): mutable.Map[BigInt, Filter] =
    filtersByResolutionKey.computeIfAbsent(currentResolutionKey, (_: String) => mutable.LinkedHashMap.empty[BigInt, Filter])

  /**
   * Makes a filter of the current operation known by its id.
   */
  def put(filter: Filter): Unit = initAndGetForCurrentWSOperation().put(filter.Id, filter)

  /**
   * The current operation's filter of that id; NoSuchElementException when there is none.
   */
  def getAs[T <: Filter](filterId: BigInt): T = initAndGetForCurrentWSOperation()(filterId).asInstanceOf[T]
}
