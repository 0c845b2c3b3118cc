/*
 * Runs a block, printing any Throwable and returning errorBlock's value instead (null by default);
 * finallyBlock runs in every case.
 */
package kit.ext

inline fun <T> ignoreError(
    errorBlock: (Throwable) -> T? = { null },
    finallyBlock: () -> Unit = {},
    block: () -> T
): T? {
    return try {
        block()
    } catch (throwable: Throwable) {
        throwable.printStackTrace()
        errorBlock(throwable)
    } finally {
        finallyBlock()
    }
}
