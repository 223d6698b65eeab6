package cloud.prirolix.spark;

/**
 * The scope of the Spark session a message runs in: it starts without one and clears the one the
 * message used.
 */
public class SparkSessionWrapper implements AutoCloseable {

    public SparkSessionWrapper() {
        SparkSessionLocator.clearCurrentSession();
    }

    @Override
    public void close() {
        SparkSessionLocator.clearCurrentSession();
    }
}
