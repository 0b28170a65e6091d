/*
 * Answers every call with an engaged message and returns false.
 */
package scripts.phone

class PlayerContact extends PhoneContactScript {
  override def call() = {
    showText("This number is engaged.")
    false
  }
}
