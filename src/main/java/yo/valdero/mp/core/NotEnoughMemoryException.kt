package yo.valdero.mp.core

/** The photo is too big to be decoded in the memory left. */
class NotEnoughMemoryException(message: String) : RuntimeException(message)
