/*
 * Collects an HTTP response body in memory and yields it as UTF-8 text, failing once the body
 * would pass the byte limit. onSubscribe keeps the first subscription and requests one batch, and
 * each onNext copies its buffers into the shared stream before requesting the next, so batches
 * arrive one at a time. The future from getBody settles in onComplete or onError.
 */
package ai.ml.code

import java.io.ByteArrayOutputStream
import java.net.http.HttpResponse
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.Flow

class BoundedBodySubscriber(private val limit: Int = 8 * 1024 * 1024) : HttpResponse.BodySubscriber<String> {
    private val result = CompletableFuture<String>()
    private val bytes = ByteArrayOutputStream()
    private var subscription: Flow.Subscription? = null

    override fun getBody(): CompletionStage<String> = result

    override fun onSubscribe(value: Flow.Subscription) {
        // Only the first subscription feeds the buffer, and any later one is cancelled.
        if (subscription != null) {
            value.cancel()
            return
        }
        subscription = value
        value.request(1)
    }

    override fun onNext(items: List<ByteBuffer>) {
        // Batches that arrive after an overflow are dropped.
        if (result.isDone) return
        items.forEach { buffer ->
            // Abort the download once the body would grow past the limit
            if (bytes.size().toLong() + buffer.remaining() > limit) {
                subscription?.cancel()
                result.completeExceptionally(IllegalArgumentException("Server response exceeds the client limit"))
                return
            }
            val chunk = ByteArray(buffer.remaining())
            buffer.get(chunk)
            bytes.write(chunk)
        }
        subscription?.request(1)
    }

    override fun onError(error: Throwable) {
        result.completeExceptionally(error)
    }

    override fun onComplete() {
        result.complete(bytes.toString(Charsets.UTF_8))
    }
}
