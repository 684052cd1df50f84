package unnamed

/**
 * Null-safe string helpers. Two nulls are equal; a null and a non-null never are.
 */
object StringUtils {

    /**
     * Compares [a] and [b], ignoring case when [ignoreCase] is true. For example
     * equals("live", "LIVE", true) is true, equals(null, "live", true) is false.
     */
    @JvmStatic
    fun equals(a: String?, b: String?, ignoreCase: Boolean): Boolean {
        if (a == null || b == null) {
            return a == null && b == null
        }
        return a.equals(b, ignoreCase)
    }
}
