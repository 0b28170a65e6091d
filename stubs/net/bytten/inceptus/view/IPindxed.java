/* Stand-in for the engine's palette interface; nothing is drawn here. */
package net.bytten.inceptus.view;

public interface IPindxed {}
