package app.request

/** Message descriptor. */
class MessageInfo(
    /** Message text to display. */
    var message: String,

    var longDuration: Boolean
)
