package cloud.prirolix.spark.filter.persisted

import com.typesafe.config.Config

import cloud.prirolix.spark.filter.core.Filter

import scala.collection.JavaConverters._

/**
 * The stored form of a filter: its parents by id, and its properties as text.
 */
abstract class FilterPersisted(val Id: BigInt, val Name: String, val Type: String, val Parents: Seq[BigInt], val Props: Map[String, String]) {

  def ParentNodes: Seq[BigInt]

  def ToFilter(): Filter
}

/**
 * Reads the values of a stored filter, held as a Config (from JSON, for example).
 */
class FilterPersistedReader(persisted: Config) {

  def readAsBigInt(key: String): BigInt = BigInt(persisted.getLong(key))

  def readAsString(key: String): String = persisted.getString(key)

  def readAsBigIntSeq(key: String): Seq[BigInt] = persisted.getLongList(key).asScala.map(id => BigInt(id.longValue())).toList

  /**
   * An absent map reads as empty.
   */
  def readAsOptionalMap(key: String): Map[String, String] =
    if (persisted.hasPath(key)) persisted.getObject(key).unwrapped().asScala.map { case (name, value) => name -> String.valueOf(value) }.toMap
    else Map.empty
}
