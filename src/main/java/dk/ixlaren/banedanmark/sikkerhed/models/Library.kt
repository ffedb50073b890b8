package dk.ixlaren.banedanmark.sikkerhed.models

/**
 * The top level of the rules JSON: the app info text and the documents.
 */
data class Library(
    var appInfoText: String = "",
    val documents: MutableList<Document> = ArrayList()
)
