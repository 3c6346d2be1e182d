/*
 * Next code for Types.ThreadStatus, giving ENDOFTHREADS 0 and SUSPENDED 3.
 */
package compiler;

final class ThreadStatusCounter {
  static int counter = 0;
}
