/*
 * Compares a version string with the fixed VERSION by exact, case-sensitive equality; null gives
 * false.
 */
package games.my.mrgs.internal;

/**
 * Checks that MRGService runs with the dependencies of its own version.
 */
class MRGSDependenciesChecker {

    private static final String VERSION = "6.0.0-a03";

    static boolean hasSameVersion(String version) {
        return VERSION.equals(version);
    }
}
