// Stand-in for the MongoDB server: mongo-java-server with its memory backend, loaded with the example
// data in stubs/data (one JSON file a collection). Port: -Dmongo.port (27017).
package standin

import com.mongodb.client.MongoClients
import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend
import java.io.File
import org.bson.BsonArray
import org.bson.BsonDocument

fun startMongoStandIn(port: Int): String {
    // Data lives only in memory and is lost when the process ends, unlike MongoDB's.
    val server = MongoServer(MemoryBackend())
    server.bind("localhost", port)
    val uri = "mongodb://localhost:${server.localAddress.port}"
    val database = MongoClients.create(uri).getDatabase("docsrv")
    File("stubs/data").listFiles()!!.forEach { file ->
        database.getCollection(file.nameWithoutExtension, BsonDocument::class.java)
            .insertMany(BsonArray.parse(file.readText()).map { it.asDocument() })
    }
    return uri
}

fun main() {
    println("MongoDB stand-in at ${startMongoStandIn(System.getProperty("mongo.port", "27017").toInt())}")
    Thread.currentThread().join()
}
