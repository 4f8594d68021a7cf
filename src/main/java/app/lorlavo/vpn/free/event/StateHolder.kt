/*
 * Wraps one immutable Boolean state, fixed when the object is constructed.
 */
package app.lorlavo.vpn.free.event

class StateHolder(val state: Boolean)
