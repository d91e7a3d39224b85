/* Empty host stand-in for the card readers' native libraries (Wlt, wlt2bmp, iskaer), which no
 * registry serves: it lets the classes that load them initialise on the test JVM. */
