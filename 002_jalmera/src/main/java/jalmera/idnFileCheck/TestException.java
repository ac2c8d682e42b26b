/*
 * Carries a String.format-ed message, prefixed by the scope text in braces when a scope is given.
 */
package jalmera.idnFileCheck;

/**
  Test exception data
  */
public class TestException extends Exception {

   public TestException(TestScope ts, String format, Object...args) {
    super( "{" + ts.toString() + "} " + String.format(format, args) );
   }

   public TestException(String format, Object...args) {
    super( String.format(format, args) );
   }

}
