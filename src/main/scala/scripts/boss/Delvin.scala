package scripts.boss

/**
 * Declares no members; referencing it only triggers one-time singleton initialization.
 */
object Delvin
