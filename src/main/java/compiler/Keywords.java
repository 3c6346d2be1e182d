/*
 * Tells whether an identifier is a reserved word of the compiled language, so it can't be used as
 * a user name. The match is exact and case-sensitive, so "if" is reserved but "If" is not, and
 * mixed-case entries such as "UTCport" and "FSopen" match only in that spelling.
 */
package compiler;

final class Keywords {
  /**
   * A string switch compares with equals against each label, so the grouped labels all fall
   * through to true. A null name throws NullPointerException rather than returning false.
   */
  public static boolean isKeyword (String name) {
    switch (name) {
      case "int8":
      case "eeint8":
      case "int16":
      case "eeint16":
      case "int32":
      case "eeint32":
      case "string":
      case "assert":
      case "return":
      case "for":
      case "next":
      case "if":
      case "then":
      case "elseif":
      case "else":
      case "endif":
      case "do":
      case "while":
      case "until":
      case "loop":
      case "select":
      case "case":
      case "is":
      case "to":
      case "endselect":
      case "bin":
      case "dec":
      case "hex":
      case "thread":
      case "threadsuspend":
      case "threadstart":
      case "threadsleep":
      case "input":
      case "const":
      case "and":
      case "or":
      case "active":
      case "inactive":
      case "on":
      case "off":
      case "digitalpullup":
      case "digitalnopullup":
      case "analogref3":
      case "analogref4":
      case "analogref5":
      case "serialport":
      case "digitalport":
      case "analogport":
      case "flexport":
      case "flexstatus":
      case "tcpip":
      case "aes":
      case "clientport":
      case "UTCport":
      case "FSopen":
      case "FSclose":
      case "FSread":
      case "html":
      case "email":
      case "easymail":
      case "emailport":
      case "eestring":
      case "flstring":
      case "flint32":
      case "flint16":
      case "flint8":
      case "setcounters":
      case "setpingtimers":
      case "setkoutputs":
      case "setsdxinputs":
      case "function":
      case "endfunction":
      case "array":
      case "endthread":
        return true;

      default:
        return false;

    }
  }
}
