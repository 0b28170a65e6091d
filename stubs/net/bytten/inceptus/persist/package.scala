/* Stand-in for the engine's persistence kinds: one Persist class serves every kind here. */
package net.bytten.inceptus

package object persist {
  type WorldPersist = Persist
  type QuestPersist = Persist
  type ActiveMapPersist = Persist
  type ActiveScenePersist = Persist
}
