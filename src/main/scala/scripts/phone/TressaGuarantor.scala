/*
 * A phone contact for the guarantor that answers only in quest stage 5 or 6. There it plays one
 * line from Lenna and one from the guarantor, then records the call. After the base run, Lenna
 * speaks a follow-up line in those stages.
 */
package scripts.phone

import scala.util.continuations._
import scripts.misc.TressaQuest

class TressaGuarantor extends PhoneContactScript with TressaQuest {
  def tressaGuarantorPortrait =
    "/dialogue/tressaguarantor.json"
  def tressaGuarantorPhonePortrait =
    tressaGuarantorPortrait + ":/default"

  override def contactInfo = Some(("tressaguarantor", tressaGuarantorPhonePortrait))

  override def call(): Boolean @cpsParam[Unit, Unit] = {
    if (!isStage5 && !isStage6) {
     noAnswer()
    }
    else {
      val lenna = dialogue("/dialogue/lenna.json")
      val guarantor = dialogue(tressaGuarantorPortrait)

      lenna.sayRef("telephone/tressa:guarantorCall/lenna1")
      guarantor.sayRef("telephone/tressa:guarantorCall/person2")

      setCalledGuarantor()
      true
    }
  }

  override def run(): Unit @cpsParam[Unit, Unit] = {
    super.run()

    if (isStage5 || isStage6) {
      dialogue("/dialogue/lenna.json").sayRef("telephone/tressa:guarantorCall/after")
    }
    else {
      // The empty branch needs cpsPass so it has the same continuation type as the speaking
      // branch.
      cpsPass
    }
  }
}
