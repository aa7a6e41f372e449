// Stand-in for Forge's event base class: only what EvdeTix and the stand-in host use.
package net.minecraftforge.eventbus.api;

public class Event {
}
