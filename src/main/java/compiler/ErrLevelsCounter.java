/*
 * Counter that each Types.ErrLevels constant resets to its own code before taking it.
 */
package compiler;

final class ErrLevelsCounter {
  static int counter = 0;
}
