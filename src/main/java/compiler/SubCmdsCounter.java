/*
 * Next code to hand to a Types.SubCmds constant, starting at 0 for NONE.
 */
package compiler;

final class SubCmdsCounter {
  static int counter = 0;
}
