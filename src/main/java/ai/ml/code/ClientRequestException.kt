/*
 * A runtime failure for a client request that also carries a numeric status.
 */
package ai.ml.code

class ClientRequestException(message: String, val status: Int) : RuntimeException(message)
