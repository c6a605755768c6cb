/*
 * An error list row that carries the error text and a button label.
 */
package app.stations

class ErrorItem(val buttonText:String, errorText: String):  ListItem(ItemType.TYPE_ERROR, text = errorText)
