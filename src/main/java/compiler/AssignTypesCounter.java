/*
 * Shared counter that numbers the Types.AssignTypes constants from 0 (NUFFIN) to 11
 * (ASSIGNSHIFTRIGHT).
 */
package compiler;

final class AssignTypesCounter {
  static int counter = 0;
}
