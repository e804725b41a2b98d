package norvelor.plugins.camel

/**
 * <p> Adds additional configuration properties for the camel route
 */
class RouteConfig {

    /**
     * The period in milliseconds to poll for events pertaining to the completion of processing, default is 500 ms
     */
    long completionCheckPeriod = 500

    /**
     * Whether or not to wait until the route is complete before continuing with the rest of the script
     * Waiting is accomplished by polling at a {@link RouteConfig#completionCheckPeriod}, default is <code>true</code>
     */
    boolean waitTillDone = true

    /**
     * Whether or not to use a polling consumer.
     * Default value is null, meaning no value has been specified
     */
    Boolean usePolling
}
