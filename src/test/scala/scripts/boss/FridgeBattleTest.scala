package scripts.boss

import java.net.InetSocketAddress
import com.sun.net.httpserver.HttpServer
import org.junit.Assert._
import org.junit.Test
import net.bytten.inceptus.item.ItemRegistry
import net.bytten.inceptus.model.mob.{Mob, NPCMob}
import net.bytten.inceptus.persist.Persist
import scripts.Play
import scripts.Play.{after, until}

/** The fridge battle (parts 1 to 5 with Everywhere's glitched-Lance fight) and
 * GlitchMiniboss through the runner, and the rules they rest on. */
class FridgeBattleTest {
  def part(n: String) = new Play("scripts.boss.FridgeBattlePart" + n, "scene")

  /** A geoip server on this machine answering the two lines country and city. */
  def withGeoip[A](body: => A): A = {
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/", ex => {
      val b = "Norway\nBergen\n".getBytes
      ex.sendResponseHeaders(200, b.length); ex.getResponseBody.write(b); ex.close()
    })
    server.start()
    val before = System.getProperty("fridge.geoipUrl")
    System.setProperty("fridge.geoipUrl", "http://127.0.0.1:" + server.getAddress.getPort + "/")
    try body finally { System.setProperty("fridge.geoipUrl", before); server.stop(0) }
  }

  @Test def theWholeChain(): Unit = withGeoip {
    val p = part("1")
    p("give MISSINGLASSES")
    val intro = until(p, "tick 30")(_ == "[say fridge:archangellenna] story/fridge:intro")
    assertTrue(Seq("[save] disabled", "[warp] disabled", "[pets] disabled", "[title] bosses:title/fridge")
      .forall(intro.contains))
    val glitches = until(p, "tick 30")(_.startsWith("[teleport] scene:world-dungeon9:8fridge_spawn2"))
    assertTrue(glitches.count(_.startsWith("[remove] NPCMob #projectile")) > 10)
    assertFalse(p.player.getInventory.contains("MISSINGLASSES"))
    // part 2: the answer of the geoip server comes in, then the player walks off an edge and
    // takes the sword
    val part2 = p.engine.getWorld.getScripts.collectFirst { case s: FridgeBattlePart2 => s }.get
    for (_ <- 0 until 250 if part2.city.isEmpty) Thread.sleep(20)
    p("tick 30", "move 10 -1", "tick 30")
    val elder = p("interact trick_sword", "tick 30")
    assertTrue(elder.mkString("\n"), elder.contains("[say elder:glitch] story/fridge:elder2(" + System.getProperty("user.name") + " of Bergen, Norway)"))
    until(p, "hurt elder", "wait 300")(_ == "[compassion] #elder on")
    val saved = p("message elder compassion") ++ until(p, "tick 30")(_ == "[say lance:glitch] story/fridge:lance")
    assertTrue(saved.containsSlice(Seq("[flag] elderSaved=true", "[achievement] save_elder")))
    assertEquals(4, saved.count(_.startsWith("[remove] NPCMob #fakeHero")))   // part 2b's fake heroes
    // part 3 and Everywhere's glitched Lance
    until(p, "hurt fakeHero", "wait 1000")(_ == "[compassion] #fakeHero on")   // each hit meets his shield
    val lance = p("message fakeHero compassion") ++ until(p, "tick 30")(_ == "[hud] bindings hidden")
    assertTrue(lance.mkString("\n"), lance.containsSlice(Seq("[flag] lanceSaved=true", "[achievement] save_lance")))
    // part 4: the mouth dies once its tiles are spent; 4b's mirror; 4c's fridge; part 5's ending
    until(p, "tick 60")(_.startsWith("[remove] NPCMob #mouth "))
    until(p, "tick 10")(_.startsWith("[effect] TileGapsEffect"))   // part 4b's mirror world
    assertNotNull(p("tick 2").toString, p.runner.findMob("mirror"))
    p("die")
    until(p, "tick 60")(_ == "[sound] long_sweep")
    val four = p("hearts 0") ++ until(p, "tick 30")(_ == "[music] silence")
    assertTrue(four.exists(_.startsWith("[remove] NPCMob #mirror")))
    assertTrue(p("tick 30", "move 10 -1", "tick 90").contains("[say lenna:default] story/fridge:pizza"))
    val end = p("tick 30", "interact fridge") ++ until(p, "tick 60")(_.startsWith("[teleport] scene:world-palace-tower:win"))
    assertTrue(end.contains("[save] meta cheated=false ending=Perfect"))
  }

  @Test def eachPartHandsOverToTheNextWithFullHearts(): Unit = {
    val p = part("2b")
    val out = until(p, "hearts 1", "tick 30")(_ == "[say lance:glitch] story/fridge:lance")
    assertEquals(3.0, p.runner.scene.getPlayerMob.getHearts, 0)   // part 3 starts with the hearts refilled
    // no bound item: the fake heroes have no skill and die
    assertEquals(4, out.count(_.startsWith("[remove] NPCMob #fakeHero")))
    val proxy = new Play("scripts.boss.FridgeBattleProxy", "npc")
    assertFalse(proxy("tick 10").contains("[save] disabled"))
    proxy.runner.scene.setPlayerFrozen(true)
    assertTrue(proxy("tick 2").containsSlice(Seq("[remove] NPCMob #npc 10.0,4.0 state=0", "[save] disabled")))
  }

  @Test def aDeathRetriesTheStage(): Unit = {
    val p = part("2")
    p("tick 60", "move 10 -1", "tick 30", "interact trick_sword", "tick 30")
    val retry = p("die", "tick 60")
    assertTrue(retry.exists(_.startsWith("[remove] NPCMob #elder")))
    assertTrue(retry.contains("[teleport] scene:world-dungeon9:8fridge_spawn2 (10.0, 11.0)"))
    assertTrue(p("move 10 -1", "tick 30").exists(_.startsWith("[spawn] PickupMob #trick_sword")))
    val four = part("4")
    until(four, "tick 30")(_ == "[hud] bindings hidden")
    val again = four("die", "tick 120")
    assertTrue(again.containsSlice(Seq("[teleport] scene:world-dungeon9:8fridge_spawn2 (10.0, 10.0)",
      "[music] 8fridge")) && again.contains("[teleport] scene:world-dungeon9:8fridge_spawn (10.0, 10.0)"))
    assertTrue(again.contains("[hud] bindings hidden"))   // the fight starts again
  }

  @Test def aDeathStartsTheElderFightAfresh(): Unit = {   // his hits count from none again
    val p = part("2")
    p("tick 60", "move 10 -1", "tick 30", "interact trick_sword", "tick 30")
    for (_ <- 1 to 6) p("hurt elder", "wait 300")
    p("die", "tick 60", "move 10 -1", "tick 30", "interact trick_sword", "tick 30")
    val hits = (1 to 7).map(_ => p("hurt elder", "wait 300").contains("[compassion] #elder on"))
    assertEquals(Seq(false, false, false, false, false, false, true), hits)   // compassion at the 7th
  }

  @Test def aDeathRestoresTheGlitchedLance(): Unit = {   // Everywhere's fight after part 3
    val p = part("3")
    p("tick 60", "move 10 10", "wait 3000")
    for (_ <- 1 to 4) p("hurt fakeHero", "wait 1000")
    assertTrue(p.runner.findMob("fakeHero").getHearts < 11)
    assertFalse(p("die", "wait 2500").contains("[frozen] player"))
    assertEquals(11.0, p.runner.findMob("fakeHero").getHearts, 0)   // a new one, with full hearts
  }

  @Test def withTheFridgeGoneAFakeGameOverShows(): Unit = {
    val p = new Play(null, "scene")   // part 4b in the room where part 4 ends
    p.engine.getWorld.gotoScene("scene:world-dungeon9:8fridge_spawn", new net.bytten.gameutil.Vec2D(10, 10))
    p("run scripts.boss.FridgeBattlePart4b", "tick 60", "die")
    until(p, "tick 30")(_ == "[sound] long_sweep")   // part 4c: the fridge charges
    val over = until(p, "hurt fridge", "tick 5")(_ == "[sound] menu_confirm")   // 5 hits: the fridge dies
    assertTrue(over.mkString("\n"), over.containsSlice(Seq("[music] 8fridge", "[menu] ui/saveMenu:gameOver")))
    assertEquals(3, over.count(_.startsWith("[select]")))   // it goes round the menu once by itself
    assertNotNull(p("tick 10").toString, p.runner.findMob("fridge"))
  }

  @Test def eachHitOnTheMirrorCostsThePlayerAHeart(): Unit = {
    val p = new Play(null, "scene")   // part 4c, the mirror's controls no longer flipped
    p.engine.getWorld.gotoScene("scene:world-dungeon9:8fridge_spawn", new net.bytten.gameutil.Vec2D(10, 10))
    p("run scripts.boss.FridgeBattlePart4b", "tick 60", "die")
    until(p, "tick 30")(_ == "[sound] long_sweep")
    assertTrue(p("hurt mirror", "tick 2").contains("[burst] #mirror"))
    assertEquals(2.0, p.runner.scene.getPlayerMob.getHearts, 0)
    assertNotNull(p.runner.findMob("mirror"))
    val end = until(p, "hurt mirror", "tick 2")(_ == "[music] silence")   // part 5
    assertTrue(end.exists(_.startsWith("[remove] NPCMob #mirror")))
  }

  /** A fake hero with that equipment (damageable, dies with no skill, compassionable), facing N. */
  def hero(p: Play, items: Seq[String], flags: Boolean*): FakeHero = {
    val eq = items.map(ItemRegistry.generate).toList
    p.runner.attach("scripts.boss.FakeHero", "npc", (() => eq) +: flags.map(Boolean.box).toArray[AnyRef])
    p("tick 1")
    val npc = p.runner.findMob("fakeHero")
    npc.setDirectionFacing(net.bytten.gameutil.Direction.N)
    npc.running.asInstanceOf[FakeHero]
  }

  @Test def fakeHeroItemChoice(): Unit = {
    val p = new Play(null, "scene")
    val h = hero(p, Seq("STEEL_SWORD", "BOMBS", "SILVER_SHIELD"), true, false, false)
    val Seq(sword, bombs, shield) = h.equipment()
    p.runner.scene.getPlayerMob.setPosition(new net.bytten.gameutil.Vec2D(10, 5))  // beside the hero, south
    assertEquals(1.0, h.getUsefulness(sword), 0)   // in reach the way the player is, facing away or not
    assertTrue(h.getUsefulness(bombs) < 1.5)       // too near for a bomb
    p.runner.scene.getPlayerMob.setPosition(new net.bytten.gameutil.Vec2D(10, 8))
    assertEquals(1.5, h.getUsefulness(bombs), 0)   // lined up, 2 to 7 tiles away
    assertTrue(h.getUsefulness(sword) < 1.0)
    assertTrue(h.getUsefulness(shield) < 1.0)      // no danger near
    assertTrue(h.isEquipOffensive(sword) && !h.isEquipOffensive(shield))
  }

  @Test def fakeHeroDamageRules(): Unit = {
    val p = new Play(null, "scene")
    hero(p, Seq("STEEL_SWORD"), true, false, true).npc.setHearts(4)
    until(p, "hurt fakeHero", "wait 300")(_ == "[compassion] #fakeHero on")
    assertEquals(2.0, p.runner.findMob("fakeHero").getHearts, 0)   // compassion from 2 hearts
    val q = new Play(null, "scene")
    hero(q, Seq("STEEL_SWORD"), false, false, false)
    q("hurt fakeHero", "wait 1000")
    assertEquals(3.0, q.runner.findMob("fakeHero").getHearts, 0)   // not damageable
    val r = new Play(null, "scene")
    hero(r, Seq("SILVER_SHIELD"), true, true, false)   // a shield alone is no skill: it dies
    assertTrue(r("tick 120").exists(_.startsWith("[remove] NPCMob #fakeHero")))
  }

  @Test def glitchMinibossFightsWithThePlayersGear(): Unit = {
    val p = new Play("scripts.boss.GlitchMiniboss", "npc", "item:BOW", "monsters:3", "1")
    val locked = p("give STEEL_SWORD", "give SILVER_SHIELD", "tick 120")
    assertTrue(Seq("[block] 0,0=45", "[block] 5,11=42", "[block] 0,5=44", "[block] 19,5=43").forall(locked.contains))
    val fight = until(p, "tick 10")(_.startsWith("[spawn] ArrowMob"))   // the key item, the bow
    val died = until(p, "hurt fakeHero", "wait 500")(_.startsWith("[remove] NPCMob #fakeHero"))
    assertTrue(died.containsSlice(Seq("[sound] head_respawn", "[spawn] SkeletonMob #spawn1 5.5,2.5 state=0")))
    val spawns = (1 to 3).map(i => p.runner.findMob("spawn" + i))
    assertTrue(spawns.forall(m => m != null && m.persistKind == Persist.Kind.QUEST))
  }
}
