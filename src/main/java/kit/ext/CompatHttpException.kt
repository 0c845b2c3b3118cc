package kit.ext

/**
 * Exception carrying a numeric errorCode beside its message; errorCode stays mutable after
 * construction.
 */
class CompatHttpException(var errorCode: Int, msg: String) : Exception(msg)
