package norvelor.camel.iterator

import org.apache.camel.Exchange

/**
 * Makes the iterator over an exchange's items that a BatchProcessor reads its batch from.
 */
interface IteratorProvider {
    Iterator create(Exchange exchange)
}
