/*
 * Starts at 1, so Types.ThreadType codes run from CONST 1 to VAR 7.
 */
package compiler;

final class ThreadTypeCounter {
  static int counter = 1;
}
