/**
 * Command actions listener
 */
interface CommandsListener {
}
