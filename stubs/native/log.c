/*
 * Stand-in for Android's system library liblog, which LMBook loads before lmbook and which a
 * desktop JVM lacks. lmbook calls nothing in it.
 */
void lmbook_log_stub(void) {
}
