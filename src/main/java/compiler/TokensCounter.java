/*
 * Next code for Types.Tokens; ZILCH resets it to 0 before the rest.
 */
package compiler;

final class TokensCounter {
  static int counter = 0;
}
