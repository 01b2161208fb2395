/*
 * Checked exception that carries a public int code along with a message or cause; its string form
 * is the cause's text whenever a cause exists.
 */
package R;

public class E2eeException extends Exception {
   public int code;

   public E2eeException(int code, Throwable cause) {
      super(cause);
      this.code = code;
   }

   public E2eeException(int code, String message) {
      super(message);
      this.code = code;
   }

   /**
    * Passes no code, so code keeps the int default of 0.
    */
   public E2eeException(String message, Throwable cause) {
      super(message, cause);
   }

   public E2eeException(Throwable cause) {
      super(cause);
      this.code = -100;
   }

   @Override
   public String toString() {
      // When there is a cause, only the cause's text is returned, so this exception's message and
      // code are left out.
      Throwable inner = this.getCause();
      return inner != null ? inner.toString() : super.toString();
   }
}
