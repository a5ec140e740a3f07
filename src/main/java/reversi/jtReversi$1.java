package reversi;

/**
 * Declares no fields or methods, so it adds no state or behaviour.
 */
class jtReversi$1 {

}
