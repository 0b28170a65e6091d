/* The stand-in host's runner: starts the stand-in engine as the game would, attaches one script
 * to a scene, block, npc, pickup or the player, and runs frames on the commands read from stdin. */
package host

import scala.collection.JavaConverters._
import net.bytten.gameutil.{Direction, Vec2D}
import net.bytten.inceptus.GameEngine
import net.bytten.inceptus.item.ItemRegistry
import net.bytten.inceptus.persist.Persist
import net.bytten.inceptus.player.Collectibles
import net.bytten.inceptus.model.GameObject
import net.bytten.inceptus.model.block.Block
import net.bytten.inceptus.model.mob.{Mob, NPCMob, PickupMob}
import net.bytten.inceptus.generator.mapgen.DeferredBlueprint
import net.bytten.inceptus.scripting._
import net.bytten.inceptus.player.Pet

class Runner(val engine: GameEngine) {
  def world = engine.getWorld
  def scene = world.getScene
  var attached: GameObject = null

  /** Starts the engine as the game does: the init scripts, then the start scene with the player. */
  def start(): Unit = {
    Class.forName("scripts.GameInit").getDeclaredConstructor().newInstance()
      .asInstanceOf[IGameInitScript].init(engine)
    try engine.sceneScripts :+= Class.forName("scripts.Everywhere")
    catch { case _: ClassNotFoundException => }
    val w = engine.newWorld("start", new Vec2D(10, 6))
    Class.forName("scripts.WorldInit").getDeclaredConstructor().newInstance()
      .asInstanceOf[IWorldInitScript].init(engine, w, scene)
  }

  def parseArg(s: String): AnyRef = s match {
    case "true" | "false" => java.lang.Boolean.valueOf(s)
    case "null" => null
    case _ if s.matches("-?\\d+") => Integer.valueOf(s)
    case _ if s.matches("-?\\d*\\.\\d+") => java.lang.Double.valueOf(s)
    case _ if s.startsWith("dir:") => Direction.valueOf(s.substring(4))
    case _ if s.startsWith("blueprint:") => new DeferredBlueprint(s.substring(10), "the runner")
    case _ if s.startsWith("effect:") => effect(s.substring(7))
    case _ if s.startsWith("item:") => ItemRegistry.generate(s.substring(5))
    case _ if s.startsWith("monsters:") => // that many scriptless evil monsters (skeletons), not yet in a scene
      java.util.Arrays.asList((1 to s.substring(9).toInt).map { i =>
        val m = new net.bytten.inceptus.model.mob.SkeletonMob(scene.makeMobId()); m.getTags.add("spawn" + i)
        m.setPosition(new Vec2D(2.5 + 3 * i, 2.5)); m: Mob }: _*)
    case _ if s.startsWith("vec:") =>
      val Array(x, y) = s.substring(4).split(","); new Vec2D(x.toDouble, y.toDouble)
    case _ => s
  }

  /** Attaches the script class to a new object of the given kind, as the engine would. */
  def attach(className: String, on: String, args: Array[AnyRef]): Unit = {
    val cls = Class.forName(className)
    on match {
      case "scene" =>
        attached = scene
        new ScriptHook(scene, cls, args).startScript(world, scene, null)
      case "player" =>
        attached = scene.getPlayerMob
        new ScriptHook(attached, cls, args).startScript(world, scene, null)
      case "block" =>
        val b = scene.getBlock(10, 4)
        b.setOnPlayerInteract(new ScriptHook(b, cls, args))
        b.setOnPlayerTouch(b.getOnPlayerInteract)
        attached = b
      case "loot" | "enemiesdefeated" | "sceneload" => // the block's hook, kept in the QUEST persistence
        val b = world.getPersist(Persist.Kind.QUEST).getScene(scene.id).getBlock(10, 4)
        val h = new ScriptHook(b, cls, args)
        if (on == "loot") b.setOnLoot(h) else if (on == "enemiesdefeated") b.setOnEnemiesDefeated(h)
        else { b.setOnSceneLoad(h); h.startScript(world, scene, null) } // the player is in the scene
        attached = b
      case "pickup" =>
        val p = new PickupMob(scene.makeMobId(), ItemRegistry.generate("HEART"))
        p.setPosition(new Vec2D(10, 4))
        p.getTags.add("pickup")
        p.setOnAfterPickedUp(new ScriptHook(p, cls, args))
        scene.addMob(p)
        attached = p
      case "npc" if petKind(cls) != null =>
        // An unrecruited pet waits in the QUEST persistence, as the game keeps it.
        val pet = petKind(cls)
        val m = new Pet(pet).createMob(scene)
        m.setPosition(new Vec2D(10, 4))
        m.setOnInteract(new ScriptHook(m, cls, args))
        world.getPersist(Persist.Kind.QUEST).getScene(scene.id).addMob(m)
        attached = m
      case "npc" =>
        val npc = new NPCMob(scene.makeMobId())
        npc.setPosition(new Vec2D(10, 4))
        npc.getTags.add("npc")
        val hook = new ScriptHook(npc, cls, args)
        if (classOf[NPCScript].isAssignableFrom(cls)) npc.setScript(hook) else npc.setOnInteract(hook)
        scene.addMob(npc)
        attached = npc
    }
  }

  /** The pet kind a script is written for (its PetMob type), else null. */
  def petKind(cls: Class[_]): Pet.Kind = cls.getGenericSuperclass match {
    case p: java.lang.reflect.ParameterizedType => p.getActualTypeArguments.head match {
      case c: Class[_] => Pet.Kind.ofMob(c)
      case _ => null
    }
    case _ => null
  }

  /** Dials a number with the project's PhoneUtil.makeCall: it picks the contact and hands it the number. */
  def call(number: Int): Unit = new AdvancedScript[GameObject] with scripts.misc.PhoneUtil { def run() = cpsPass() }
    .attach(engine, scene, Array()).makeCall(number)

  /** The first mob with that tag, or else run by a script class of that simple name (any case). */
  def findMob(tag: String): Mob = scene.getMobs.asScala.find(m => m.getTags.contains(tag) ||
    m.getScript != null && m.getScript.cls.getSimpleName.equalsIgnoreCase(tag)).orNull

  /** A status effect that runs out, as a potion's does. */
  def effect(id: String) = new net.bytten.inceptus.model.mob.effect.ActiveEffect(
    net.bytten.inceptus.logic.mob.effect.EffectDefinition.get(id), true, null)

  /** The player puts down the mob it holds, at its feet; over a hole the mob falls in. */
  def putDown(): Unit = {
    val player = scene.getPlayerMob
    val m = player.getHolding.asInstanceOf[Mob]
    player.setHolding(null)
    engine.print("put", m.describe())
    if (scene.getBlockBounded(player.getPosition.floor).isHole) m.setFallen(true)
  }

  def interact(target: GameObject): Unit = {
    val player = scene.getPlayerMob
    target match {
      case b: Block if b.onLoot != null => b.onLoot.startScript(world, scene, player)
      case b: Block if b.getOnPlayerInteract != null => b.getOnPlayerInteract.startScript(world, scene, player)
      case p: PickupMob => pickUp(p)
      case m: Mob if m.isLiftable => // the player lifts it; it moves with the player
        m.setLiftable(false)
        player.setHolding(m)
        engine.print("lift", m.describe())
      case m: Mob if m.getOnInteract != null => m.getOnInteract.startScript(world, scene, player)
      case m: Mob => m.events.add(new NPCEvent.Interact(player))
      case _ => engine.print("error", "nothing to interact with")
    }
  }

  /** The player picks up the pickup: it leaves the scene, its item is given, its hook starts. */
  def pickUp(p: PickupMob): Unit = {
    scene.removeMob(p.id)
    inv.give(p.getItem)
    engine.print("give", p.getItem.id)
    if (p.getOnAfterPickedUp != null) p.getOnAfterPickedUp.startScript(world, scene, scene.getPlayerMob)
  }

  /** The player steps onto x,y: a block there with a touch hook starts it. */
  def moveTo(x: Double, y: Double): Unit = {
    val player = scene.getPlayerMob
    // Off an edge that links to a scene, the player walks into that scene, in at its other edge.
    val off = if (y < 0) Direction.N else if (y > scene.getHeight) Direction.S else if (x < 0) Direction.W
      else if (x > scene.getWidth) Direction.E else null
    if (off != null && scene.getExit(off) != null) {
      val to = world.sceneById(scene.getExit(off))
      return world.gotoScene(to.id, new Vec2D(math.max(0.5, math.min(to.getWidth - 0.5, (x + to.getWidth) % to.getWidth)),
        math.max(0.5, math.min(to.getHeight - 0.5, (y + to.getHeight) % to.getHeight))))
    }
    player.setPosition(new Vec2D(x, y))
    val p = player.getPosition.floor
    if (p.x >= 0 && p.y >= 0 && p.x < scene.getWidth && p.y < scene.getHeight) {
      val b = scene.getBlock(p)
      if (b.onPlayerTouch != null) b.onPlayerTouch.startScript(world, scene, player)
    }
  }

  /** The player hits the mob: its script gets a HurtMessage (by default a sword hit of 1, in the
   * direction from the player to the mob). */
  def hurt(m: Mob, damageType: String, damage: Double, dir: Option[Vec2D]): Unit = if (m == null)
    engine.print("error", "no such mob") else {
    val player = scene.getPlayerMob
    val d = dir.getOrElse(m.getPosition.subtract(player.getPosition))
    player.getHolding match { // a thrown hit throws what the player holds, which breaks on it
      case held: Mob if damageType == "thrown_touch" && !(held eq m) =>
        player.setHolding(null)
        held.setDestroyedThrown(true)
        scene.removeMob(held)
      case _ =>
    }
    val msg = NPCMob.HurtMessage(damageType, damage, d)
    msg.sender = player
    if (m.isSendHurtMessages) m.sendMessage(msg)
    else if (m.getX < 0 || m.getY < 0 || m.getX > scene.getWidth || m.getY > scene.getHeight)
      engine.print("miss", "#" + String.join(",", m.getTags) + " is out of reach")
    else if (m.getHearts > 0) { // it takes the hit itself; out of hearts, it is dying and its script gets a Death event
      m.takeDamage(damage)
      engine.print("hit", "#" + String.join(",", m.getTags) + " hearts=" + m.getHearts)
      if (m.getHearts <= 0) { m.setState(-1); m.events.add(new NPCEvent.Death(player)) }
    }
  }

  /** Puts a mob in the scene: an NPC run by a script, a pickup of an item, or a (scriptless,
   * evil) monster, under a persistence kind (the map's own mobs are MAP). */
  def spawn(what: String, arg: String, x: Double, y: Double, kind: Persist.Kind): Unit = {
    val id = scene.makeMobId()
    val m: Mob = what match {
      case "npc" => val n = new NPCMob(id); n.setScript(new ScriptHook(n, Class.forName(arg))); n
      case "pickup" => new PickupMob(id, ItemRegistry.generate(arg))
      case "monster" => val s = new net.bytten.inceptus.model.mob.SkeletonMob(id); s.getTags.add(arg); s
    }
    m.setPosition(new Vec2D(x, y))
    world.getPersist(kind).getScene(scene.id).addMob(m)
  }

  /** The player swings their sword: the action is there for one frame. */
  def swing(): Unit = {
    val a = new net.bytten.inceptus.model.mob.Action("sword_swing", Direction.S)
    scene.getPlayerMob.getActions.add(a)
    world.atEndOfTick(new Runnable { def run(): Unit = scene.getPlayerMob.getActions.remove(a) })
  }

  def state(): Unit = {
    engine.print("state", engine.getPlayerData.describe)
    Option(engine.getPlayerData.describeInvestments).foreach(engine.print("state", _))
    val pd = engine.getPlayerData
    engine.print("state", "hearts=" + scene.getPlayerMob.getHearts + " pets=" + pd.getPets.asScala.map(_.getName).mkString(",") +
      " phone=" + pd.getPhoneContacts.map(_.id).mkString(","))
    engine.print("state", "scene " + scene.id + " player " + scene.getPlayerMob.getPosition)
    for (m <- scene.getMobs.asScala) engine.print("state", "  " + m.describe())
    engine.topLayer match {
      case l: net.bytten.inceptus.logic.layer.SelfDrawnLayer => l.draw(new net.bytten.inceptus.frontend.layer.LayerView)
      case _ =>
    }
  }

  def frames(n: Int): Unit = for (_ <- 0 until n) engine.tick()

  /** Runs one command line; false on quit. */
  def command(line: String): Boolean = {
    val w = line.trim.split("\\s+").toList
    w match {
      case List("") =>
      case "tick" :: n => frames(n.headOption.fold(1)(_.toInt))
      case List("wait", ms) => frames(math.ceil(ms.toDouble / GameEngine.FrameMs).toInt)
      case List("interact") if scene.getPlayerMob.getHolding.isInstanceOf[Mob] => putDown()
      case List("interact") => interact(attached)
      case List("interact", tag) => interact(findMob(tag))
      case List("choose", n) => top.choose(n.toInt)
      case List("yes") => top.answer(true)
      case List("no") => top.answer(false)
      case List("link", dir, target) => scene.setSceneLink(Direction.valueOf(dir), target, true)
      case List("effect", id) => scene.getPlayerMob.getEffects.add(effect(id)); engine.print("effect", id)
      case List("key", k) => top.onKeyDown(net.bytten.inceptus.util.Key.valueOf(k.toUpperCase))
      case "type" :: _ => top.input(line.trim.substring(4).trim)
      case "hurt" :: tag :: rest => hurt(findMob(tag), rest.lift(0).getOrElse("sword"),
        rest.lift(1).fold(1.0)(_.toDouble), rest.lift(2).map(d => Direction.valueOf(d).toVec2D))
      case List("message", tag, text) => Option(findMob(tag)).fold(engine.print("error", "no such mob"))(
        _.sendMessage(parseMessage(text)))
      case "die" :: n => engine.getPlayerData.setDead(n.headOption.fold(0)(_.toInt), true)
      case List("move", x, y) => moveTo(x.toDouble, y.toDouble)
      case List("bomb") => val b = new net.bytten.inceptus.model.mob.BombMob(scene.makeMobId())
        b.setPosition(scene.getPlayerMob.getPosition)
        scene.addMob(b)
      case List("seed", n) => world.seed = n.toLong
      case "spawn" :: what :: arg :: x :: y :: k => spawn(what, arg, x.toDouble, y.toDouble,
        k.headOption.fold(Persist.Kind.SCENE)(Persist.Kind.valueOf))
      case List("swing") => swing()
      case List("coins", n) => engine.getPlayerData.setCoins(n.toInt)
      case List("mapped", n) => engine.getPlayerData.dungeonsMapped = n.toInt
      case "give" :: id :: n if Collectibles.Kind.values.exists(_.name == id) =>
        val c = engine.getPlayerData.getCollectibles
        c.setOwned(Collectibles.Kind.valueOf(id), c.getOwned(Collectibles.Kind.valueOf(id)) + n.headOption.fold(1)(_.toInt))
      case "give" :: id :: n => val item = ItemRegistry.generate(id)
        inv.setCount(item, inv.getCount(item) + n.headOption.fold(1)(_.toInt))
      case List("take", id) => inv.remove(id)
      case List("hearts", n) => scene.getPlayerMob.setHearts(n.toDouble)
      case List("flag", name, v) => world.getPersist(Persist.Kind.QUEST).setFlag(name, v.toBoolean)
      case List("quest", id, "start") => engine.getPlayerData.getJournal.getQuest(id).start()
      case List("quest", id, "complete") => engine.getPlayerData.getJournal.getQuest(id).complete()
      case List("state") => state()
      case List("call", n) => call(n.toInt)
      case "run" :: cls :: "--on" :: on :: args => attach(cls, on, args.map(parseArg).toArray)
      case "run" :: cls :: args => new ScriptHook(scene, Class.forName(cls), args.map(parseArg).toArray)
        .startScript(world, scene, null)
      case List("quit") => return false
      case _ => engine.print("error", "unknown command: " + line)
    }
    true
  }

  /** A message names a Scala object (FleeMessage, Lance.Halt, or its full name) in the attached
   * script's package or companion; any other text is sent as it is. */
  def parseMessage(text: String): AnyRef = {
    val pkg = Option(attached).collect { case m: Mob if m.getScript != null => m.getScript.cls }
      .orElse(Option(attached).collect { case m: Mob if m.getOnInteract != null => m.getOnInteract.cls })
    val names = text.replace('.', '$') +: pkg.toSeq.flatMap(c =>
      Seq(c.getPackage.getName + "." + text.replace('.', '$'), c.getName + "$" + text.replace('.', '$')))
    names.view.flatMap(n => scala.util.Try(Class.forName(n + "$").getField("MODULE$").get(null)).toOption)
      .headOption.getOrElse(text)
  }

  def inv = engine.getPlayerData.getInventory

  def top = Option(engine.topLayer).getOrElse(new net.bytten.inceptus.logic.layer.Layer(engine) {})
}

object Runner {
  def main(argv: Array[String]): Unit = {
    val r = new Runner(new GameEngine)
    r.start()
    argv.toList match {
      case cls :: "--on" :: on :: args => r.attach(cls, on, args.map(r.parseArg).toArray)
      case cls :: args => r.attach(cls, "scene", args.map(r.parseArg).toArray)
      case Nil =>
    }
    val in = new java.io.BufferedReader(new java.io.InputStreamReader(System.in))
    var line = in.readLine()
    try while (line != null && r.command(line)) line = in.readLine()
    catch { case e: Throwable => e.printStackTrace(); System.exit(1) } // the fetch thread must not keep it alive
    System.exit(0) // background fetches (the dialogue hooks) do not keep the runner alive
  }
}
