// Stand-in for a Prebid Server, on 127.0.0.1 at a free port: GET /status, and POST /openrtb2/auction,
// where for each imp the highest-priced bidder whose media type the imp asks for wins.
package prebidserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class PrebidServer(private val bidders: List<Bidder>) : AutoCloseable {
    /** mediaType is the imp object that the bidder fills: "banner" or "native". */
    class Bidder(val name: String, val price: Double, val adm: String, val mediaType: String)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    @Volatile
    var lastRequest: JSONObject? = null
        private set

    val auctionUrl: String
        get() = "http://127.0.0.1:${server.address.port}/openrtb2/auction"

    init {
        server.createContext("/status") { it.reply(200, JSONObject().put("status", "ok").toString()) }
        // Stored request ids in the body are ignored and the fixed bidders answer, whereas a real
        // Prebid Server merges in the stored requests that those ids name and asks its bidder
        // adapters.
        server.createContext("/openrtb2/auction") { exchange ->
            val request = JSONObject(exchange.requestBody.bufferedReader().readText())
            lastRequest = request
            val imps = request.getJSONArray("imp")
            val seatbids = (0 until imps.length()).map { imps.getJSONObject(it) }.mapNotNull { imp ->
                bidders.filter { imp.has(it.mediaType) }.maxByOrNull { it.price }?.let { seatbid(imp.getString("id"), it) }
            }
            if (seatbids.isEmpty()) {
                exchange.reply(204, null)
            } else {
                exchange.reply(200, JSONObject().put("id", request.getString("id")).put("seatbid", JSONArray(seatbids)).put("cur", "USD").toString())
            }
        }
        server.start()
    }

    private fun seatbid(impId: String, bidder: Bidder): JSONObject {
        val targeting = JSONObject().put("hb_bidder", bidder.name).put("hb_pb", String.format(Locale.US, "%.2f", bidder.price))
        val bid = JSONObject()
            .put("id", "$impId-${bidder.name}")
            .put("impid", impId)
            .put("price", bidder.price)
            .put("adm", bidder.adm)
            .put("ext", JSONObject().put("prebid", JSONObject().put("type", bidder.mediaType).put("targeting", targeting)))
        return JSONObject().put("seat", bidder.name).put("bid", JSONArray().put(bid))
    }

    private fun HttpExchange.reply(status: Int, body: String?) {
        val bytes = body?.toByteArray()
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(status, bytes?.size?.toLong() ?: -1)
        bytes?.let { responseBody.write(it) }
        close()
    }

    override fun close() = server.stop(0)
}
