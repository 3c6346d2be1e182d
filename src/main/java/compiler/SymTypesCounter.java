/*
 * Next code for a Types.SymTypes constant, so LABEL gets 0 and CONST gets 16.
 */
package compiler;

final class SymTypesCounter {
  static int counter = 0;
}
