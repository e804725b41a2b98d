// Example runner: batches the lines of each file in a folder through BatchProcessor in a Camel
// route, and waits for the route as RouteConfig says. Run: see README.
import norvelor.camel.iterator.IteratorProvider
import norvelor.plugins.camel.BatchProcessor
import norvelor.plugins.camel.RouteConfig
import org.apache.camel.Exchange
import org.apache.camel.builder.NotifyBuilder
import org.apache.camel.builder.RouteBuilder
import org.apache.camel.impl.DefaultCamelContext

class Lines implements IteratorProvider {
    Iterator create(Exchange exchange) { exchange.in.getBody(String).readLines().iterator() }
}

def folder = args[0]
def processor = new BatchProcessor(iteratorProvider: Lines,
        lineProcessor: { line, lineNum, batch -> batch << "$lineNum: $line" },
        batchProcessor: { batch, headers -> println "${headers[Exchange.FILE_NAME]}: $batch" })
def context = new DefaultCamelContext()
context.addRoutes(new RouteBuilder() {
    void configure() { from("file:$folder?noop=true").process(processor) }
})
def config = new RouteConfig()
def files = new File(folder).listFiles().count { it.file && !it.hidden }
def done = new NotifyBuilder(context).whenCompleted(files).create()
context.start()
while (config.waitTillDone && files && !done.matches()) {
    sleep(config.completionCheckPeriod)
}
context.stop()
