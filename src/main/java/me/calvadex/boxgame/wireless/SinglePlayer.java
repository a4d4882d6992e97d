/*
 * Runs the game locally with no network: start replaces the current connection and turns drawing
 * on with nametags, collisions and keller off. Sending, disconnecting and removal do nothing,
 * players() is always empty, collide always returns false and the IP is loopback.
 */
package me.calvadex.boxgame.wireless;

import java.util.Collection;
import java.util.Collections;

import me.calvadex.boxgame.data.D;
import me.calvadex.boxgame.entity.WirelessPlayer;
import me.calvadex.boxgame.type.Bound;

public class SinglePlayer extends Connection {

	@Override
	public void start() {
		D.connect.disconnect();
		D.connect = this;
		draw = true;
		nametags = false;
		collide = false;
		keller = false;
	}

	@Override
	public void tick() {
	}

	@Override
	public void send(String packet) {
	}

	@Override
	public Collection<WirelessPlayer> players() {
		return Collections.emptySet();
	}

	@Override
	public void disconnect() {
	}

	@Override
	protected void remove(WirelessPlayer wp) {
	}

	@Override
	public boolean collide(Bound master, String level) {
		return false;
	}

	@Override
	public String getIP() {
		return "127.0.0.1";
	}

	@Override
	public boolean allowdraw() {
		return true;
	}
}
