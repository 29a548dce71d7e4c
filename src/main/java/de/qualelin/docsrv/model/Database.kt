/*
 * Opens the MongoDB database "docsrv" lazily on first use, at the URI in the docsrv.mongo
 * property, and hands out its collections. Also derives the session language and the signed-in
 * user from the browser.
 */
package de.qualelin.docsrv.model

import kweb.ElementCreator
import kweb.WebBrowser
import org.litote.kmongo.KMongo
import org.litote.kmongo.findOne
import org.litote.kmongo.getCollection
import standin.signedInUser

object Database {
    private val database by lazy {
        KMongo.createClient(System.getProperty("docsrv.mongo", "mongodb://localhost:27017")).getDatabase("docsrv")
    }
    val files get() = database.getCollection<FileData>("files")
    val documents get() = database.getCollection<Document>("documents")
    /**
     * Read again on every access; an empty collection gives a default Config.
     */
    val currentConfig get() = database.getCollection<Config>("config").findOne() ?: Config()
}

@JvmName("dbOf")
fun db(creator: ElementCreator<*>) = Database

fun ElementCreator<*>.db() = Database

/**
 * Uses the first two letters, lowercased, so "en-US,en;q=0.9" gives "en". No header gives "de".
 */
fun WebBrowser.getSessionLanguage() = acceptLanguage?.take(2)?.lowercase() ?: "de"

fun WebBrowser.getAuthenticatedUser() = signedInUser(url)

@get:JvmName("authenticatedUser")
val WebBrowser.authenticatedUser get() = getAuthenticatedUser()
