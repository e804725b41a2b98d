/*
 * Reads up to batchSize items from a Camel exchange, either from an iterator built by the
 * configured provider class or from the body as an Iterable, and submits one curried line closure
 * per item to a thread pool. Each line closure gets the item, a running line number and the shared
 * batch list, plus the headers when it takes four parameters. After every task has finished, the
 * first failure is rethrown; otherwise the batch closure receives the filled list, and the headers
 * when it takes two parameters.
 */
package norvelor.plugins.camel

import java.util.concurrent.Future
import norvelor.camel.iterator.IteratorProvider
import org.apache.camel.Exchange
import org.apache.camel.Processor
import org.slf4j.LoggerFactory

/**
 * Processes lines in batch from a iterable payload.  If an iteratorProvider is not used, the batch
 * processor assumes that the payload is iterable
 *
 */
class BatchProcessor implements Processor{

    int threads = 10
    int batchSize = 50
    /**
     * Kept on the instance, so numbering carries over between exchanges: after a first exchange of
     * 50 lines, the next one starts at 51.
     */
    int lineNum
    Class<IteratorProvider> iteratorProvider
    Closure lineProcessor
    Closure batchProcessor
    def logger = LoggerFactory.getLogger(BatchProcessor)

    void process(Exchange exchange) {
        def executor = exchange.context.executorServiceStrategy.newFixedThreadPool(this, "batchProcessor", threads)
        Iterator iterator = null
        def headers = exchange.in.headers
        if(iteratorProvider) {
            iterator = iteratorProvider.newInstance().create(exchange)
        }
        else {
            iterator = exchange.in.getBody(Iterable).iterator()
        }
        // Every line closure gets this same list, and the batch closure later receives it.
        List batch = [].asSynchronized()
        def futures = []
        Exception exception = null
        def curriedProcessor

        (1..batchSize).each {
            // With 3 items and batchSize 50, three tasks are submitted and the other iterations do
            // nothing; items past batchSize stay unread.
            if(iterator.hasNext()) {
                lineNum++
                def line = iterator.next()
                switch (lineProcessor.parameterTypes.length) {
                    case 3:
                        curriedProcessor = lineProcessor.curry(line, lineNum, batch)
                        break
                    case 4:
                        curriedProcessor = lineProcessor.curry(line, lineNum, batch, headers)
                    break
                    default:
                        throw new IllegalArgumentException("lineProcessor must have at least three arguments")
                }
                futures.add(executor.submit(curriedProcessor))
            }
        }

        // the first failure is rethrown after all lines are done, later ones are only logged
        futures.each {Future future ->
            try {
                future.get()
            }
            catch(Exception e) {
                if(exception) {
                    logger.error("Another exception occurred", e)
                }
                else {
                    exception = e
                }
            }
        }

        futures.clear()

        if(exception) {
            throw exception
        }

        // Reached only when no line task failed.
        switch (batchProcessor.parameterTypes.length) {
            case 1:
                curriedProcessor = batchProcessor.curry(batch)
                break
            case 2:
                curriedProcessor = batchProcessor.curry(batch, headers)
                break
            default:
                throw new IllegalArgumentException("batchProcessor must have one or two arguments")
        }

        curriedProcessor()
    }
}
