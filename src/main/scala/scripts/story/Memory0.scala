package scripts.story

/**
 * Has no body, so this singleton holds no state or behavior.
 */
object Memory0
