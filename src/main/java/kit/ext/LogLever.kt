/*
 * Closed set of log levels; startLog writes nothing for OFF.
 */
package kit.ext

sealed interface LogLever {
    data object WARNING : LogLever
    data object ERROR : LogLever
    data object INFO : LogLever
    data object Debug : LogLever
    data object OFF : LogLever
}
