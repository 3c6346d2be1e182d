/*
 * Counter that each Types.ModuleID constant resets to its own code before taking it.
 */
package compiler;

final class ModuleIDCounter {
  static int counter = 0;
}
