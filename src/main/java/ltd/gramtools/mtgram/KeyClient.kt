package ltd.gramtools.mtgram

/** The flag emoji a name starts with, or null when it does not start with one. */
fun leadingFlag(name: String): String? {
    if (name.isEmpty()) return null
    val points = name.codePoints().iterator()
    if (!points.hasNext()) return null
    val a = points.nextInt()
    if (!points.hasNext()) return null
    val b = points.nextInt()
    // A flag is a pair of regional indicator symbols, U+1F1E6..U+1F1FF.
    return if (a in 0x1F1E6 until 0x1F200 && b in 0x1F1E6 until 0x1F200) {
        String(intArrayOf(a, b), 0, 2)
    } else {
        null
    }
}
