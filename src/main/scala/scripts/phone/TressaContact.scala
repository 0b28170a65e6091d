/*
 * A phone contact that answers only in quest stage 2 or 3, speaking a line and marking Tressa as
 * called. After the base run, Lenna adds a hint in those same stages.
 */
package scripts.phone

import scala.util.continuations._
import scripts.misc.TressaQuest

class TressaContact extends PhoneContactScript with TressaQuest {

  override def contactInfo = Some(("tressa", tressaPhonePortrait))

  override def call(): Boolean @cpsParam[Unit, Unit] = {
    if (!isStage2 && !isStage3) {
      noAnswer()
    }
    else {
      dialogue(tressaPortrait).sayRef("telephone/tressa:stage2")
      setCalledTressa()
      true
    }
  }

  override def run(): Unit @cpsParam[Unit, Unit] = {
    super.run()
    if (isStage2 || isStage3) {
      dialogue("/dialogue/lenna.json").sayRef("telephone/tressa:stage2Hint")
    }
    else {
      cpsPass
    }
  }
}
