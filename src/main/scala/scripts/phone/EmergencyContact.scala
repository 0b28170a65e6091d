/*
 * Phone contact that plays one fixed emergency line, sharing its portrait file with contactInfo.
 */
package scripts.phone

class EmergencyContact extends PhoneContactScript {
  val portrait = "/dialogue/emergency.json"

  override def contactInfo = Some("emergency", portrait + ":/default")

  override def call() = {
    dialogue(portrait).sayRef("telephone/emergency:dialogue")
    true
  }
}
