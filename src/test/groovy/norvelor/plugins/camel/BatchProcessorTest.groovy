/*
 * Tests BatchProcessor by making it the only processor of a direct:in route in a new Camel
 * context, and by collecting each batch handed to the batchProcessor closure in the shared batches
 * list. start() merges each test's settings over defaults of one thread and a line closure that
 * adds "number:line" to the batch, then returns a producer template for sending bodies. The
 * context is stopped after each test.
 */
package norvelor.plugins.camel

import norvelor.camel.iterator.IteratorProvider
import org.apache.camel.CamelExecutionException
import org.apache.camel.Exchange
import org.apache.camel.ProducerTemplate
import org.apache.camel.builder.RouteBuilder
import org.apache.camel.impl.DefaultCamelContext
import org.junit.After
import org.junit.Test

import java.util.concurrent.CyclicBarrier
import java.util.concurrent.ExecutionException

import static org.junit.Assert.*

class BatchProcessorTest {

    // Yields each character of a String body, so 'ab' gives the items 'a' and 'b'.
    static class Letters implements IteratorProvider {
        Iterator create(Exchange exchange) { exchange.in.getBody(String).iterator() }
    }

    def context = new DefaultCamelContext()
    def batches = []

    ProducerTemplate start(Map settings) {
        // Map addition lets settings override the defaults, so threads: 10 replaces 1.
        def processor = new BatchProcessor([threads: 1, lineProcessor: { line, num, batch -> batch << "$num:$line" },
                                            batchProcessor: { batch -> batches << batch }] + settings)
        context.addRoutes(new RouteBuilder() {
            void configure() { from('direct:in').process(processor) }
        })
        context.start()
        context.createProducerTemplate()
    }

    @After
    void stop() { context.stop() }

    @Test
    void numbersIterableBodyUpToBatchSizeAndCarriesNumberingOn() {
        def template = start(batchSize: 2)
        template.sendBody('direct:in', ['a', 'b', 'c'])
        template.sendBody('direct:in', ['d'])
        // 'c' is beyond batchSize 2 and is left out, while 'd' is numbered 3, so numbering carries
        // on across exchanges.
        assert batches == [['1:a', '2:b'], ['3:d']]
    }

    @Test
    void closuresWithHeadersParameterGetHeaders() {
        start(lineProcessor: { line, num, batch, headers -> batch << "$line:$headers.name" },
              batchProcessor: { batch, headers -> batches << batch + headers.name })
            .sendBodyAndHeader('direct:in', ['a'], 'name', 'f')
        assert batches == [['a:f', 'f']]
    }

    @Test
    void iteratorProviderSuppliesTheItems() {
        start(iteratorProvider: Letters).sendBody('direct:in', 'ab')
        assert batches == [['1:a', '2:b']]
    }

    @Test
    void firstLineFailureReachesCallerAndSkipsBatch() {
        def template = start(lineProcessor: { line, num, batch -> throw new IllegalStateException("bad $line") })
        def e = assertThrows(CamelExecutionException) { template.sendBody('direct:in', ['a', 'b']) }
        assertTrue(e.cause.message.endsWith('bad a'))
        assert batches == []
    }

    @Test
    void closuresWithWrongParameterCountAreRefused() {
        [[lineProcessor: { line, num -> }], [batchProcessor: { batch, headers, extra -> }]].each { Map settings ->
            context = new DefaultCamelContext()
            def template = start(settings)
            def e = assertThrows(CamelExecutionException) { template.sendBody('direct:in', ['a']) }
            assertTrue(e.cause instanceof IllegalArgumentException)
            // The message must start with the name of the rejected setting, such as lineProcessor.
            assertTrue(e.cause.message.startsWith(settings.keySet()[0]))
            context.stop()
        }
    }

    @Test
    void linesOnManyThreadsAllReachTheBatch() {
        def template = start(threads: 10, lineProcessor: { line, num, batch -> batch << line })
        100.times { template.sendBody('direct:in', (1..50).toList()) }
        // All 100 exchanges must give batches of all 50 lines despite ten threads, so unique()
        // leaves just [50].
        assert batches*.size().unique() == [50]
    }

    @Test
    void poolHasConfiguredThreads() {
        def names = [].asSynchronized()
        start(lineProcessor: { line, num, batch -> sleep(50); names << Thread.currentThread().name })
            .sendBody('direct:in', ['a', 'b', 'c'])
        // With one thread, all three lines report the same thread name despite the sleep.
        assertEquals(1, names.unique().size())
    }

    @Test
    void concurrentExchangesWaitOnlyOnTheirOwnLines() {
        // The barrier only releases when the lines of both exchanges reach it at once.
        def barrier = new CyclicBarrier(2)
        def template = start(lineProcessor: { line, num, batch ->
            barrier.await(); if (line == 'bad') throw new IllegalStateException(line); batch << line })
        def sent = ['bad', 'ok'].collect { template.asyncSendBody('direct:in', [it]) }
        // The failure reaches only the 'bad' exchange's future, and 'ok' still gets its batch.
        assertThrows(ExecutionException) { sent[0].get() }
        sent[1].get()
        assert batches == [['ok']]
    }
}
