/*
 * Checks that a stored Python action filter becomes a filter whose parents are found among the
 * current operation's filters, that it executes and logs its details, and that it can be stored
 * again to the same form. Before each test, a new principal with a random resolution key is set,
 * and the parent filter with id 1 is put for that operation.
 */
package cloud.prirolix.spark.filter.persisted

import java.io.StringWriter
import java.util.UUID

import cloud.prirolix.spark.filter.PythonActionFlowFilter
import cloud.prirolix.spark.persistence.filter.CurrentFilterService
import com.tellario.core.model.SerDeHelper
import com.tellario.core.model.identity.BasePrincipal
import org.apache.logging.log4j.{Level, LogManager}
import org.apache.logging.log4j.core.Logger
import org.apache.logging.log4j.core.appender.WriterAppender
import org.apache.logging.log4j.core.layout.PatternLayout
import org.junit.jupiter.api.Assertions.{assertEquals, assertThrows}
import org.junit.jupiter.api.{AfterEach, BeforeEach, Test}

/**
 * A Python action filter of the current operation: from its stored form, with its parents from
 * CurrentFilterService, executed, and stored again.
 */
class PythonActionFlowFilterPersistedTest {

  private val parent = new PythonActionFlowFilter(BigInt(1), "extract", Seq.empty, "v1", "extract.py", "repo")

  private def reader(json: String) = new FilterPersistedReader(SerDeHelper.convertJsonToConfig(json))

  @BeforeEach
  def startOperation(): Unit = {
    val principal = new BasePrincipal(7L)
    // A random key gives each test its own filter map in CurrentFilterService, because nothing
    // shown ever clears those maps.
    principal.setProperty("spark.core.current_filter_resolution_key", UUID.randomUUID().toString)
    BasePrincipal.setCurrentPrincipal(principal)
    // Registering id 1 here is what lets "Parents": [1] resolve in the tests.
    CurrentFilterService.put(parent)
  }

  @AfterEach
  def endOperation(): Unit = BasePrincipal.removeCurrentPrincipal()

  @Test
  def storedFilterBecomesAFilterWithItsParentsThatExecutesAndIsStoredAgain(): Unit = {
    val persisted = new PythonActionFlowFilterPersisted(reader(
      """{"Id": 2, "Name": "load", "Parents": [1], "Tag": "v2", "ExecutionFilePath": "load.py", "RepositoryLabel": "repo", "Props": {"x": "0", "y": "0"}}"""))
    val filter = persisted.ToFilter()
    assertEquals(Seq(parent), filter.ParentNodes)

    val filterLogger = LogManager.getLogger(classOf[PythonActionFlowFilter]).asInstanceOf[Logger]
    val log = new StringWriter()
    // With the "%msg%n" pattern each logged line is only the message, so the captured text splits
    // into exact lines to compare.
    val appender = WriterAppender.createAppender(PatternLayout.newBuilder().withPattern("%msg%n").build(), null, log, "capture", false, true)
    appender.start()
    filterLogger.addAppender(appender)
    filterLogger.setLevel(Level.INFO)
    // Removing the appender in finally keeps it off the shared logger even when execution throws.
    try filter.executeInternal()
    finally filterLogger.removeAppender(appender)
    assertEquals(Seq("Executing PythonActionFlowFilter: load", "Tag: v2", "ExecutionFilePath: load.py", "RepositoryLabel: repo"), log.toString.linesIterator.toSeq)

    // Storing the built filter again must give a value equal to the one read from JSON, Props
    // included.
    assertEquals(persisted, new PythonActionFlowFilterPersisted(filter))
  }

  @Test
  def absentPropsReadAsEmptyAndParentsMustBeFiltersOfTheOperation(): Unit = {
    val persisted = new PythonActionFlowFilterPersisted(reader(
      """{"Id": 3, "Name": "report", "Parents": [1, 99], "Tag": "v2", "ExecutionFilePath": "report.py", "RepositoryLabel": "repo"}"""))
    assertEquals(Map.empty, persisted.Props)
    assertEquals(Seq(BigInt(1), BigInt(99)), persisted.ParentNodes)
    // Id 99 was never put for this operation, so building the filter must fail the way
    // CurrentFilterService.getAs does for an unknown id.
    assertThrows(classOf[NoSuchElementException], () => persisted.ToFilter())
  }
}
